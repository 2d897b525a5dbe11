/*
 * Drives the full-screen image viewer under Robolectric. Each test writes images into the camera
 * folder, starts the gallery and taps cards to get the viewer intent, then starts the viewer from
 * a parcelled copy of that intent. Helpers draw frames until the current pager page has decoded,
 * swipe with synthetic touches, pick toolbar menu items and answer MaterialDialogs. Tests then
 * check the shown image's source width, its orientation, the lock state and the files on disk.
 * Pages run from newest to oldest file time, and a negative swipe moves to the older image.
 */
package com.belveria.FotovaGallery;

import static com.belveria.FotovaGallery.TestSupport.await;
import static com.belveria.FotovaGallery.TestSupport.cameraFolder;
import static com.belveria.FotovaGallery.TestSupport.idle;
import static com.belveria.FotovaGallery.TestSupport.image;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.media.ExifInterface;
import android.os.Parcel;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.belveria.FotovaGallery.utils.PasswordHelper;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class PhotoViewerTest {

    /**
     * Set by openViewer and read later by tests that wait for the gallery's card titles to change
     * after the viewer edits files.
     */
    private MainActivity mGallery;

    @After
    public void tearDown() {
        // Destroys the activities that TestSupport started, after every test.
        TestSupport.destroyAll();
    }

    /** Opens the gallery, taps these cards in turn and starts the viewer that it asks for. */
    private PhotoViewPagerActivity openViewer(int... cards) {
        mGallery = TestSupport.start(MainActivity.class, null);
        // Waits for the gallery's latest dialog to close, then lets the card list settle, before
        // any card is tapped.
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
        idle(1000);
        for (int card : cards) {
            ((ViewGroup) mGallery.findViewById(R.id.carddemo_recyclerview)).getChildAt(card).performClick();
            idle(1000);
        }
        // Cleared here so that log checks see only what the viewer logs, such as the Ads request.
        ShadowLog.clear();
        // The viewer gets its own copy of the intent, parcelled as on a device.
        Parcel parcel = Parcel.obtain();
        // The last tap asked for the viewer. That intent is written out and read back, so only its
        // parcelable contents reach the new activity.
        shadowOf(mGallery).getNextStartedActivity().writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        return TestSupport.start(PhotoViewPagerActivity.class, Intent.CREATOR.createFromParcel(parcel));
    }

    /** Draws a few frames and gives the image on screen. */
    private static SubsamplingScaleImageView shown(Activity activity) {
        // Drawing needs a canvas the size of the decor view. Five drawn frames with idle time
        // between them let the pager lay out its pages and start decoding.
        View decor = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 5; i++) {
            decor.draw(canvas);
            idle(300);
        }
        // The image decodes on background threads: frames go on until the page on screen is ready.
        await(() -> {
            decor.draw(canvas);
            return onScreen(activity).isReady();
        });
        return onScreen(activity);
    }

    private static SubsamplingScaleImageView onScreen(Activity activity) {
        ViewGroup pager = (ViewGroup) activity.findViewById(R.id.pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The page whose left edge equals the pager's scroll offset is the one on screen; the
            // pages beside it sit at other offsets.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return (SubsamplingScaleImageView) pager.getChildAt(i).findViewById(R.id.imageView);
            }
        }
        // Reached when no page lines up with the scroll, for example while the pager is still
        // settling.
        throw new AssertionError("no page on screen");
    }

    /**
     * Sends a drag of dx pixels across the pager as eleven events 50 ms apart: DOWN, nine MOVEs,
     * UP. A negative dx starts 5 px from the right edge and moves left, so dx -250 on a 480 px
     * pager runs x from 475 down to 225. A positive dx starts at 5 px. The method then waits for
     * the page it lands on to be ready.
     */
    private static void swipe(Activity activity, int dx) {
        View pager = activity.findViewById(R.id.pager);
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i <= 10; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            float x = (dx < 0 ? pager.getWidth() - 5 : 5) + dx * i / 10f;
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, action, x, pager.getHeight() / 2f, 0));
        }
        shown(activity);
    }

    static Menu menu(Activity activity) {
        // Reads the viewer's options from the toolbar that carries the action bar id.
        return ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
    }

    private static void choose(Activity activity, int item) {
        // Calls the activity's handler directly, as a tap on the item would.
        activity.onOptionsItemSelected(menu(activity).findItem(item));
    }

    private static MaterialDialog dialog() {
        // Returns the newest dialog, whichever screen showed it. After a failing action this is
        // the error dialog, not the dialog that raised it.
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private static String title() {
        return dialog().getTitleView().getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static void ok(MaterialDialog dialog) {
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
    }

    private static void enter(MaterialDialog dialog, int field, String text) {
        ((TextView) dialog.getCustomView().findViewById(field)).setText(text);
        ok(dialog);
    }

    /**
     * Locked means three things: the lock overlay is visible, the first menu item offers Unlock,
     * and every item after it is disabled. Unlocked is the reverse on all three.
     */
    private static void assertLocked(Activity viewer, boolean locked) {
        assertEquals(locked ? View.VISIBLE : View.GONE, viewer.findViewById(R.id.lock_view).getVisibility());
        Menu menu = menu(viewer);
        assertEquals(locked ? "Unlock" : "Lock", menu.getItem(0).getTitle().toString());
        for (int i = 1; i < menu.size(); i++) {
            assertEquals(!locked, menu.getItem(i).isEnabled());
        }
    }

    private static void storePin() throws Exception {
        // Stores a hash of PIN 1234 under the key hash. commit writes at once, so an activity
        // started next already sees it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("hash", PasswordHelper.createHash("1234")).commit();
    }

    private static PhotoViewPagerActivity recreate(PhotoViewPagerActivity viewer) {
        // recreate destroys this instance and builds a new one, so the resumed viewer is looked up
        // again rather than reusing the old reference.
        viewer.recreate();
        idle(1000);
        return (PhotoViewPagerActivity) ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)
                .stream().filter(a -> a instanceof PhotoViewPagerActivity).findFirst().get();
    }

    private static void twoImages() throws Exception {
        // a.jpg is 41 px wide and older, b.jpg is 62 px wide and newer. The width therefore tells
        // which image is on screen.
        image(cameraFolder(), "a.jpg", 41, 30, 1000000L);
        image(cameraFolder(), "b.jpg", 62, 30, 2000000L);
    }

    @Test
    public void tappedCardOpensTheViewerThatSwipesThroughTheFolder() throws Exception {
        twoImages();
        File b = new File(cameraFolder(), "b.jpg");
        ExifInterface exif = new ExifInterface(b.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6"); // turned by 90 degrees
        exif.saveAttributes();
        // Saving EXIF rewrites the file and its modification time. Resetting the time keeps b
        // between a and c in time order.
        b.setLastModified(2000000L);
        image(cameraFolder(), "c.png", 43, 30, 3000000L);
        // Cards run newest first (c, b, a), so card 1 is b.
        PhotoViewPagerActivity viewer = openViewer(1);

        View progress = viewer.findViewById(R.id.photo_progress);
        // The progress view stays visible until the first decode finishes.
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertTrue(shown(viewer).isReady());
        assertEquals(View.GONE, progress.getVisibility());
        // 62 is b's width as stored, reported unchanged even though the view turns the image.
        assertEquals(62, shown(viewer).getSWidth());
        assertEquals(90, shown(viewer).getOrientation());
        assertTrue(ShadowLog.getLogsForTag("Ads").stream().anyMatch(log -> log.msg.equals("Starting ad request.")));
        // The ad view holds no text here.
        assertEquals(List.of(), TestSupport.texts(viewer.findViewById(R.id.adView)));
        // A left drag goes to the older a (41). The two right drags then go back through b to c
        // (43).
        swipe(viewer, -250);
        assertEquals(41, shown(viewer).getSWidth());
        swipe(viewer, 250);
        swipe(viewer, 250);
        assertEquals(43, shown(viewer).getSWidth());
        viewer.onBackPressed();
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void lockBlocksTheViewerUntilTheRightPin() throws Exception {
        storePin();
        twoImages();
        PhotoViewPagerActivity viewer = openViewer(0);

        choose(viewer, R.id.action_lock);
        assertLocked(viewer, true);
        // While locked, the swipe leaves b (62) on screen and back does not close the viewer.
        swipe(viewer, -250);
        assertEquals(62, shown(viewer).getSWidth());
        viewer.onBackPressed();
        assertFalse(viewer.isFinishing());

        viewer.findViewById(R.id.lock_view).performClick();
        MaterialDialog pin = dialog();
        // A wrong PIN raises an error dialog over the PIN dialog. Closing that error dialog leaves
        // the PIN dialog open for another try.
        enter(pin, R.id.passwordEditText, "1111");
        assertEquals("Your password is incorrect!", dialog().getContentView().getText().toString());
        ok(dialog());
        assertTrue(pin.isShowing());
        assertLocked(viewer, true);
        enter(pin, R.id.passwordEditText, "1234");
        assertFalse(pin.isShowing());
        assertLocked(viewer, false);
        swipe(viewer, -250);
        assertEquals(41, shown(viewer).getSWidth());
        // Once unlocked, the toolbar's up button finishes the viewer.
        shadowOf(viewer).clickMenuItem(android.R.id.home);
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void renameRenamesTheImageAndItsThumbnailForTheGallery() throws Exception {
        File trip = new File(cameraFolder(), "Trip");
        image(trip, "x.jpg", 41, 30, 1000000L);
        image(trip, "y.jpg", 62, 30, 2000000L);
        // The z files are older than x and y and one apart in time, so they sort z0, z1, z2 after
        // x and y.
        for (int i = 0; i < 3; i++) {
            image(trip, "z" + i + ".png", 43, 30, 500000L - i);
        }
        // Card 0 in the camera folder is Trip, and card 0 inside Trip is y, the newest. The swipe
        // then moves to x.
        PhotoViewPagerActivity viewer = openViewer(0, 0);
        swipe(viewer, -250);

        choose(viewer, R.id.action_rename_image);
        // The rename field is filled with the name without its extension.
        assertEquals("x", text(dialog().getCustomView(), R.id.filenameEditText));
        enter(dialog(), R.id.filenameEditText, "sunset");
        assertEquals("Renamed", title());
        assertTrue(new File(trip, "sunset.jpg").isFile());
        // Thumbnails mirror the folder under the app's external files dir. The renamed thumbnail
        // moves with its image and the others stay.
        File thumbnails = new File(viewer.getExternalFilesDir(null), ".thumbnails/Trip");
        assertTrue(new File(thumbnails, "sunset.jpg").isFile());
        assertTrue(new File(thumbnails, "y.jpg").isFile());
        ok(dialog());
        choose(viewer, R.id.action_rename_image);
        // Renaming to a name that already exists fails with the error dialog. Both files keep
        // their contents, which the widths confirm.
        enter(dialog(), R.id.filenameEditText, "y");
        assertEquals(viewer.getString(R.string.rename_error_content), dialog().getContentView().getText().toString());
        assertEquals(41, ImageIO.read(new File(trip, "sunset.jpg")).getWidth());
        assertEquals(62, ImageIO.read(new File(trip, "y.jpg")).getWidth());
        // The gallery, still open behind the viewer, must relist the folder with sunset in x's
        // place.
        await(() -> GalleryTest.cardTitles(mGallery).equals(List.of("y.jpg", "sunset.jpg", "z0.png", "z1.png", "z2.png")));
        // From sunset at index 1, three left drags reach z2 and three right drags come back. This
        // shows the pager still holds all five pages.
        for (int dx : new int[] {-250, -250, -250, 250, 250, 250}) {
            swipe(viewer, dx);
        }
        assertEquals(41, shown(viewer).getSWidth());
    }

    @Test
    public void rotateTurnsOnlyTheView() throws Exception {
        File a = image(cameraFolder(), "a.jpg", 41, 30, 1000000L);
        PhotoViewPagerActivity viewer = openViewer(0);

        choose(viewer, R.id.action_rotate_left);
        // A left turn takes 90 degrees off, so 0 becomes 270. Two right turns give 270 + 180 =
        // 450, which is 90.
        assertEquals(270, shown(viewer).getOrientation());
        choose(viewer, R.id.action_rotate_right);
        choose(viewer, R.id.action_rotate_right);
        assertEquals(90, shown(viewer).getOrientation());
        // An unchanged modification time shows the file itself was not rewritten.
        assertEquals(1000000L, a.lastModified());
    }

    @Test
    public void shareOffersTheImageInAChooser() throws Exception {
        image(cameraFolder(), "c.png", 43, 30, 1000000L);
        PhotoViewPagerActivity viewer = openViewer(0);

        choose(viewer, R.id.action_share);
        Intent chooser = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real SEND intent, whose type matches the png file.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        assertEquals(new File(cameraFolder(), "c.png"), GalleryTest.shared(viewer, send));
    }

    @Test
    public void deleteRemovesTheImageAndShowsTheOneBefore() throws Exception {
        twoImages();
        image(cameraFolder(), "c.png", 43, 30, 3000000L);
        PhotoViewPagerActivity viewer = openViewer(1);

        choose(viewer, R.id.action_delete);
        assertEquals("Delete", title());
        ok(dialog());
        assertFalse(new File(cameraFolder(), "b.jpg").exists());
        // Deleting b shows c (43), the image before it.
        assertEquals(43, shown(viewer).getSWidth());
        await(() -> GalleryTest.cardTitles(mGallery).equals(List.of("c.png", "a.jpg")));

        // Removing c from disk outside the viewer makes the next delete fail with the error
        // dialog. Closing that dialog leaves no dialog showing.
        new File(cameraFolder(), "c.png").delete();
        choose(viewer, R.id.action_delete);
        ok(dialog());
        assertEquals(viewer.getString(R.string.delete_error_content), dialog().getContentView().getText().toString());
        ok(dialog());
        assertFalse(dialog().isShowing());
    }

    @Test
    public void propertiesDescribeTheImageInTheDarkTheme() throws Exception {
        // Theme value 1 selects the dark theme. It is stored before anything starts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("preference_theme", "1").commit();
        File c = image(cameraFolder(), "c.png", 43, 30, 1000000L);
        PhotoViewPagerActivity viewer = openViewer(0);
        View content = ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(viewer.getResources().getColor(R.color.dark_background), ((ColorDrawable) content.getBackground()).getColor());

        choose(viewer, R.id.action_properties);
        assertEquals("Image properties", title());
        View view = dialog().getCustomView();
        assertEquals("c.png", text(view, R.id.name_value));
        assertEquals(c.getAbsolutePath(), text(view, R.id.path_value));
        assertEquals("43px", text(view, R.id.width_value));
        assertEquals("30px", text(view, R.id.height_value));
        assertEquals("PNG", text(view, R.id.format_value));
        assertEquals("24 bits", text(view, R.id.depth_value));
        assertEquals(viewer.getResources().getColor(R.color.dialog_content_dark),
                ((TextView) view.findViewById(R.id.name_value)).getCurrentTextColor());
    }

    @Test
    public void lockNeedsAStoredPinAndOutlivesARecreate() throws Exception {
        twoImages();
        PhotoViewPagerActivity viewer = openViewer(0);
        // With no hash stored, the lock item is titled PIN not set and disabled.
        assertEquals("PIN not set", menu(viewer).getItem(0).getTitle().toString());
        assertFalse(menu(viewer).getItem(0).isEnabled());

        storePin();
        // Recreating rebuilds the menu, so the stored PIN now makes the lock usable while the
        // viewer starts unlocked.
        viewer = recreate(viewer);
        assertLocked(viewer, false);
        swipe(viewer, -250);
        choose(viewer, R.id.action_lock);
        // The locked state survives recreation: the right drag cannot leave a (41), and back stays
        // blocked.
        viewer = recreate(viewer);
        assertLocked(viewer, true);
        swipe(viewer, 250);
        assertEquals(41, shown(viewer).getSWidth());
        viewer.onBackPressed();
        assertFalse(viewer.isFinishing());
    }

    @Test
    public void deletingTheFirstImageShowsTheNextAndDeletingTheOnlyOneClosesTheViewer() throws Exception {
        twoImages();
        // Card 0 is b, the newest. Deleting b shows a (41), the next image. Deleting a, the last
        // one, finishes the viewer and empties the gallery.
        PhotoViewPagerActivity viewer = openViewer(0);

        choose(viewer, R.id.action_delete);
        ok(dialog());
        assertEquals(41, shown(viewer).getSWidth());
        choose(viewer, R.id.action_delete);
        ok(dialog());
        assertTrue(viewer.isFinishing());
        await(() -> GalleryTest.cardTitles(mGallery).isEmpty());
    }
}
