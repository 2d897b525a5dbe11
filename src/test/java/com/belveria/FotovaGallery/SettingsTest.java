/*
 * Exercises the settings screen reached from the gallery's drawer under Robolectric, checking that
 * choices land in the default SharedPreferences and change the app. Helpers lay out the preference
 * list to tap rows by key, pick rows of MaterialDialog lists, press dialog buttons and fill the
 * PIN fields, each then idling for a short time. Tests cover the theme switch and its restart, the
 * PIN rules, the folder picker that walks up and down the file tree, and the dark colours of the
 * screen and its dialogs. isDark judges a colour by its RGB channels, so checks do not hang on
 * exact theme values.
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

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.belveria.FotovaGallery.utils.FotovaGalleryConstants;
import com.belveria.FotovaGallery.utils.PasswordHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static SharedPreferences prefs() {
        // These are the test application's default preferences. Tests seed keys here before
        // starting and read them back after acting.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private static String title() {
        return dialog().getTitleView().getText().toString();
    }

    /** Starts the app past its first scan and opens Settings from the drawer. */
    private static MainActivity startInSettings() {
        MainActivity activity = GalleryTest.startGallery();
        openSettings(activity);
        return activity;
    }

    private static void openSettings(MainActivity activity) {
        GalleryTest.clickDrawer(activity, FotovaGalleryConstants.MENU_SETTINGS);
    }

    private static View settingsView(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentByTag("settings_fragment").getView();
    }

    /** Taps the preference's row of the settings list. */
    private static void tap(MainActivity activity, String key) {
        ListView list = (ListView) settingsView(activity).findViewById(android.R.id.list);
        // A ListView not laid out on screen has no child views. Measuring it 4000 px tall makes
        // every row a child, so getChildAt(i) matches adapter position i.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (key.equals(((Preference) adapter.getItem(i)).getKey())) {
                // Rows are matched by preference key, not by position.
                list.performItemClick(list.getChildAt(i), i, adapter.getItemId(i));
                idle(100);
                return;
            }
        }
        throw new AssertionError("no row " + key);
    }

    /** Picks a row of the shown list dialog. */
    private static void pick(int row) {
        ListView list = dialog().getListView();
        // Builds the row view from the adapter instead of reading the list's children. The row
        // index also serves as the item id.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        idle(100);
    }

    private static void press(DialogAction action) {
        dialog().getActionButton(action).performClick();
        idle(100);
    }

    /** Types the texts into the PIN dialog's fields and presses its positive button. */
    private static void enterPin(MaterialDialog dialog, String... texts) {
        View view = dialog.getCustomView();
        // A single text fills only the first field, as in the old-PIN prompt. Two texts fill both
        // the new PIN and its repeat.
        int[] ids = {R.id.passwordEditText, R.id.verifyPasswordEditText};
        for (int i = 0; i < texts.length; i++) {
            ((EditText) view.findViewById(ids[i])).setText(texts[i]);
        }
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        idle(100);
    }

    @After
    public void tearDown() {
        TestSupport.destroyAll();
    }

    @Test
    public void setsThemeLockAndFolderAndTheGalleryShowsTheNewRoot() throws Exception {
        // The camera folder holds cam.jpg and subfolder Trip. Pictures/Holiday holds beach.png and
        // subfolder Day1, and becomes the root chosen later.
        image(cameraFolder(), "cam.jpg", 40, 30, 1000000L);
        image(new File(cameraFolder(), "Trip"), "a.gif", 10, 10, 2000000L);
        File holiday = new File(Environment.getExternalStorageDirectory(), "Pictures/Holiday");
        image(holiday, "beach.png", 40, 30, 2000000L);
        image(new File(holiday, "Day1"), "sun.jpg", 10, 10, 3000000L);
        MainActivity light = startInSettings();

        tap(light, "preference_theme");
        // Row 1 of the theme list is the dark theme, stored as 1. The change asks for a restart.
        pick(1);
        assertEquals("1", prefs().getString("preference_theme", null));
        assertEquals("Restart needed", title());
        press(DialogAction.POSITIVE);
        // Confirming restarts the app. The intent it fires is started by hand as the new gallery.
        MainActivity activity = TestSupport.start(MainActivity.class, shadowOf(light).getNextStartedActivity());
        idle(1000);
        assertTrue(isDark(activity.getSupportFragmentManager().findFragmentByTag("fotova_gallery_fragment").getView()));
        openSettings(activity);

        tap(activity, "preference_enable_splash");
        tap(activity, "preference_enable_security");
        assertTrue(prefs().getBoolean("preference_enable_splash", false));
        assertTrue(prefs().getBoolean("preference_enable_security", false));

        tap(activity, "preference_security_type");
        ListAdapter types = dialog().getListView().getAdapter();
        assertTrue(types.isEnabled(0));
        // Only the first security type can be chosen.
        assertFalse(types.isEnabled(1) || types.isEnabled(2) || types.isEnabled(3));
        pick(0);
        assertEquals("0", prefs().getString("preference_security_type", null));

        tap(activity, "preference_set_pin");
        assertEquals("Set PIN", title());
        enterPin(dialog(), "1234", "1234");
        assertEquals("PIN saved", title());
        press(DialogAction.POSITIVE);
        assertTrue(PasswordHelper.validatePassword("1234", prefs().getString("hash", "")));
        // Only the hash is stored; no preference holds the plain PIN.
        assertFalse(prefs().getAll().containsValue("1234"));

        File thumbnails = new File(activity.getExternalFilesDir(null), ".thumbnails");
        // Thumbnails from the camera root exist before the path changes.
        assertTrue(new File(thumbnails, "Trip/a.gif").isFile());
        tap(activity, "preference_path");
        // The picker opens at the storage dir, two levels above Holiday. Its rows are the up entry
        // followed by the folders.
        assertEquals(holiday.getParentFile().getParent(), title());
        assertEquals(List.of("...", "DCIM", "Pictures"), rowsOf(dialog()));
        // Row 2 enters Pictures; then row 1, right after the up entry, enters Holiday.
        pick(2);
        pick(1);
        assertEquals(holiday.getAbsolutePath(), title());
        press(DialogAction.POSITIVE);
        assertEquals(holiday.getAbsolutePath(), prefs().getString("preference_path", null));
        // Saving a new root removes the old thumbnails folder.
        assertFalse(thumbnails.exists());

        activity.onBackPressed();
        // Leaving settings scans the new root. The wait lasts until beach.png has its thumbnail
        // and no dialog is showing.
        await(() -> new File(thumbnails, "beach.png").isFile() && !dialog().isShowing());
        idle(1000);
        // The Day1 folder card comes first, then beach.png; sun.jpg is inside Day1.
        assertEquals(List.of("Day1", "beach.png"), GalleryTest.cardTitles(activity));
    }

    @Test
    public void pinMustBeFourMatchingDigitsAfterTheRightOldPin() throws Exception {
        String oldHash = PasswordHelper.createHash("1234");
        prefs().edit().putString("hash", oldHash).commit();
        MainActivity activity = startInSettings();
        tap(activity, "preference_set_pin");
        MaterialDialog confirm = dialog();
        assertEquals("Enter PIN", title());
        // A wrong PIN and a too-short one get the same message. Each time the error closes, the
        // prompt stays open with its field cleared.
        for (String wrong : new String[] {"9999", "123"}) {
            enterPin(confirm, wrong);
            assertEquals("The PIN you entered is wrong.", dialog().getContentView().getText().toString());
            press(DialogAction.POSITIVE);
            assertTrue(confirm.isShowing());
            assertEquals("", ((EditText) confirm.getCustomView().findViewById(R.id.passwordEditText)).getText() + "");
        }
        enterPin(confirm, "1234");
        MaterialDialog entry = dialog();
        assertEquals("Set PIN", title());
        // Each row holds the new PIN, its repeat and the expected error.
        for (String[] pins : new String[][] {{"123", "12", "The PIN must be exactly 4 digits."},
                {"5678", "5687", "The two PINs do not match."}}) {
            enterPin(entry, pins[0], pins[1]);
            assertEquals(pins[2], dialog().getContentView().getText().toString());
            press(DialogAction.POSITIVE);
            assertTrue(entry.isShowing());
        }
        // The failed attempts left the stored hash as it was.
        assertEquals(oldHash, prefs().getString("hash", null));
        enterPin(entry, "5678", "5678");
        assertTrue(PasswordHelper.validatePassword("5678", prefs().getString("hash", "")));
    }

    @Test
    public void folderListGoesUpOnlyToTheRoot() {
        File storage = Environment.getExternalStorageDirectory();
        MainActivity activity = startInSettings();
        tap(activity, "preference_path");
        // Row 0 is the up entry while one exists. Picking it until the title is / reaches the
        // filesystem root, where no up entry is offered.
        while (!title().equals("/")) {
            pick(0);
        }
        List<String> rows = rowsOf(dialog());
        assertFalse(rows.contains("..."));
        // getName(0) is the first part of the storage path, listed as a folder at the root.
        // Entering it brings the up entry back.
        pick(rows.indexOf(storage.toPath().getName(0).toString()));
        assertEquals("/" + storage.toPath().getName(0), title());
        assertEquals("...", rowsOf(dialog()).get(0));
        while (!title().equals("/")) {
            pick(0);
        }
        // Cancelling keeps the saved path, so the picker reopens at the storage dir, whose listing
        // holds only the up entry.
        press(DialogAction.NEGATIVE);
        tap(activity, "preference_path");
        assertEquals(storage.getAbsolutePath(), title());
        assertEquals(List.of("..."), rowsOf(dialog()));
    }

    @Test
    public void settingsAndTheirDialogsOpenDark() throws Exception {
        // Dark theme plus a stored hash, so Set PIN first asks for the old PIN.
        prefs().edit().putString("preference_theme", "1").putString("hash", PasswordHelper.createHash("1234")).commit();
        MainActivity activity = startInSettings();
        int darkText = activity.getResources().getColor(R.color.dialog_content_dark);
        View screen = settingsView(activity);
        assertTrue(isDark(screen));
        ListView settingsList = (ListView) screen.findViewById(android.R.id.list);
        assertEquals(darkText, ((TextView) settingsList.getChildAt(0).findViewById(android.R.id.title)).getCurrentTextColor());
        // Each list dialog and the text of its first row must be dark. The loop ends with the
        // theme dialog still open.
        for (String key : new String[] {"preference_path", "preference_security_type", "preference_theme"}) {
            tap(activity, key);
            assertTrue(key, isDark(dialog()));
            ListView list = dialog().getListView();
            TextView row = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.title);
            assertEquals(key, darkText, row.getCurrentTextColor());
        }
        ListView themes = dialog().getListView();
        // Row 1, the dark theme, is checked because the stored theme is 1.
        assertTrue(((RadioButton) themes.getAdapter().getView(1, null, themes).findViewById(R.id.radio)).isChecked());
        pick(1);
        assertEquals("Restart needed", title());
        assertTrue(isDark(dialog()));
        press(DialogAction.NEGATIVE);

        tap(activity, "preference_set_pin");
        MaterialDialog confirm = dialog();
        // 0000 is wrong, so an error dialog shows. Pressing its button returns to the prompt.
        enterPin(confirm, "0000");
        assertTrue(isDark(dialog()));
        press(DialogAction.POSITIVE);
        enterPin(confirm, "1234");
        MaterialDialog entry = dialog();
        for (MaterialDialog pinDialog : new MaterialDialog[] {confirm, entry}) {
            assertTrue(isDark(pinDialog));
            TextView text = (TextView) pinDialog.getCustomView().findViewById(R.id.passwordEditText);
            assertEquals(darkText, text.getCurrentTextColor());
        }
        // A short PIN, then a mismatch, then a valid PIN: two error dialogs and the saved dialog,
        // all dark.
        for (String[] pins : new String[][] {{"12", "12"}, {"4321", "1234"}, {"4321", "4321"}}) {
            enterPin(entry, pins);
            assertTrue(isDark(dialog()));
        }
        assertEquals("PIN saved", title());
    }

    private static boolean isDark(MaterialDialog dialog) {
        // The dialog background is a GradientDrawable, and the default colour of its
        // ColorStateList is the fill.
        return isDark(((GradientDrawable) dialog.getView().getBackground()).getColor().getDefaultColor());
    }

    private static boolean isDark(View view) {
        return isDark(((ColorDrawable) view.getBackground()).getColor());
    }

    private static boolean isDark(int color) {
        // Dark means every channel is below half. 0x303030 passes and 0xFAFAFA fails, and pure red
        // 0xFF0000 fails too because one channel is bright.
        return Color.red(color) < 0x80 && Color.green(color) < 0x80 && Color.blue(color) < 0x80;
    }

    private static List<String> rowsOf(MaterialDialog dialog) {
        ListAdapter adapter = dialog.getListView().getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Row labels come from each item's toString, such as the up entry and folder names.
            rows.add(adapter.getItem(i).toString());
        }
        return rows;
    }
}
