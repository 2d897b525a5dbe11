/*
 * Shows a splash screen that either goes on to MainActivity or, while the "first_run" preference
 * is still true, shows a welcome dialog and then an optional 4-character PIN setup. onCreate
 * decides whether to wait 3000 ms on mHandler or act at once. showFirstRunDialog picks the dialog
 * theme and inflates the PIN form into mAddPinView, and setNewPin reuses both, so it must only run
 * after showFirstRunDialog. An accepted PIN is stored as a hash under the "hash" preference, and
 * the paths that leave this screen start MainActivity and call finish().
 */
package com.belveria.FotovaGallery;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.belveria.FotovaGallery.utils.FotovaGalleryConstants;
import com.belveria.FotovaGallery.utils.PasswordHelper;
import com.belveria.FotovaGallery.utils.Utils;

import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

public class SplashScreen extends Activity {

    /**
     * Delay in milliseconds before the splash moves on; it is static but not final, so one value
     * is shared by every instance.
     */
    private static int SPLASH_TIME_OUT = 3000;
    private Context mContext;
    private Theme mTheme;
    private Resources mResources;
    /**
     * Holds the "preference_enable_splash" value, default false: when the stored value is true the
     * wait is skipped, and when it is false the 3000 ms delay runs.
     */
    private boolean mIsSplashDisabled;
    /**
     * Defaults to true, so an install with no stored preference takes the first-run dialog path.
     */
    private boolean mIsFirstRun;
    private SharedPreferences mSharedPreferences;
    private int mActiveTheme;
    /**
     * PIN entry form that showFirstRunDialog inflates for the active theme and setNewPin later
     * attaches to the PIN dialog; it is null until showFirstRunDialog runs.
     */
    private View mAddPinView;
    /**
     * Created on the main thread along with the activity, so the delayed runnable also runs there,
     * where dialogs and startActivity may be called.
     */
    private final Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        mContext = this;
        mResources = getResources();
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        mIsSplashDisabled = mSharedPreferences.getBoolean("preference_enable_splash", false);
        mIsFirstRun = mSharedPreferences.getBoolean("first_run", true);
        mActiveTheme = Utils.getActiveTheme(mContext);

