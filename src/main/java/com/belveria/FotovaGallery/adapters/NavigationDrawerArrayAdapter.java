/*
 * Builds drawer rows from two parallel arrays: mItems for the labels and the TypedArray mIcons for
 * the icon resources at the same positions. getView reuses the passed view when there is one and
 * otherwise inflates mLayoutResourceId. It then sets a StateListDrawable icon whose tint marks the
 * activated row. The theme is read once in the constructor, so a theme change needs a new adapter.
 */
package com.belveria.FotovaGallery.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belveria.FotovaGallery.R;
import com.belveria.FotovaGallery.utils.FotovaGalleryConstants;
import com.belveria.FotovaGallery.utils.Utils;

public class NavigationDrawerArrayAdapter extends BaseAdapter {

    private String[] mItems;

    private Context mContext;

    private int mLayoutResourceId;
    private int mTextViewResourceId;

    /**
     * Indexed with the same positions as mItems; an entry that is not a resource gives id 0.
     */
    private TypedArray mIcons;

    private int mActiveTheme;

    public NavigationDrawerArrayAdapter(Context context, int resource, int textViewResourceId, String[] items, TypedArray icons) {
        mContext = context;

        mLayoutResourceId = resource;
        mTextViewResourceId = textViewResourceId;
        mItems = items;
        mIcons = icons;
        mActiveTheme = Utils.getActiveTheme(mContext);
    }

    @Override
    public int getCount() {
        return mItems.length;
    }

    @Override
    public Object getItem(int position) {
        return mItems[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup container) {
        String item = mItems[position];
        // The icon lookups below pass iconId as their default, and it is already this position's
        // id, so they return the same resource.
        int iconId = mIcons.getResourceId(position, 0);
        Resources resources = mContext.getResources();

        Drawable iconOn;
        Drawable iconOff;
        StateListDrawable iconList = new StateListDrawable();

        // ListView sets state_activated on the checked row in choice mode. In the light theme that
        // row's icon is white_grey and the others are medium_grey. In the dark theme every state
        // is white_grey, so the activated icon looks the same as the rest.
        switch (mActiveTheme) {
            case FotovaGalleryConstants.THEME_DARK:
                iconOn = Utils.getTintedDrawable(resources, mIcons.getResourceId(position, iconId), R.color.white_grey);
                iconOff = Utils.getTintedDrawable(resources, mIcons.getResourceId(position, iconId), R.color.white_grey);

                iconList.addState(new int[]{android.R.attr.state_activated}, iconOn);
                iconList.addState(new int[]{android.R.attr.state_pressed}, iconOff);
                iconList.addState(new int[]{}, iconOff);
                break;
            default:
                iconOn = Utils.getTintedDrawable(resources, mIcons.getResourceId(position, iconId), R.color.white_grey);
                iconOff = Utils.getTintedDrawable(resources, mIcons.getResourceId(position, iconId), R.color.medium_grey);

                iconList.addState(new int[]{android.R.attr.state_activated}, iconOn);
                iconList.addState(new int[]{android.R.attr.state_pressed}, iconOff);
                iconList.addState(new int[]{}, iconOff);
                break;
        }

        // A reused view already holds the layout, so only a null view is inflated; passing
        // container with attachToRoot false applies its layout params without adding the row to
        // it.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(mLayoutResourceId, container, false);
        }

        // The icon is found by the fixed id imageView, while the label uses the id given to the
        // constructor.
        ImageView iconImageView = (ImageView) view.findViewById(R.id.imageView);
        TextView textView = (TextView) view.findViewById(mTextViewResourceId);

        iconImageView.setImageDrawable(iconList);
        textView.setText(item);

        return view;
    }
}
