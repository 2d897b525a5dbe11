/*
 * Drives MainActivity under Robolectric against a camera folder that setUp fills with three
 * images, one of them in a Trip subfolder. It checks what the drawer, the card grid, the
 * long-press menu and the dialogs do to the screen and to the files. The helpers wait on dialogs
 * and idle the looper, because each scan runs behind a dialog and Robolectric draws no frames.
 * Cards are read through their title views, so only laid-out children count. The expected lists
 * put the folder first, then files from the largest last argument of image down.
 */
package com.belveria.FotovaGallery;

import static com.belveria.FotovaGallery.SplashTest.dialog;
import static com.belveria.FotovaGallery.SplashTest.press;
import static com.belveria.FotovaGallery.TestSupport.await;
import static com.belveria.FotovaGallery.TestSupport.cameraFolder;
import static com.belveria.FotovaGallery.TestSupport.image;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.belveria.FotovaGallery.cards.PicassoTarget;
import com.belveria.FotovaGallery.interfaces.ImageLoadedListener;
import com.belveria.FotovaGallery.utils.FotovaGalleryConstants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * The drawer, browsing, the media scan, the long-press menu, About, the links and Exit.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    private File mCamera;

    @Before
    public void setUp() throws Exception {
        mCamera = cameraFolder();
        image(mCamera, "old.jpg", 40, 30, 1000000L);
        image(mCamera, "new.png", 20, 10, 3000000L);
        image(new File(mCamera, "Trip"), "a.gif", 10, 10, 2000000L);
    }

    @After
    public void tearDown() {
        TestSupport.destroyAll();
    }

    static MainActivity startGallery() {
        MainActivity activity = TestSupport.start(MainActivity.class, null);
        // The scan shows a dialog, so waiting until none is showing means the first scan has
        // finished; the extra idle lets the grid lay out.
        await(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
        TestSupport.idle(1000);
        return activity;
    }

    /** The action bar's reload item; waits until its scan dialog has come and gone. */
    private static void reload(MainActivity activity) {
        // The dialog from before the click is kept so that the wait can tell the reload's new
        // dialog from an older one already dismissed.
        MaterialDialog before = dialog();
        shadowOf(activity).clickMenuItem(R.id.action_load);
        await(() -> dialog() != before && !dialog().isShowing());
        TestSupport.idle(1000);
    }

    /** Back from Settings: the gallery comes back and scans again. */
    private static void backFromSettings(MainActivity activity) {
        MaterialDialog before = dialog();
        activity.onBackPressed();
        // Same wait as in reload: returning to the gallery starts a fresh scan dialog.
        await(() -> dialog() != before && !dialog().isShowing());
        TestSupport.idle(1000);
    }

    /** Robolectric draws no frames: runs the drawer's animation as frames would. */
    private static void frames(View layout) {
        // Thirty steps of 20 ms give the drawer 600 ms of simulated time. computeScroll advances
        // its settle animation at each step, and isDrawerOpen then sees the result.
        for (int i = 0; i < 30; i++) {
            layout.computeScroll();
            TestSupport.idle(20);
        }
    }

    static RecyclerView cards(MainActivity activity) {
        return (RecyclerView) activity.findViewById(R.id.carddemo_recyclerview);
    }

    static List<String> cardTitles(MainActivity activity) {
        RecyclerView cards = cards(activity);
        List<String> titles = new ArrayList<>();
        // getChildCount counts only laid-out children, so the titles follow the order on screen
        // and leave out cards never bound.
        for (int i = 0; i < cards.getChildCount(); i++) {
            titles.add(((TextView) cards.getChildAt(i).findViewById(R.id.card_picasso_main_inner_title)).getText().toString());
        }
        return titles;
    }

    static View card(MainActivity activity, String title) {
        // An unknown title gives index -1, for which getChildAt returns null, so the caller's
        // click throws.
        return cards(activity).getChildAt(cardTitles(activity).indexOf(title));
    }

    static void clickDrawer(MainActivity activity, int position) {
        ListView drawer = (ListView) activity.findViewById(R.id.drawer_listview);
        // A fresh row view is built just for the click; the drawer's listener uses only the
        // position, passing it to setItem.
        drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
        TestSupport.idle(1000);
    }

    /** Long-presses the card and picks the operation of the menu that it opens. */
    private static void operate(MainActivity activity, String title, int operation) {
        // The long press opens a list dialog whose rows are the operations, and operation is the
        // row index. The tests use 0 for rename, 1 for edit, 2 for delete, 3 for share and 4 for
        // properties.
        card(activity, title).performLongClick();
        ListView list = dialog().getListView();
        list.performItemClick(list.getAdapter().getView(operation, null, list), operation, operation);
    }

    /** The file that the MediaStore row of the shared stream names. */
    static File shared(Activity activity, Intent send) {
        return named(activity, send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /** The file that the MediaStore row at uri names. */
    private static File named(Activity activity, android.net.Uri uri) {
        // Reads the DATA column, which holds the row's file path; try-with-resources closes the
        // cursor.
        try (Cursor row = activity.getContentResolver().query(uri,
                new String[] {MediaStore.Images.Media.DATA}, null, null, null)) {
            row.moveToFirst();
            return new File(row.getString(0));
        }
    }

    private static String property(MaterialDialog dialog, int id) {
        // Reads one value from the properties dialog's custom view by its view id.
        return ((TextView) dialog.getCustomView().findViewById(id)).getText().toString();
    }

    @Test
    public void drawerHasTheEntriesAndOpensAndCloses() {
        MainActivity activity = startGallery();
        ListView drawer = (ListView) activity.findViewById(R.id.drawer_listview);
        // Eight entries, each of which must carry an icon.
        assertEquals(8, drawer.getAdapter().getCount());
        assertEquals("Fotova Gallery", drawer.getAdapter().getItem(FotovaGalleryConstants.MENU_FOTOVA_GALLERY));
        assertEquals("Exit", drawer.getAdapter().getItem(FotovaGalleryConstants.MENU_EXIT));
        for (int i = 0; i < 8; i++) {
            assertNotNull(((ImageView) drawer.getAdapter().getView(i, null, drawer).findViewById(R.id.imageView)).getDrawable());
        }
        // setUp selected the gallery entry, so row 0 is checked and its title shows in the action
        // bar.
        assertEquals(0, drawer.getCheckedItemPosition());
        assertEquals("Fotova Gallery", activity.getSupportActionBar().getTitle());

        DrawerLayout layout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        // The menu key is expected to open the drawer.
        activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        frames(layout);
        assertTrue(layout.isDrawerOpen(Gravity.START));
        // Back first closes an open drawer and must not finish the activity.
        activity.onBackPressed();
        frames(layout);
        assertFalse(layout.isDrawerOpen(Gravity.START));
        assertFalse(activity.isFinishing());
        // The home button toggles: the first press opens the drawer and the second closes it.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        frames(layout);
        assertTrue(layout.isDrawerOpen(Gravity.START));
        shadowOf(activity).clickMenuItem(android.R.id.home);
        frames(layout);
        assertFalse(layout.isDrawerOpen(Gravity.START));

        shadowOf(activity).clickMenuItem(android.R.id.home);
        frames(layout);
        // Picking Settings from the open drawer must close it and retitle the action bar.
        clickDrawer(activity, FotovaGalleryConstants.MENU_SETTINGS);
        frames(layout);
        assertFalse(layout.isDrawerOpen(Gravity.START));
        assertEquals("Settings", activity.getSupportActionBar().getTitle());
        // Back from Settings rescans and brings the gallery title back.
        backFromSettings(activity);
        assertEquals("Fotova Gallery", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void browsesFoldersAndGoesBack() throws Exception {
        // The cache folder, the folder holding .nomedia, the empty folder and the text file are
        // all expected to stay off the grid. Only mid.jpeg joins it, between new.png and old.jpg
        // by its last argument.
        image(new File(mCamera, "cache"), "c.jpg", 10, 10, 0L);
        image(new File(mCamera, "Hidden"), "h.jpg", 10, 10, 0L);
        new File(mCamera, "Hidden/.nomedia").createNewFile();
        new File(mCamera, "Empty").mkdirs();
        new File(mCamera, "notes.txt").createNewFile();
        image(mCamera, "mid.jpeg", 10, 10, 2000000L);
        MainActivity activity = startGallery();
        assertEquals(List.of("Trip", "new.png", "mid.jpeg", "old.jpg"), cardTitles(activity));

        // Opening a folder replaces the grid with its contents. Back returns to the root listing,
        // and back at the root finishes the activity.
        card(activity, "Trip").performClick();
        TestSupport.idle(1000);
        assertEquals(List.of("a.gif"), cardTitles(activity));
        activity.onBackPressed();
        TestSupport.idle(1000);
        assertEquals(List.of("Trip", "new.png", "mid.jpeg", "old.jpg"), cardTitles(activity));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rootIsTheChosenFolderAndColumnsFollowTheScreen() throws Exception {
        File chosen = new File(mCamera.getParentFile(), "Chosen");
        image(chosen, "x.jpg", 10, 10, 0L);
        // Points the gallery root at a sibling of the camera folder, so only its x.jpg is
        // expected; commit writes synchronously, before the gallery starts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("preference_path", chosen.getAbsolutePath()).commit();
        // A portrait screen 411 dp wide at xxhdpi; its span count is later compared with
        // landscape, which must give more columns.
        RuntimeEnvironment.setQualifiers("w411dp-h731dp-xxhdpi");
        MainActivity activity = startGallery();
        assertEquals(List.of("x.jpg"), cardTitles(activity));

        int portrait = ((GridLayoutManager) cards(activity).getLayoutManager()).getSpanCount();
        // The columns must fit: card width times span count is at most the grid width.
        assertTrue(cards(activity).getChildAt(0).getWidth() * portrait <= cards(activity).getWidth());
        RuntimeEnvironment.setQualifiers("+land");
        // The configuration change is delivered by a direct call to the activity's callback.
        activity.onConfigurationChanged(activity.getResources().getConfiguration());
        TestSupport.idle(1000);
        assertTrue(((GridLayoutManager) cards(activity).getLayoutManager()).getSpanCount() > portrait);
    }

    @Test
    public void scanMakesThumbnailsOnFirstOpenAndOnReload() throws Exception {
        MainActivity activity = startGallery();
        // Thumbnails live under the app's external files folder, which also gets a .nomedia file.
        File thumbnails = new File(activity.getExternalFilesDir(null), ".thumbnails");
        assertTrue(new File(activity.getExternalFilesDir(null), ".nomedia").isFile());
        // old.jpg is 40 px wide, yet its thumbnail is 100 px, so the thumbnail is scaled up rather
        // than copied.
        assertEquals(100, ImageIO.read(new File(thumbnails, "old.jpg")).getWidth());
        // Thumbnails mirror subfolders, as with Trip/a.gif under .thumbnails.
        assertTrue(new File(thumbnails, "Trip/a.gif").isFile());
        await(() -> ((ImageView) card(activity, "old.jpg").findViewById(R.id.card_thumbnail_image)).getDrawable() != null);
        // The ad view is expected to show no text.
        assertEquals(List.of(), TestSupport.texts(activity.findViewById(R.id.adView)));
        // The scan marks its first run with initial_load in the MediaScanner preferences.
        assertTrue(activity.getSharedPreferences("MediaScanner", 0).getBoolean("initial_load", false));

        // later.jpg has the largest last argument, so after the reload it follows Trip at index 1.
        image(mCamera, "later.jpg", 10, 10, 4000000L);
        reload(activity);
        assertTrue(new File(thumbnails, "later.jpg").isFile());
        assertEquals("later.jpg", cardTitles(activity).get(1));

        // A second reload must not duplicate cards, so there are still four.
        reload(activity);
        assertEquals(4, cards(activity).getChildCount());
    }

    @Test
    public void aThumbnailThatFailsToLoadStillCountsForTheScan() {
        // A one-element array lets the anonymous listener count its calls.
        int[] loaded = {0};
        new PicassoTarget(new ImageLoadedListener() {
            @Override
            public void imageLoaded() {
                loaded[0]++;
            }

            @Override
            public void updateProgress() {
            }
        }, new File(mCamera, "old.jpg")).onBitmapFailed(null);
        // A failed bitmap still reports one loaded image, so it counts toward the scan like a
        // success.
        assertEquals(1, loaded[0]);
    }

    @Test
    public void renameKeepsTheExtensionAndMovesTheThumbnail() throws Exception {
        MainActivity activity = startGallery();
        operate(activity, "old.jpg", 0);
        MaterialDialog rename = dialog();
        EditText name = (EditText) rename.getCustomView().findViewById(R.id.filenameEditText);
        // The edit field shows the name without its extension, and the typed name gets .jpg back.
        assertEquals("old", name.getText().toString());
        name.setText("renamed");
        rename.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(activity.getString(R.string.rename_success_content), dialog().getContentView().getText().toString());
        press(DialogAction.POSITIVE);
        TestSupport.idle(1000);
        assertTrue(new File(mCamera, "renamed.jpg").isFile());
        // The thumbnail is renamed along with the file.
        assertTrue(new File(activity.getExternalFilesDir(null), ".thumbnails/renamed.jpg").isFile());
        assertTrue(cardTitles(activity).contains("renamed.jpg"));

        operate(activity, "new.png", 0);
        rename = dialog();
        ((EditText) rename.getCustomView().findViewById(R.id.filenameEditText)).setText("no/such/folder");
        rename.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(activity.getString(R.string.rename_error_content), dialog().getContentView().getText().toString());
        assertTrue(new File(mCamera, "new.png").isFile());

        press(DialogAction.POSITIVE);
        // other.png already exists with width 30, so renaming new.png to other must fail. Widths
        // 20 and 30 afterwards show that neither file was overwritten.
        image(mCamera, "other.png", 30, 10, 0L);
        ((EditText) rename.getCustomView().findViewById(R.id.filenameEditText)).setText("other");
        rename.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(activity.getString(R.string.rename_error_content), dialog().getContentView().getText().toString());
        assertEquals(20, ImageIO.read(new File(mCamera, "new.png")).getWidth());
        assertEquals(30, ImageIO.read(new File(mCamera, "other.png")).getWidth());
    }

    @Test
    public void deleteRemovesExactlyItsCard() throws Exception {
        image(mCamera, "mid.jpeg", 10, 10, 2000000L);
        MainActivity activity = startGallery();
        // A round trip through Settings makes the gallery scan again before the delete, so the
        // card list checked below is the one that rescan rebuilt.
        clickDrawer(activity, FotovaGalleryConstants.MENU_SETTINGS);
        backFromSettings(activity);
        operate(activity, "new.png", 2);
        assertEquals(activity.getString(R.string.confirm_delete_content), dialog().getContentView().getText().toString());
        press(DialogAction.POSITIVE);
        TestSupport.idle(1000);
        assertFalse(new File(mCamera, "new.png").exists());
        // Only new.png's card is gone; mid.jpeg, added in this test, keeps its place.
        assertEquals(List.of("Trip", "mid.jpeg", "old.jpg"), cardTitles(activity));

        operate(activity, "old.jpg", 2);
        // The file vanishes between the menu and the confirmation, so the delete must show the
        // error dialog.
        new File(mCamera, "old.jpg").delete();
        press(DialogAction.POSITIVE);
        assertEquals(activity.getString(R.string.delete_error_content), dialog().getContentView().getText().toString());
    }

    @Test
    public void editShareAndPropertiesOfAnImage() {
        MainActivity activity = startGallery();
        operate(activity, "new.png", 1);
        // The started intent carries the edit intent in EXTRA_INTENT.
        Intent edit = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        // The MIME type follows the extension, so png gives image/png.
        assertEquals("image/png", edit.getType());
        // The data URI is a MediaStore row whose path is new.png.
        assertEquals(new File(mCamera, "new.png"), named(activity, edit.getData()));

        operate(activity, "old.jpg", 3);
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/jpeg", share.getType());
        // Share sends a MediaStore images content URI, not a file path.
        assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM).toString()
                .startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()));
        assertEquals(new File(mCamera, "old.jpg"), shared(activity, share));

        operate(activity, "new.png", 4);
        MaterialDialog properties = dialog();
        assertEquals("new.png", property(properties, R.id.name_value));
        assertEquals(new File(mCamera, "new.png").getAbsolutePath(), property(properties, R.id.path_value));
        // 20 and 10 are the size new.png was created with.
        assertEquals("20px", property(properties, R.id.width_value));
        assertEquals("10px", property(properties, R.id.height_value));
        assertEquals("PNG", property(properties, R.id.format_value));
        assertEquals("24 bits", property(properties, R.id.depth_value));

        // For a folder, operations 0 to 3 only show a dialog titled with its name and start
        // nothing; properties still lists its name and path.
        for (int operation = 0; operation < 4; operation++) {
            operate(activity, "Trip", operation);
            assertEquals("Trip", dialog().getTitleView().getText().toString());
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
        operate(activity, "Trip", 4);
        assertEquals("Trip", property(dialog(), R.id.name_value));
        assertEquals(new File(mCamera, "Trip").getAbsolutePath(), property(dialog(), R.id.path_value));
    }

    @Test
    public void darkThemeUsesTheDarkLayoutsAndDialogs() {
        // Stores "1" as the theme string, which getActiveTheme parses as an int.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("preference_theme", "1").commit();
        MainActivity activity = startGallery();
        View gallery = activity.getSupportFragmentManager().findFragmentByTag("fotova_gallery_fragment").getView();
        int darkText = activity.getResources().getColor(R.color.dialog_content_dark);
        // The gallery fragment's background must be the dark grey color.
        assertEquals(activity.getResources().getColor(R.color.dark_grey), ((ColorDrawable) gallery.getBackground()).getColor());
        // mid.jpeg is not created in this test, so there are three cards.
        assertEquals(List.of("Trip", "new.png", "old.jpg"), cardTitles(activity));
        operate(activity, "old.jpg", 0);
        // The rename and properties dialogs both use the dark content text color.
        assertEquals(darkText, ((TextView) dialog().getCustomView().findViewById(R.id.descriptionText)).getCurrentTextColor());
        operate(activity, "old.jpg", 4);
        // The format is shown as JPG for a .jpg file.
        assertEquals("JPG", property(dialog(), R.id.format_value));
        assertEquals(darkText, ((TextView) dialog().getCustomView().findViewById(R.id.name_value)).getCurrentTextColor());
    }

    @Test
    public void aboutShowsNameAndVersion() {
        MainActivity activity = startGallery();
        clickDrawer(activity, FotovaGalleryConstants.MENU_ABOUT);
        // The drawer only starts an intent; Robolectric does not launch it, so AboutActivity is
        // started by hand with that intent.
        Intent about = shadowOf(activity).getNextStartedActivity();
        AboutActivity screen = TestSupport.start(AboutActivity.class, about);
        assertEquals(FotovaGalleryConstants.APP_NAME, ((TextView) screen.findViewById(R.id.about_name)).getText().toString());
        assertEquals(FotovaGalleryConstants.APP_VERSION, ((TextView) screen.findViewById(R.id.about_version)).getText().toString());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void linksOpenTheBrowserOrTheStore() {
        MainActivity activity = startGallery();
        clickDrawer(activity, FotovaGalleryConstants.MENU_DONATE);
        // Donate opens an https link and Website an http link.
        assertEquals("https", shadowOf(activity).getNextStartedActivity().getData().getScheme());
        clickDrawer(activity, FotovaGalleryConstants.MENU_WEBSITE);
        assertEquals("http", shadowOf(activity).getNextStartedActivity().getData().getScheme());

        // With nothing to handle the store link, Upgrade shows the not-installed dialog.
        clickDrawer(activity, FotovaGalleryConstants.MENU_UPGRADE);
        assertEquals(activity.getString(R.string.playstore_not_installed_title), dialog().getTitleView().getText().toString());
        press(DialogAction.POSITIVE);

        Intent market = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("market://search?q=pub:Example+Studio"));
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new android.content.pm.ActivityInfo();
        store.activityInfo.packageName = "store";
        store.activityInfo.name = "Store";
        // Once a handler is registered for this market intent, the store entry starts it.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(market, store);
        clickDrawer(activity, FotovaGalleryConstants.MENU_PLAYSTORE);
        assertEquals(market.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void exitClearsTheInitialLoadAndEndsTheProcess() {
        MainActivity activity = startGallery();
        SharedPreferences scanner = activity.getSharedPreferences("MediaScanner", 0);
        assertTrue(scanner.getBoolean("initial_load", false));
        SecurityManager previous = System.getSecurityManager();
        int[] status = {-1};
        // The SecurityManager traps System.exit: checkExit records the code and throws, so the
        // test JVM keeps running. Every other permission check passes, which lets the previous
        // manager be put back.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission permission) {
            }

            @Override
            public void checkExit(int code) {
                status[0] = code;
                throw new SecurityException("exit");
            }
        });
        try {
            // The trapped exit surfaces as the SecurityException caught below.
            clickDrawer(activity, FotovaGalleryConstants.MENU_EXIT);
        } catch (SecurityException expected) {
        } finally {
            // Restored even when something else fails, so later tests run with the normal manager.
            System.setSecurityManager(previous);
        }
        assertEquals(0, status[0]);
        assertTrue(activity.isFinishing());
        // Exit removes the initial_load key outright rather than setting it false.
        assertFalse(scanner.contains("initial_load"));
    }
}
