/*
 * A preference row that lets the user set a four-digit PIN and keeps only its hash, under the
 * shared-preferences key "hash". onBindView caches the context and preferences, and onClick relies
 * on both being set. Each click picks dark or light dialog layouts and theme from the active app
 * theme, then reads the stored hash. If a hash is stored, the user must first enter the current
 * PIN, and only a match opens the set-PIN dialog; otherwise the set-PIN dialog opens at once. That
 * dialog checks the length and the repeated entry, hashes the PIN and commits it, then shows a
 * notice.
 */
package com.belveria.FotovaGallery.customprefs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.Preference;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.belveria.FotovaGallery.R;
import com.belveria.FotovaGallery.utils.FotovaGalleryConstants;
import com.belveria.FotovaGallery.utils.PasswordHelper;
import com.belveria.FotovaGallery.utils.Utils;

import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

public class SetPinButtonPreference extends Preference {

    /**
     * Assigned in onBindView; holds the "hash" entry that onClick reads and setNewPin writes.
     */
    private SharedPreferences mSharedPreferences;
    private int mSelectedItem;
    private Context mContext;
    /**
     * Both views are inflated anew on every click, so each dialog is built around a view not
     * attached to a dialog from an earlier click.
     */
    private View mPinView, mAddPinView;
    private Resources mResources;
    /**
     * Chosen in onClick and applied to every dialog this class builds, including the error and
     * notice dialogs.
     */
    private Theme mTheme;
    /**
     * Stored hash as read on the latest click; an empty string stands for "no PIN set" and selects
     * the set-PIN flow directly.
     */
    private String mGoodHash;

    public SetPinButtonPreference(Context context) {
        super(context);
    }

    public SetPinButtonPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SetPinButtonPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private int getSelectedItem() {
        return mSelectedItem;
    }

    /**
     * Caches the context and preferences here because onClick and the dialog callbacks use these
     * fields rather than calling the getters themselves.
     */
    @Override
    protected void onBindView(@NonNull View view) {
        super.onBindView(view);
        mContext = getContext();
        mSharedPreferences = getSharedPreferences();
    }

    @Override
    protected void onClick() {
        // Only THEME_DARK selects the dark layouts and theme; every other value, including unknown
        // ones, falls through to the light branch.
        int theme = Utils.getActiveTheme(mContext);
        switch (theme) {
            case FotovaGalleryConstants.THEME_DARK:
                mTheme = Theme.DARK;
                mPinView = ((LayoutInflater)
                        mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_pin_dark_layout, null);
                mAddPinView = ((LayoutInflater)
                        mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_pin_add_dark_layout, null);
                break;
            default:
                mTheme = Theme.LIGHT;
                mPinView = ((LayoutInflater)
                        mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_pin_light_layout, null);
                mAddPinView = ((LayoutInflater)
                      mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_pin_add_light_layout, null);
        }

        // Used by both flows to build tinted dialog icons.
        mResources = mContext.getResources();
        // The empty default covers a missing key, so a fresh install and a cleared hash both take
        // the set-PIN branch.
        mGoodHash =  mSharedPreferences.getString("hash", "");

        if (!mGoodHash.equals("")){
            confirmExistingPin();
        }else {
           setNewPin();
        }
    }

