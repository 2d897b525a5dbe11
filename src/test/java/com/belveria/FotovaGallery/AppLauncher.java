/*
 * Resolves the launcher activity from the manifest, starts it with the launch intent, advances the
 * main looper four seconds and reports the first screen. If the launcher started no other
 * activity, a MaterialDialog must be showing, and its title is printed. Otherwise MainActivity is
 * built from the started intent and given two more seconds, then its action bar title and card
 * titles are printed.
 */
package com.belveria.FotovaGallery;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

/**
 * The app's start in its host: finds the launcher activity through the manifest, as a home
 * screen would, starts it, lets it run past the splash and prints what the first screen shows.
 * Not a test of the normal run; see the README.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() throws ClassNotFoundException {
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(home, 0);
        // The first resolved activity is taken; when none resolves, get(0) throws.
        Intent intent = new Intent(home).setClassName(launchers.get(0).activityInfo.packageName, launchers.get(0).activityInfo.name);
        // The class is loaded by the name from the manifest and must be an Activity subclass, or
        // asSubclass throws.
        Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));

        // Robolectric records started activities but does not run them, so the next screen is
        // built by hand below.
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next == null) {
            MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
            System.out.println("Screen: " + activity.getClass().getSimpleName());
            System.out.println("Dialog: " + dialog.getTitleView().getText());
            return;
        }
        AppCompatActivity main = (AppCompatActivity) Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        System.out.println("Screen: " + main.getSupportActionBar().getTitle());
        RecyclerView cards = (RecyclerView) main.findViewById(R.id.carddemo_recyclerview);
        // Only cards the RecyclerView has laid out are children, so cards off the screen are not
        // printed.
        for (int i = 0; i < cards.getChildCount(); i++) {
            System.out.println("Card: " + ((TextView) cards.getChildAt(i).findViewById(R.id.card_picasso_main_inner_title)).getText());
        }
    }
}
