/*
 * Shows a dialog listing the security types from R.array.security_type_entries and stores the
 * chosen row index, as a string, under "preference_security_type". mContext and mSharedPreferences
 * are assigned in onBindView, so onClick relies on the row having been bound first. A PIN layout
 * matching the active theme is inflated and its description text is set. A selection writes the
 * index, notifies change listeners and closes the dialog, and mSelectedItem mirrors the stored
 * value.
 */
package com.belveria.FotovaGallery.customprefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.belveria.FotovaGallery.R;
import com.belveria.FotovaGallery.adapters.ListViewRadioAdapter;
import com.belveria.FotovaGallery.utils.FotovaGalleryConstants;
import com.belveria.FotovaGallery.utils.Utils;

/**
 * A custom button preference which displays a dialog for selecting a security type
 */
public class SecurityTypeButtonPreference extends Preference {
    private Context mContext;
    private MaterialDialog mainDialog;
    /**
     * Index of the chosen security type row. It is read back from preferences in onSetInitialValue
     * and updated on each selection.
     */
    private int mSelectedItem;
    private SharedPreferences mSharedPreferences;

    public SecurityTypeButtonPreference(Context context) {
        super(context);
    }

    public SecurityTypeButtonPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SecurityTypeButtonPreference(Context context, AttributeSet attrs, int defStyleAttr) {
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
        View mainView = null;

        // The stored value is a string index, so it is parsed and passed to the radio adapter as
        // the current value.
        int selectedValue = Integer.parseInt(getSharedPreferences().getString("preference_security_type", "0"));

        // Set the theme
        final Theme theme;
        int activeTheme = Utils.getActiveTheme(mContext);
        // Every theme other than THEME_DARK takes the light dialog theme and the light PIN layout.
        switch (activeTheme) {
            case FotovaGalleryConstants.THEME_DARK:
                theme = Theme.DARK;
                mainView = ((LayoutInflater) mContext.getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_pin_add_dark_layout, null);
                break;
            default:
                theme = Theme.LIGHT;
                mainView = ((LayoutInflater) mContext.getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_pin_add_light_layout, null);
                break;
        }

        TextView descriptionText = (TextView) mainView.findViewById(R.id.descriptionText);
        EditText editText = (EditText) mainView.findViewById(R.id.passwordEditText);
        EditText verifyText = (EditText) mainView.findViewById(R.id.verifyPasswordEditText);
        descriptionText.setText("Please enter a PIN to use for unlocking the gallery.");

        // Build and show the dialog
        mainDialog = new MaterialDialog.Builder(getContext())
                .adapter(
                        new ListViewRadioAdapter(
                                mContext,
                                getSharedPreferences(),
                                R.array.security_type_entries,
                                selectedValue,
                                "security_type"),
                        new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(
                                    MaterialDialog dialog,
                                    View itemView,
                                    int which, CharSequence text) {
                                // which is the zero-based row index, so picking the second entry
                                // stores "1".
                                mSelectedItem = which;

                                SharedPreferences.Editor preferencesEditor = mSharedPreferences.edit();
                                preferencesEditor.putString("preference_security_type", String.valueOf(mSelectedItem));
                                // commit() writes synchronously, so the value is stored before the
                                // change listeners below run.
                                preferencesEditor.commit();

                                // The listener receives an Integer, while the preference itself
                                // holds the string form.
                                callChangeListener(mSelectedItem);
                                notifyChanged();
                                // mainDialog is assigned before show(), so it is set by the time a
                                // row can be tapped.
                                mainDialog.dismiss();
                            }
                        })
                .title(R.string.security_type_title)
                .titleColorRes(R.color.colorAccent)
                .negativeText(R.string.cancel)
                .theme(theme)
                .build();
        mainDialog.show();
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // The initial value always comes from the stored string, with "0" as the default.
        // restoreValue and defaultValue are not consulted.
        mSelectedItem = Integer.parseInt(getSharedPreferences().getString("preference_security_type", "0"));
    }
}
