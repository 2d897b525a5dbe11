/*
 * Restyles each preference category title on bind. It adds vertical padding and picks a text color
 * and divider background for the active theme.
 */
package com.belveria.FotovaGallery.customprefs;

import android.content.Context;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.belveria.FotovaGallery.R;
import com.belveria.FotovaGallery.utils.FotovaGalleryConstants;
import com.belveria.FotovaGallery.utils.Utils;

/**
 * A custom category view inside a preference
 */
public class BasePreferenceCategory extends PreferenceCategory {
    private final Context mContext;

    public BasePreferenceCategory(Context context) {
        super(context);

        this.mContext = context;
    }

    public BasePreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.mContext = context;
    }

    public BasePreferenceCategory(Context context, AttributeSet attrs,
                                  int defStyle) {
        super(context, attrs, defStyle);

        this.mContext = context;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        TextView titleView = ((TextView) view.findViewById(android.R.id.title));

        // Only top and bottom padding are set, each from 15 passed through Utils.dp2px; left and
        // right are set to 0.
        titleView.setPadding(0, Utils.dp2px(mContext, 15), 0, Utils.dp2px(mContext, 15));

        int activeTheme = Utils.getActiveTheme(mContext);
        // Any theme value other than THEME_DARK gets the light text color and the light divider
        // background.
        switch(activeTheme) {
            case FotovaGalleryConstants.THEME_DARK:
                titleView.setTextColor(mContext.getResources().getColor(R.color.dialog_content_dark));
                titleView.setBackgroundResource(R.drawable.preference_category_dark_divider);
                break;
            default:
                titleView.setTextColor(mContext.getResources().getColor(R.color.dialog_content_light));
                titleView.setBackgroundResource(R.drawable.preference_category_light_divider);
                break;
        }
    }
}
