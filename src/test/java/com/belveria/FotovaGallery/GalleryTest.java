package com.belveria.FotovaGallery;

import static com.belveria.FotovaGallery.TestSupport.await;
import static com.belveria.FotovaGallery.TestSupport.cameraFolder;
import static com.belveria.FotovaGallery.TestSupport.image;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    static List<String> cardTitles(MainActivity activity) {
        RecyclerView cards = (RecyclerView) activity.findViewById(R.id.carddemo_recyclerview);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < cards.getChildCount(); i++) {
            titles.add(((TextView) cards.getChildAt(i).findViewById(R.id.card_picasso_main_inner_title)).getText().toString());
        }
        return titles;
    }

    @After
    public void tearDown() {
        TestSupport.destroyAll();
    }

    @Test
    public void browsesTheCameraFolder() throws Exception {
        File camera = cameraFolder();
        image(camera, "old.jpg", 40, 30, 1000000L);
        image(camera, "new.png", 40, 30, 3000000L);
        image(new File(camera, "Trip"), "a.gif", 10, 10, 2000000L);
        MainActivity activity = TestSupport.start(MainActivity.class, null);
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
        TestSupport.idle(1000);
        assertEquals(List.of("Trip", "new.png", "old.jpg"), cardTitles(activity));
        assertTrue(new File(activity.getExternalFilesDir(null), ".thumbnails/old.jpg").isFile());
    }
}