    /**
     * Verify dialog: autoDismiss(false) keeps it open until a callback dismisses it, and
     * cancelable(false) stops back presses or outside touches from closing it.
     */
    private void confirmExistingPin(){
        final TextView descriptionTextView = (TextView)
                mPinView.findViewById(R.id.descriptionText);

        final EditText passwordEditText = (EditText)
                mPinView.findViewById(R.id.passwordEditText);

        descriptionTextView.setText(R.string.enter_pin_description);

        final MaterialDialog pinDialog = new MaterialDialog.Builder(mContext)
                .icon(Utils.getTintedDrawable(mResources, android.R.drawable.ic_dialog_info, R.color.colorPrimary))
                .title(R.string.enter_pin_dialog_title)
                .titleColorRes(R.color.colorAccent)
                .positiveText(R.string.verify)
                .negativeText(R.string.cancel)
                .customView(mPinView, false)
                .theme(mTheme)
                .cancelable(false)
                .autoDismiss(false)
                .callback(new MaterialDialog.ButtonCallback() {

                    @Override
                    public void onPositive(final MaterialDialog dialog) {
                        String password = passwordEditText.getText().toString();
                        try {
                            // The length test runs first and && short-circuits, so input that is
                            // not exactly four characters is rejected without hashing; for example
                            // "123" fails at once, while "1234" goes on to be checked against
                            // mGoodHash.
                            if (password.length()==4 &&PasswordHelper.validatePassword(password, mGoodHash)){
                                dialog.dismiss();
                                // Only a verified current PIN reaches the set-PIN dialog in this
                                // flow.
                                setNewPin();

                            }else {
                                // hide() rather than dismiss() keeps the verify dialog alive so
                                // the error dialog's OK button can show it again.
                                dialog.hide();
                                new MaterialDialog.Builder(mContext)
                                        .title(R.string.password_error_dialog_title)
                                        .content(R.string.password_error_content)
                                        .titleColorRes(R.color.red)
                                        .positiveText(R.string.ok)
                                        .theme(mTheme)
                                        .cancelable(false)
                                        .autoDismiss(false)
                                        .callback(new MaterialDialog.ButtonCallback() {
                                            @Override
                                            public void onPositive(MaterialDialog innerDialog) {
                                                innerDialog.dismiss();
                                                // Re-shows the same verify dialog, clears the wrong
                                                // entry and asks for the soft keyboard again, so the
                                                // user can retry any number of times.
                                                dialog.show();
                                                passwordEditText.setText("");
                                                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                                            }
                                        })
                                        .show();

                            }

                        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
                            // A hashing exception closes the dialog with no error shown and leaves
                            // the stored hash unchanged.
                            dialog.dismiss();
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onNegative(final MaterialDialog dialog) {
                        dialog.dismiss();
                    }
                })
                .build();

        // The window exists only after build(), so the keyboard mode is set between build() and
        // show() to open the keyboard with the dialog.
        pinDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        pinDialog.show();
    }

    /**
     * Set-PIN dialog; like the verify dialog it closes only through its own callbacks, so the
     * error branches below leave it open for correction.
     */
    private void setNewPin(){
        final TextView descriptionTextView = (TextView)
                mAddPinView.findViewById(R.id.descriptionText);

        final EditText passwordEditText = (EditText)
                mAddPinView.findViewById(R.id.passwordEditText);

        final EditText verifyPasswordEditText = (EditText)
                mAddPinView.findViewById(R.id.verifyPasswordEditText);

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
                    public void onPositive(final MaterialDialog dialog) {
                        String passwordString = passwordEditText.getText().toString();
                        String verifyPasswordString = verifyPasswordEditText.getText().toString();

                        // Checks run in order: length first, then the repeat. For example "12345"
                        // fails the length test even if both fields match, and "1234" with "1243"
                        // fails the repeat.
                        if (passwordString.length() != 4){
                            new MaterialDialog.Builder(mContext)
                                    .icon(Utils.getTintedDrawable(mResources, android.R.drawable.ic_dialog_alert, R.color.red))
                                    .title(R.string.password_error_dialog_title)
                                    .titleColorRes(R.color.red)
                                    .positiveText(R.string.ok)
                                    .content(R.string.password_error_char_count_content)
                                    .cancelable(false)
                                    .theme(mTheme)
                                    .show();

                        }else if (!passwordString.equals(verifyPasswordString)) {
                            new MaterialDialog.Builder(mContext)
                                    .icon(Utils.getTintedDrawable(mResources, android.R.drawable.ic_dialog_alert, R.color.red))
                                    .title(R.string.password_error_dialog_title)
                                    .titleColorRes(R.color.red)
                                    .positiveText(R.string.ok)
                                    .content(R.string.password_error_mismatch_content)
                                    .theme(mTheme)
                                    .show();

                        }else {
                            // Null marks a hashing failure; the branch below decides between
                            // saving and the unknown-error dialog on that alone.
                            String passwordHash = null;
                            try {
                                passwordHash = PasswordHelper.createHash(passwordString);

                            } catch (NoSuchAlgorithmException | InvalidKeySpecException e){
                                e.printStackTrace();
                            }
                            if (passwordHash != null){
                                SharedPreferences.Editor preferencesEditor = mSharedPreferences.edit();
                                preferencesEditor.putString("hash", passwordHash);
                                // commit() writes synchronously, so the new hash is stored before
                                // the dialog closes and the notice appears.
                                preferencesEditor.commit();
                                dialog.dismiss();

                                // Shown only after a successful save, once the set-PIN dialog is
                                // already dismissed.
                                new MaterialDialog.Builder(mContext)
                                        .icon(Utils.getTintedDrawable(mResources, android.R.drawable.ic_dialog_alert, R.color.red))
                                        .title(R.string.alert_security_type_title)
                                        .titleColorRes(R.color.red)
                                        .content(R.string.alert_security_type_message)
                                        .positiveText(R.string.ok)
                                        .callback(new MaterialDialog.ButtonCallback() {
                                            @Override
                                            public void onPositive(MaterialDialog innerDialog) {
                                                innerDialog.dismiss();
                                            }
                                        })
                                        .cancelable(false)
                                        .theme(mTheme)
                                        .show();

                            } else {
                                // Nothing was written on this path, so any earlier hash stays in
                                // place.
                                dialog.dismiss();
                                new MaterialDialog.Builder(mContext)
                                        .icon(Utils.getTintedDrawable(mResources, android.R.drawable.ic_dialog_alert, R.color.red))
                                        .title(R.string.password_error_dialog_title)
                                        .titleColorRes(R.color.red)
                                        .content(R.string.password_error_unknown_content)
                                        .positiveText(R.string.ok)
                                        .callback(new MaterialDialog.ButtonCallback() {
                                            @Override
                                            public void onPositive(MaterialDialog innerDialog) {
                                                innerDialog.dismiss();
                                            }
                                        })
                                        .cancelable(false)
                                        .theme(mTheme)
                                        .show();
                            }
                        }
                    }

                    @Override
                    public void onNegative(final MaterialDialog dialog) {
                        dialog.dismiss();
                    }
                })
                .build();

        // Same ordering as the verify dialog: the window is taken after build() and before show().
        pinDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        pinDialog.show();
    }

    /**
     * Ignores restoreValue and defaultValue and reads the preferences directly.
     */
    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // The stored hash is no number: this is 1 when a PIN hash is stored, else 0.
        mSelectedItem = getSharedPreferences().getString("hash", "").equals("") ? 0 : 1;
    }
}
