/*
 * Turns a fixed String array into list rows, inflating a new row on each getView call and setting
 * its text colour, and before Lollipop its background selector, from the active theme. The
 * three-argument constructor adds one shared icon to every row. The two-argument one leaves the
 * resource id at 0, which hasIcon treats as no icon.
 */
package com.belveria.FotovaGallery.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belveria.FotovaGallery.R;
import com.belveria.FotovaGallery.utils.FotovaGalleryConstants;
import com.belveria.FotovaGallery.utils.Utils;

public class ListViewAdapter extends BaseAdapter {

    private final Context mContext;
    private final String[] mItems;
    /**
     * Drawable resource shown on every row; 0 means none.
     */
    private final int mDrawableResourceId;

    public ListViewAdapter(Context context, String[] items) {
        mContext = context;
        mItems = items;
        mDrawableResourceId = 0;

    }

    public ListViewAdapter(Context context, String[] items, int icon) {
        mContext = context;
        mItems = items;
        mDrawableResourceId = icon;
    }

    @Override
    public int getCount() {
        return mItems.length;
    }

    @Override
    public CharSequence getItem(int position) {
        return mItems[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A new row is inflated and the theme read again on each call, so rows built after a theme
        // change pick up the new colours.
        final View listLayout;

        if (hasIcon()) {
            listLayout = View.inflate(mContext, R.layout.listview_item_icon, null);
        } else {
            listLayout = View.inflate(mContext, R.layout.listview_item, null);
        }

        int selectorResourceId;
        int listViewTextColorResourceId;

        // Active theme
        int theme = Utils.getActiveTheme(mContext);

        switch (theme) {
            case FotovaGalleryConstants.THEME_DARK:
                listViewTextColorResourceId = R.color.dialog_content_dark;
                selectorResourceId = R.drawable.dialog_listview_item_dark_selector;
                break;
            default:
                listViewTextColorResourceId = R.color.dialog_content_light;
                selectorResourceId = R.drawable.dialog_listview_item_light_selector;
                break;
        }

        // From Lollipop on, the layout keeps its own background; older versions get the themed
        // selector drawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            listLayout.setBackgroundResource(selectorResourceId);
        }

        ((TextView) listLayout.findViewById(R.id.title)).setText(mItems[position]);
        ((TextView) listLayout.findViewById(R.id.title)).setTextColor(mContext.getResources().getColor(listViewTextColorResourceId));


        if (hasIcon()) {
            ((ImageView) listLayout.findViewById(R.id.iconImageView)).setImageDrawable(getDrawable());
        }

        return listLayout;
    }

    public boolean hasIcon() {
        // Any positive id counts as an icon, while 0 or a negative value shows none.
        return mDrawableResourceId > 0;
    }

    public Drawable getDrawable() {
        final Resources resources = mContext.getResources();
        // Loads the drawable again for each row that asks for it.
        return resources.getDrawable(mDrawableResourceId);
    }

}
