/*
 * Builds the drawer list from two resource arrays, titles and icons. Every selection, tapped or
 * programmatic, goes through setItem, which checks the row, closes the drawer and reports the
 * position to the host activity. The host must implement the callback interface, because onAttach
 * casts to it. setUp needs the list made in onCreateView, and it selects the gallery entry at
 * once, so the host hears of a selection as soon as the drawer is wired. Opening and closing the
 * drawer both invalidate the options menu so the host can rebuild its action bar items.
 */
package com.belveria.FotovaGallery.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.belveria.FotovaGallery.R;
import com.belveria.FotovaGallery.adapters.NavigationDrawerArrayAdapter;
import com.belveria.FotovaGallery.utils.FotovaGalleryConstants;

/**
 * The navigation drawer: one entry for each MENU_ value of FotovaGalleryConstants, with an icon
 * each. A tap selects the entry, closes the drawer and calls back the activity.
 */
public class NavigationDrawerFragment extends Fragment {

    /**
     * Implemented by the activity that holds the drawer.
     */
    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position);
    }

    private NavigationDrawerCallbacks mCallbacks;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerListView;
    private View mFragmentContainerView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException when the host activity does not implement
        // NavigationDrawerCallbacks, so a wrong host fails at attach time rather than on the first
        // tap.
        mCallbacks = (NavigationDrawerCallbacks) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        mDrawerListView = (ListView) view.findViewById(R.id.drawer_listview);
        mDrawerListView.setAdapter(new NavigationDrawerArrayAdapter(getActivity(),
                R.layout.navigation_drawer_item, R.id.title,
                getResources().getStringArray(R.array.navigation_drawer_items),
                getResources().obtainTypedArray(R.array.navigation_drawer_icons)));
        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setItem(position);
            }
        });
        return view;
    }

    /**
     * Wires the drawer to the action bar's home button and shows the first entry.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        // Kept so that isDrawerOpen and closeDrawer can name the drawer view inside the layout.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        ActionBar actionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        mDrawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                // Redraws the action bar menu so its items can follow the drawer's new state;
                // closing does the same.
                getActivity().supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                getActivity().supportInvalidateOptionsMenu();
            }
        });

        // This runs the host callback, so setUp must come after onCreateView has assigned
        // mDrawerListView.
        setItem(FotovaGalleryConstants.MENU_FOTOVA_GALLERY);
    }

    public boolean isDrawerOpen() {
        // False before setUp, while no layout has been given.
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    /**
     * Selects the entry at position as a tap would.
     */
    public void setItem(int position) {
        mDrawerListView.setItemChecked(position, true);
        // The layout is null before setUp; a selection still checks the row and calls back, and
        // only the close is skipped.
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
        mCallbacks.onNavigationDrawerItemSelected(position);
    }
}
