/*
 * Turns a text-array resource into single-choice rows, each with a themed radio button, and checks
 * the row whose position equals mSelectedValue. For the list type "security_type", getView greys
 * the titles after the first, and isEnabled reports positions 1 to 3 as disabled. onClick shows a
 * toast naming the Integer tag of the clicked view, replacing any toast still on screen.
 */
package com.belveria.FotovaGallery.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.belveria.FotovaGallery.R;
import com.belveria.FotovaGallery.utils.FotovaGalleryConstants;
import com.belveria.FotovaGallery.utils.Utils;

public class ListViewRadioAdapter extends BaseAdapter implements View.OnClickListener {

    private Toast mToast;

    private final Context mContext;
    private final CharSequence[] mItems;
    private final SharedPreferences mSharedPreferences;
    private final String mListType;
    /**
     * Position shown as checked; constructors without a checked argument leave it at 0, so the
     * first row is checked.
     */
    private int mSelectedValue;

    public ListViewRadioAdapter(Context context, int arrayResourceId, String listType) {
        // Resolves the array resource and delegates; the preferences stay null and no checked
        // position is passed.
        this(context, context.getResources().getTextArray(arrayResourceId), listType);
    }

    private ListViewRadioAdapter(Context context, CharSequence[] items, String listType) {
        mContext = context;
        mItems = items;
        mSharedPreferences = null;
        mListType = listType;
    }

    /**
     * checked is a row position compared with each position in getView; a value outside 0 to
     * length-1 checks no row.
     */
    public ListViewRadioAdapter(Context context, SharedPreferences sharedPreferences, int arrayResourceId, int checked, String listType) {
        mContext = context;
        mItems = context.getResources().getTextArray(arrayResourceId);
        mSharedPreferences = sharedPreferences;
        mSelectedValue = checked;
        mListType = listType;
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
        // Each call inflates a new row, so a radio button is only checked on its own row and no
        // state carries over from convertView.
        final View listLayout = View.inflate(mContext, R.layout.listview_item_radio, null);

        RadioButton listRadioButton = (RadioButton) listLayout.findViewById(R.id.radio);
        int selectorResourceId;
        int listViewTextColorResourceId;
        int listViewTextColorResourceIdDisabled;

        // Active theme
        int theme = Utils.getActiveTheme(mContext);
        Resources resources = mContext.getResources();
        Drawable radioOn;
        Drawable radioOff;
        Drawable radioPressed;
        // States are tried in the order added and the first match wins: a checked row that is also
        // pressed shows radioOn, an unchecked pressed row shows radioPressed, and the empty state
        // set catches every other case as radioOff.
        StateListDrawable radioList = new StateListDrawable();

        // Both branches use the same radio drawables; only the title colour and the row selector
        // depend on the theme.
        switch (theme) {
            case FotovaGalleryConstants.THEME_DARK:
                listViewTextColorResourceId = R.color.dialog_content_dark;
                listViewTextColorResourceIdDisabled = R.color.light_grey;
                selectorResourceId = R.drawable.dialog_listview_item_dark_selector;
                radioOn = Utils.getTintedDrawable(resources, R.drawable.radiobutton_on_dark, R.color.colorAccent);
                radioOff = Utils.getTintedDrawable(resources, R.drawable.radiobutton_off_dark, R.color.light_grey);
                radioPressed = Utils.getTintedDrawable(resources, R.drawable.radiobutton_off_dark, R.color.colorAccent);
                radioList.addState(new int[]{android.R.attr.state_checked}, radioOn);
                radioList.addState(new int[]{android.R.attr.state_pressed}, radioPressed);
                radioList.addState(new int[]{}, radioOff);
                break;
            default:
                listViewTextColorResourceId = R.color.dialog_content_light;
                listViewTextColorResourceIdDisabled = R.color.light_grey;
                selectorResourceId = R.drawable.dialog_listview_item_light_selector;
                radioOn = Utils.getTintedDrawable(resources, R.drawable.radiobutton_on_dark, R.color.colorAccent);
                radioOff = Utils.getTintedDrawable(resources, R.drawable.radiobutton_off_dark, R.color.light_grey);
                radioPressed = Utils.getTintedDrawable(resources, R.drawable.radiobutton_off_dark, R.color.colorAccent);
                radioList.addState(new int[]{android.R.attr.state_checked}, radioOn);
                radioList.addState(new int[]{android.R.attr.state_pressed}, radioPressed);
                radioList.addState(new int[]{}, radioOff);
                break;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            listLayout.setBackgroundResource(selectorResourceId);
        }

        listRadioButton.setButtonDrawable(radioList);
        ((TextView) listLayout.findViewById(R.id.title)).setText(mItems[position]);
        ((TextView) listLayout.findViewById(R.id.title)).setTextColor(mContext.getResources().getColor(listViewTextColorResourceId));

        // The button is only ever checked here, never unchecked, which holds up because every row
        // is freshly inflated.
        if (position == mSelectedValue) {
            listRadioButton.setChecked(true);
        }

        // Example: with four security types, row 0 keeps the normal colour and is made
        // non-clickable, while rows 1 to 3 get light grey titles and, through isEnabled, cannot be
        // selected.
        if (position == 0 && mListType.equals("security_type")) {
            listLayout.setClickable(false);
        } else if (mListType.equals("security_type")) {
            ((TextView) listLayout.findViewById(R.id.title)).setTextColor(mContext.getResources().getColor(listViewTextColorResourceIdDisabled));
        }

        return listLayout;
    }

    @Override
    public boolean isEnabled(int position)
    {
        // Positions 1, 2 and 3 are disabled only for "security_type"; position 0 and positions
        // from 4 up stay enabled, and other list types enable all rows. mListType must be
        // non-null, since equals is called on it here and in getView.
        if (mListType.equals("security_type")) {
            switch (position) {
                case 1:
                case 2:
                case 3:
                    return false;
            }
        }

        return true;
    }

    @Override
    public void onClick(View v) {
        // A view with no tag gives null here, which the toast shows as "Clicked button null".
        Integer index = (Integer) v.getTag();

        // Cancelling the previous toast stops rapid clicks from queuing one toast per click.
        if (mToast != null) {
            mToast.cancel();
        }

        mToast = Toast.makeText(mContext, "Clicked button " + index, Toast.LENGTH_SHORT);
        mToast.show();
    }

}