        // Example: with no stored preferences the two flags are false and true, so the first-run
        // dialog appears after 3000 ms; with "preference_enable_splash" true and "first_run"
        // false, MainActivity opens at once.
        if(!mIsSplashDisabled) {
            // onDestroy removes the delayed runnable, so leaving during the 3000 ms wait opens
            // nothing.
            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    // mIsFirstRun was read in onCreate, so a preference change during the wait is
                    // not seen here.
                    if(mIsFirstRun) {
                        showFirstRunDialog();
                    } else {
                        Intent i = new Intent(SplashScreen.this, MainActivity.class);
                        startActivity(i);
                        finish();
                    }
                }
            }, SPLASH_TIME_OUT);
        } else {
            // Skipping the delay still runs the same first-run check, so the welcome dialog is
            // shown on either path.
            if(mIsFirstRun) {
                showFirstRunDialog();
            } else {
                Intent i = new Intent(this, MainActivity.class);
                startActivity(i);
                // close this activity
                finish();
            }
        }

    }

    @Override
    protected void onDestroy() {
        // A null token matches every pending callback and message on this handler, including the
        // splash runnable.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Sets mTheme and mAddPinView, which the PIN dialog needs, so it must run before setNewPin.
     * Any theme value other than THEME_DARK gets the light layout and colours. With
     * cancelable(false) and autoDismiss(false), back presses and outside touches don't close the
     * dialog, and a button closes it only if its callback calls dismiss(). The store button
     * therefore leaves the dialog open for a later OK.
     */
    public void showFirstRunDialog() {
        int contentColorRes;

        switch (mActiveTheme) {
            case FotovaGalleryConstants.THEME_DARK:
                mTheme = Theme.DARK;
                contentColorRes = R.color.dialog_content_dark;
                // Inflated with a null parent because the view is only attached later, as the PIN
                // dialog's custom view.
                LayoutInflater darkInflater = (LayoutInflater)mContext.getSystemService( Activity.LAYOUT_INFLATER_SERVICE );
                mAddPinView = darkInflater.inflate(R.layout.dialog_pin_add_dark_layout, null);
                break;
            default:
                mTheme = Theme.LIGHT;
                contentColorRes = R.color.dialog_content_light;
                LayoutInflater lightInflater = (LayoutInflater)mContext.getSystemService( Activity.LAYOUT_INFLATER_SERVICE );
                mAddPinView = lightInflater.inflate(R.layout.dialog_pin_add_light_layout, null);
                break;
        }

        new MaterialDialog.Builder(mContext)
                .title(R.string.first_run_dialog_title)
                .titleColorRes(R.color.colorAccent)
                .content(R.string.first_run_dialog_content)
                .contentColorRes(contentColorRes)
                .positiveText(R.string.ok)
                .negativeText(R.string.download_pro_version)
                .theme(mTheme)
                .cancelable(false)
                .autoDismiss(false)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        SharedPreferences.Editor editor = mSharedPreferences.edit();
                        // The first-run flag is cleared before any PIN is saved; a PIN that is
                        // cancelled here can be set later in the settings.
                        editor.putBoolean("first_run", false);
                        // commit() writes synchronously, so the flag is saved before the PIN
                        // dialog opens, and leaving the app from here on skips the welcome dialog
                        // at the next launch.
                        editor.commit();
                        dialog.dismiss();
                        setNewPin();

                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        // Opens the store through the market scheme; nothing opens if no app on
                        // the device handles that scheme.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.belveria.FotovaPhotoGalleryPro"));
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                })
                .show();
    }

    /**
     * Reads both fields from mAddPinView and accepts only a PIN of exactly 4 characters whose
     * second entry matches the first. Because the dialog does not auto-dismiss, each error dialog
     * opens over it and the user can correct the fields and press Set again. Only a stored hash, a
     * failed hash or Cancel closes it.
     */
    private void setNewPin() {
        TextView descriptionTextView = (TextView) mAddPinView.findViewById(R.id.descriptionText);
        final EditText passwordEditText = (EditText) mAddPinView.findViewById(R.id.passwordEditText);
        final EditText verifyPasswordEditText = (EditText) mAddPinView.findViewById(R.id.verifyPasswordEditText);

        descriptionTextView.setText(R.string.set_pin_summary);

        final MaterialDialog pinDialog = new MaterialDialog.Builder(mContext)
                .icon(Utils.getTintedDrawable(mResources, android.R.drawable.ic_dialog_info, R.color.colorPrimary))
                .title(R.string.set_pin_title)
                .titleColorRes(R.color.colorAccent)
                .positiveText(R.string.set)
                .negativeText(R.string.cancel)
                .customView(mAddPinView, false)
                .theme(mTheme)
                .cancelable(false)
                .autoDismiss(false)
                .callback(new MaterialDialog.ButtonCallback() {
                    @SuppressLint("CommitPrefEdits")
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        String passwordString = passwordEditText.getText().toString();
                        String verifyPasswordString = verifyPasswordEditText.getText().toString();

                        // Counts characters, not digits: "12345" and "123" get the count error,
                        // while "1234" passes on to the match check.
                        if (passwordString.length() != 4) {
                            new MaterialDialog.Builder(mContext)
                                    .icon(Utils.getTintedDrawable(mResources, android.R.drawable.ic_dialog_alert, R.color.red))
                                    .title(R.string.password_error_dialog_title)
                                    .titleColorRes(R.color.red)
                                    .positiveText(R.string.ok)
                                    .content(R.string.password_error_char_count_content)
                                    .cancelable(false)
                                    .theme(mTheme)
                                    .show();
                        } else if (!passwordString.equals(verifyPasswordString)) {
                            // Example: "1234" followed by "1243" reaches this branch; unlike the
                            // count error, this dialog leaves out cancelable(false), so back can
                            // close it.
                            new MaterialDialog.Builder(mContext)
                                    .icon(Utils.getTintedDrawable(mResources, android.R.drawable.ic_dialog_alert, R.color.red))
                                    .title(R.string.password_error_dialog_title)
                                    .titleColorRes(R.color.red)
                                    .positiveText(R.string.ok)
                                    .content(R.string.password_error_mismatch_content)
                                    .theme(mTheme)
                                    .show();
                        } else {
                            // Stays null when createHash throws one of the two caught exceptions,
                            // which sends control to the unknown-error dialog below.
                            String passwordHash = null;

                            try {
                                passwordHash = PasswordHelper.createHash(passwordString);
                            } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
                                e.printStackTrace();
                            }

                            if (passwordHash != null) {
                                // Store hash
                                SharedPreferences.Editor preferencesEditor = mSharedPreferences.edit();
                                preferencesEditor.putString("hash", passwordHash);
                                // commit() blocks until the hash is written, so it is saved before
                                // the confirmation dialog appears.
                                preferencesEditor.commit();

                                dialog.dismiss();

                                // Although tinted red like the errors, this dialog follows a saved
                                // PIN, and its OK is the step from here to MainActivity.
                                new MaterialDialog.Builder(mContext)
                                        .icon(Utils.getTintedDrawable(mResources, android.R.drawable.ic_dialog_alert, R.color.red))
                                        .title(R.string.alert_security_type_title)
                                        .titleColorRes(R.color.red)
                                        .content(R.string.alert_security_type_message)
                                        .positiveText(R.string.ok)
                                        .callback(new MaterialDialog.ButtonCallback() {
                                            @Override
                                            public void onPositive(MaterialDialog dialog) {
                                                Intent i = new Intent(SplashScreen.this, MainActivity.class);
                                                startActivity(i);
                                                finish();
                                                dialog.dismiss();
                                            }
                                        })
                                        .cancelable(false)
                                        .theme(mTheme)
                                        .show();
                            } else {
                                // The PIN dialog is closed before this error shows, and the
                                // error's OK only dismisses the error itself.
                                dialog.dismiss();
                                new MaterialDialog.Builder(mContext)
                                        .icon(Utils.getTintedDrawable(mResources, android.R.drawable.ic_dialog_alert, R.color.red))
                                        .title(R.string.password_error_dialog_title)
                                        .titleColorRes(R.color.red)
                                        .content(R.string.password_error_unknown_content)
                                        .positiveText(R.string.ok)
                                        .callback(new MaterialDialog.ButtonCallback() {
                                            @Override
                                            public void onPositive(MaterialDialog dialog) {
                                                dialog.dismiss();
                                            }
                                        })
                                        .cancelable(false)
                                        .theme(mTheme)
                                        .show();

                            }

                        }
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        // Without a PIN the gallery opens all the same.
                        dialog.dismiss();
                        Intent i = new Intent(SplashScreen.this, MainActivity.class);
                        startActivity(i);
                        finish();
                    }
                })
                .build();

        // The window exists once build() returns, so the soft input mode is set before show() and
        // the keyboard opens together with the dialog.
        pinDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        pinDialog.show();
    }
}
