/*
 * Drives SplashScreen and MainActivity under Robolectric through three start paths. On the first
 * run, a dialog after the delay leads to PIN entry, whose errors must leave no hash and whose
 * success stores a salted hash and opens the gallery. On later runs the gallery opens after the
 * delay or at once. When security is enabled, MainActivity asks to unlock before building its
 * views. The tests advance the main looper's clock with TestSupport.idle and press buttons on
 * whichever MaterialDialog was shown last.
 */
package com.belveria.FotovaGallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.belveria.FotovaGallery.utils.PasswordHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/**
 * The first run, later starts and the locked start.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    /**
     * The tests read and write the app's default preferences: the flags first_run,
     * preference_enable_splash and preference_enable_security, and the stored PIN hash under
     * "hash".
     */
    private final SharedPreferences mPreferences =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @After
    public void tearDown() {
        // Destroys every activity the test started, so that none of them carries delayed work into
        // the next test.
        TestSupport.destroyAll();
    }

    static MaterialDialog dialog() {
        // Always the newest dialog, so each press acts on whatever the last step opened.
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    static void press(DialogAction action) {
        dialog().getActionButton(action).performClick();
    }

    /** Enters the PIN twice into pinDialog, returns what the next dialog says and closes it. */
    private static String enterPin(MaterialDialog pinDialog, String pin, String verify) {
        ((EditText) pinDialog.getCustomView().findViewById(R.id.passwordEditText)).setText(pin);
        ((EditText) pinDialog.getCustomView().findViewById(R.id.verifyPasswordEditText)).setText(verify);
        // The PIN dialog stays open after an error, so the same pinDialog is filled again on the
        // next call.
        pinDialog.getActionButton(DialogAction.POSITIVE).performClick();
        String shown = dialog().getContentView().getText().toString();
        // Dismisses the message dialog that the PIN check opened.
        press(DialogAction.POSITIVE);
        return shown;
    }

    @Test
    public void firstRunSetsThePinAndOpensTheGallery() throws Exception {
        SplashScreen splash = TestSupport.start(SplashScreen.class, null);
        // Nothing is shown at 2.9 s, and the dialog appears by 3.1 s, so the splash delay ends
        // between the two.
        TestSupport.idle(2900);
        assertNull(ShadowDialog.getLatestDialog());
        TestSupport.idle(200);
        assertEquals(splash.getString(R.string.first_run_dialog_title), dialog().getTitleView().getText().toString());

        press(DialogAction.NEGATIVE);
        // The negative button opens a market: URI with ACTION_VIEW, and the dialog stays up for
        // the positive press that follows.
        Intent market = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market", market.getData().getScheme());

        press(DialogAction.POSITIVE);
        // The positive button clears first_run before the PIN dialog opens.
        assertFalse(mPreferences.getBoolean("first_run", true));
        MaterialDialog pinDialog = dialog();
        assertEquals(splash.getString(R.string.set_pin_title), pinDialog.getTitleView().getText().toString());
        // "12" is rejected for length, and "1234" against "1235" for mismatch; neither attempt
        // stores a hash.
        assertEquals(splash.getString(R.string.password_error_char_count_content), enterPin(pinDialog, "12", "12"));
        assertEquals(splash.getString(R.string.password_error_mismatch_content), enterPin(pinDialog, "1234", "1235"));
        assertNull(mPreferences.getString("hash", null));
        assertEquals(splash.getString(R.string.alert_security_type_message), enterPin(pinDialog, "1234", "1234"));

        String hash = mPreferences.getString("hash", null);
        // The stored value splits on ':' into parts, none of which is the plain PIN.
        assertFalse(Arrays.asList(hash.split(":")).contains("1234"));
        // Only the PIN that was set validates against the hash.
        assertTrue(PasswordHelper.validatePassword("1234", hash));
        assertFalse(PasswordHelper.validatePassword("4321", hash));
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void laterStartsOpenTheGalleryAfterTheSplash() {
        mPreferences.edit().putBoolean("first_run", false).commit();
        SplashScreen splash = TestSupport.start(SplashScreen.class, null);
        // Nothing starts until the delay has run out.
        assertNull(shadowOf(splash).getNextStartedActivity());
        TestSupport.idle(3000);
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());

        SplashScreen left = TestSupport.start(SplashScreen.class, null);
        // Back press, then destroy: once the delay passes, no start may reach a splash that is
        // gone.
        left.onBackPressed();
        TestSupport.destroyAll();
        TestSupport.idle(3000);
        assertNull(shadowOf(left).getNextStartedActivity());

        // With preference_enable_splash set, the gallery starts during setup with no delay.
        mPreferences.edit().putBoolean("preference_enable_splash", true).commit();
        SplashScreen noDelay = TestSupport.start(SplashScreen.class, null);
        assertNotNull(shadowOf(noDelay).getNextStartedActivity());
        assertTrue(noDelay.isFinishing());
    }

    @Test
    public void cancellingThePinOpensTheGalleryWithoutOne() {
        mPreferences.edit().putBoolean("preference_enable_splash", true).commit();
        SplashScreen splash = TestSupport.start(SplashScreen.class, null);
        // The flag also skips the delay on a first run, so the first-run dialog is already up;
        // positive opens the PIN dialog and negative cancels it.
        press(DialogAction.POSITIVE);
        press(DialogAction.NEGATIVE);
        assertNull(mPreferences.getString("hash", null));
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void lockedStartAsksToUnlock() {
        mPreferences.edit().putBoolean("preference_enable_security", true).commit();
        MainActivity unlocked = TestSupport.start(MainActivity.class, null);
        // Under security the content is not built until the unlock dialog is accepted.
        assertNull(unlocked.findViewById(R.id.drawer_layout));
        assertEquals(unlocked.getString(R.string.unlock_application_dialog_title), dialog().getTitleView().getText().toString());
        press(DialogAction.POSITIVE);
        // The views, the tagged gallery fragment and the load menu item appear only after the
        // looper runs for half a second.
        TestSupport.idle(500);
        assertNotNull(unlocked.findViewById(R.id.drawer_layout));
        assertNotNull(unlocked.getSupportFragmentManager().findFragmentByTag("fotova_gallery_fragment"));
        assertNotNull(PhotoViewerTest.menu(unlocked).findItem(R.id.action_load));

        MainActivity cancelled = TestSupport.start(MainActivity.class, null);
        // Refusing to unlock finishes the activity.
        press(DialogAction.NEGATIVE);
        assertTrue(cancelled.isFinishing());
    }
}
