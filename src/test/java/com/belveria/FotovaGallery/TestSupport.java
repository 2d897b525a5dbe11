package com.belveria.FotovaGallery;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Helpers of the tests: real image files in Robolectric's external storage, and waiting for the
 * app's background work while the main looper runs.
 */
final class TestSupport {

    private static final List<ActivityController<?>> sStarted = new ArrayList<>();

    private TestSupport() {
    }

    /** Starts an activity as the system would; destroyAll ends it after the test. */
    static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        sStarted.add(controller);
        return controller.get();
    }

    /** Destroys the activities that the test started, so that nothing of them outlives it. */
    static void destroyAll() {
        for (ActivityController<?> controller : sStarted) {
            if (!controller.get().isDestroyed()) {
                controller.destroy();
            }
        }
        sStarted.clear();
    }

    static File cameraFolder() {
        File folder = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        folder.mkdirs();
        return folder;
    }

    /** Writes a width x height image in the format that the name's extension gives. */
    static File image(File folder, String name, int width, int height, long modified) throws IOException {
        folder.mkdirs();
        File file = new File(folder, name);
        String format = name.substring(name.lastIndexOf('.') + 1).replace("jpg", "jpeg");
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        ImageIO.write(image, format, file);
        file.setLastModified(modified);
        return file;
    }

    /** Runs the main looper, and the clock by a second at a time, until the condition holds. */
    static void await(BooleanSupplier condition) {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    /** The texts that the view and the views inside it show. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
