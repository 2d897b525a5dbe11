/*
 * A preference row that offers a single-choice list of themes, stores the chosen index as a string
 * under "preference_theme", and offers to restart with the new theme. onSetInitialValue parses the
 * stored index into mSelectedItem, onBindView caches the context and preferences, and onClick
 * builds the list dialog, passing the current index to ListViewRadioAdapter. Picking an entry
 * commits the index, notifies change listeners, closes the list and asks whether to restart; yes
 * calls Utils.changeTheme on the context cast to Activity.
 */
package com.belveria.FotovaGallery.customprefs;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.belveria.FotovaGallery.R;
import com.belveria.FotovaGallery.adapters.ListViewRadioAdapter;
import com.belveria.FotovaGallery.utils.FotovaGalleryConstants;
import com.belveria.FotovaGallery.utils.Utils;

public class ThemeButtonPreference extends Preference {

    private MaterialDialog mDialog;
    private SharedPreferences mSharedPreferences;
    private Context mContext;
    /**
     * Index into theme_entries; parsed from the stored string at start and replaced by the tapped
     * list position.
     */
    private int mSelectedItem;

    public ThemeButtonPreference(Context context) {
        super(context);
    }

    public ThemeButtonPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ThemeButtonPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private int getSelectedItem() {
        return mSelectedItem;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        mContext = getContext();
        mSharedPreferences = getSharedPreferences();
    }

    @Override
    protected void onClick() {
        Theme theme;
        // The list position is compared directly with THEME_DARK, so the order of theme_entries
        // decides which position gives the dark dialogs.
        switch (mSelectedItem) {
            case FotovaGalleryConstants.THEME_DARK:
                theme = Theme.DARK;
                break;
            default:
                theme = Theme.LIGHT;
        }

        // The dialog has no positive button; tapping a row is the only way to choose, and the
        // cancel button leaves everything unchanged.
        mDialog = new MaterialDialog.Builder(getContext())
                .adapter(new ListViewRadioAdapter(mContext, mSharedPreferences, R.array.theme_entries, mSelectedItem, "theme"),
                        new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog materialDialog,
                                                    View view, int position,
                                                    CharSequence charSequence) {
                                // The local theme was fixed before the dialog opened, so the
                                // restart prompt still uses the old theme.
                                mSelectedItem = position;
                                SharedPreferences.Editor preferencesEditor = mSharedPreferences.edit();
                                preferencesEditor.putString("preference_theme", String.valueOf(mSelectedItem));
                                // The value is committed before callChangeListener, and that
                                // call's result is ignored, so a listener cannot undo the stored
                                // choice.
                                preferencesEditor.commit();
                                callChangeListener(mSelectedItem);
                                mDialog.dismiss();
                                new MaterialDialog.Builder(mContext)
                                        .icon(Utils.getTintedDrawable(getContext().getResources(),
                                                android.R.drawable.ic_dialog_alert, R.color.red))
                                        .title(R.string.confirm_restart_title)
                                        .titleColorRes(R.color.colorAccent)
                                        .content(R.string.confirm_restart_message)
                                        .positiveText(R.string.yes)
                                        .negativeText(R.string.no)
                                        .callback(new MaterialDialog.ButtonCallback() {
                                            @Override
                                            public void onPositive(MaterialDialog dialog) {
                                                dialog.dismiss();
                                                // The cast assumes the preference lives in an
                                                // Activity context; yes restarts with the stored
                                                // theme, while no keeps the new value for later.
                                                Utils.changeTheme((Activity) mContext);
                                            }

                                            @Override
                                            public void onNegative(MaterialDialog dialog) {
                                                dialog.dismiss();
                                            }
                                        })
                                        .theme(theme)
                                        .show();
                            }
                        })
                .title(R.string.theme_title)
                .titleColorRes(R.color.colorAccent)
                .positiveText(null)
                .negativeText(R.string.cancel)
                .theme(theme)
                .build();
        mDialog.show();
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // A missing key gives "0", so the first entry is selected; a stored value that is not an
        // integer string makes parseInt throw NumberFormatException.
        mSelectedItem = Integer.parseInt(getSharedPreferences().getString("preference_theme", "0"));
    }
}
