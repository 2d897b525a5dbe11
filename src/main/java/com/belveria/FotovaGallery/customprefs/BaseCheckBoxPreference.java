/*
 * Draws the preference's check box with tinted drawables chosen by state, and sets the box to the
 * stored checked value each time the row is bound.
 */
package com.belveria.FotovaGallery.customprefs;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Checkable;

import com.belveria.FotovaGallery.R;
import com.belveria.FotovaGallery.utils.Utils;

/**
 * A custom check box preference layout
 */
public class BaseCheckBoxPreference extends CheckBoxPreference {
    private final Context mContext;
    private boolean securityConfirmed = false;
    private View checkboxView;

    public BaseCheckBoxPreference (Context context, AttributeSet attrs) {
        super(context, attrs);

        this.mContext = context;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        Resources res = mContext.getResources();
        Drawable checkBoxOn = Utils.getTintedDrawable(res, R.drawable.checkbox_on_dark, R.color.colorAccent);
        Drawable checkBoxOff = Utils.getTintedDrawable(res, R.drawable.checkbox_off_dark, R.color.light_grey);
        Drawable checkBoxActive = Utils.getTintedDrawable(res, R.drawable.checkbox_off_dark, R.color.colorAccent);

        // A StateListDrawable uses the first entry whose states match, so checked wins over
        // pressed. The empty state array matches every state, so it must come last as the
        // fallback.
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[] { android.R.attr.state_checked }, checkBoxOn);
        states.addState(new int[] { android.R.attr.state_pressed }, checkBoxActive);
        states.addState(new int[0], checkBoxOff);

        checkboxView = view.findViewById(android.R.id.checkbox);
        ((CheckBox) checkboxView).setButtonDrawable(states);

        // The button drawable is replaced on every bind, so the checked state is set again from
        // isChecked() to show the stored value.
        if (checkboxView != null && checkboxView instanceof Checkable) ((Checkable) checkboxView).setChecked(isChecked());
    }
}
