package com.belveria.FotovaGallery;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.belveria.FotovaGallery.customprefs.FolderDialogPreference;
import com.belveria.FotovaGallery.fragments.FotovaGalleryFragment;
import com.belveria.FotovaGallery.fragments.NavigationDrawerFragment;
import com.belveria.FotovaGallery.fragments.SettingsFragment;
import com.belveria.FotovaGallery.utils.FotovaGalleryConstants;
import com.belveria.FotovaGallery.utils.Utils;

import java.io.File;
import java.util.ArrayList;

// ===========================================================================
// MainActivity class
// ===========================================================================
public class MainActivity extends ActionBarActivity
        implements NavigationDrawerFragment.NavigationDrawerCallbacks, FolderDialogPreference.FolderSelectCallback {

    // ===========================================================================
    // private properties
    // ===========================================================================
    private Context mContext;
    private MainActivity mActivity;
    private NavigationDrawerFragment mNavigationDrawerFragment;

    private FotovaGalleryFragment mFotovaGalleryFragment;
    private SettingsFragment mSettingsFragment;

    private Fragment mCurrentFragment;

    private CharSequence mTitle;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerListView;

    private boolean mRefreshFotovaGallery;
    private Bundle mFotovaGalleryState;

    private MenuItem menuItem;
    private int mActiveTheme;
    private Theme mTheme;
    private int mTextColor;
    private boolean settingsActive;
    private boolean mAboutDialogIsActive;

    // ===========================================================================
    // Overridden methods
    // ===========================================================================

	// ===========================================================================
    // Overridden method for onCreate
    // ===========================================================================
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // main activity reference
        mActivity = this;
        mContext = getApplicationContext();

        // check for security lock status
        // if security lock is enabled, show pin dialog
        // instead of showing the gallery immediately
        SharedPreferences securityPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean isLocked =
                securityPrefs.getBoolean("preference_enable_security", false);

        // get the current theme
        mActiveTheme = Utils.getActiveTheme(mContext);

		// set the theme
        View pinDialogLayout;
        switch (Utils.getActiveTheme(getApplicationContext())) {

            case FotovaGalleryConstants.THEME_DARK:

                // set active theme
                mTheme = Theme.DARK;

                // layout to inflate
                pinDialogLayout = getLayoutInflater().inflate(R.layout.dialog_pin_dark_layout, null);

                // set dialog content color
                mTextColor = getResources().getColor(R.color.dialog_content_dark);

                break;

            default:

                // set active theme
                mTheme = Theme.LIGHT;

                // layout to inflate
                pinDialogLayout = getLayoutInflater().inflate(R.layout.dialog_pin_light_layout, null);

                // set dialog content color
                mTextColor = getResources().getColor(R.color.dialog_content_light);
                break;

        }

        if(isLocked){

            MaterialDialog pinDialog = new MaterialDialog.Builder(this).title(R.string.unlock_application_dialog_title)
                    .titleColorRes(R.color.colorAccent)
                    .positiveText(R.string.unlock)
                    .negativeText(R.string.cancel)
                    .customView(pinDialogLayout, true)
                    .theme( mTheme )
                    .cancelable(false)
                    .autoDismiss(false)
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {

                            // close this dialog
                            dialog.dismiss();

                            // show the main activity
                            setContentView(R.layout.activity_main);

                            // Set up the drawer.
                            mNavigationDrawerFragment = (NavigationDrawerFragment)
                                    getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
                            mTitle = getTitle();
                            mDrawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
                            mDrawerListView = (ListView)findViewById(R.id.drawer_listview);

                            // Set up the drawer.
                            mNavigationDrawerFragment.setUp(R.id.navigation_drawer, mDrawerLayout);

                            // the menu was built without the drawer: rebuild it
                            supportInvalidateOptionsMenu();

                        }

                        @Override
                        public void onNegative(MaterialDialog dialog) {

                            // close this dialog
                            dialog.dismiss();

                            // exit the application
                            mActivity.finish();

                        }
                    }).build();

            // show the dialog
            pinDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            pinDialog.show();

        }
        else{

            // -------------------------------------------------
            // application is not locked, show gallery
            // -------------------------------------------------

            setContentView(R.layout.activity_main);

            // Set up the drawer.
            mNavigationDrawerFragment = (NavigationDrawerFragment)
                    getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
            mTitle = getTitle();
            mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            mDrawerListView = (ListView)findViewById(R.id.drawer_listview);

            // Set up the drawer.
            mNavigationDrawerFragment.setUp(R.id.navigation_drawer, mDrawerLayout);

        }

        mAboutDialogIsActive = false;

        // restore the about dialog state
        if (savedInstanceState != null) {

            mAboutDialogIsActive = savedInstanceState.getBoolean("mAboutDialogIsActive");

        }

        if (mAboutDialogIsActive) {

            showAboutDialog();

        }

    }

    // ===========================================================================
    // method for onNavigationDrawerItemSelected
    //
    // @param position (the position of the active navigation drawer item)
    // ===========================================================================
    @Override
    @SuppressLint("CommitPrefEdits")
    public void onNavigationDrawerItemSelected(int position) {

        FragmentManager fragmentManager = getSupportFragmentManager();
        String targetTag = "fotova_gallery_fragment";
        Fragment targetFragment = null;

        switch (position) {

            case FotovaGalleryConstants.MENU_FOTOVA_GALLERY:

                // fotova gallery
                if (mFotovaGalleryFragment == null) {

                    // create a new instance
                    mFotovaGalleryFragment = FotovaGalleryFragment.newInstance();

                }

                // set any (old) saved instance state onto the (new) fragment
                if (mFotovaGalleryState != null) {

                    // if the settings were updated, flag instance state before
                    // setting it onto the (new) fragment
                    if (mRefreshFotovaGallery) {

                        mFotovaGalleryState.putBoolean("mNeedsRefresh", mRefreshFotovaGallery);
                        mRefreshFotovaGallery = false;

                    }

                    if (!mFotovaGalleryFragment.isAdded()) {

                        mFotovaGalleryFragment.setArguments(mFotovaGalleryState);

                    }

                }

                // set the active (current) fragment
                targetFragment = mFotovaGalleryFragment;
                targetTag = "fotova_gallery_fragment";
                break;

            case FotovaGalleryConstants.MENU_SETTINGS:

                // settings
                if (mSettingsFragment == null) {

                    // create a new instance
                    mSettingsFragment = SettingsFragment.newInstance();

                }

                // set the active (current) fragment
                targetFragment = mSettingsFragment;
                targetTag = "settings_fragment";
                break;

            case FotovaGalleryConstants.MENU_ABOUT:

                // about
                showAboutDialog();
                return;

            case FotovaGalleryConstants.MENU_DONATE:

                // donate
                showDonate();
                return;

            case FotovaGalleryConstants.MENU_UPGRADE:

                // upgrade
                showUpgrade();
                return;

            case FotovaGalleryConstants.MENU_WEBSITE:

                // website
                showWebsite();
                return;

            case FotovaGalleryConstants.MENU_PLAYSTORE:

                // google playstore
                showPlaystore();
                return;

            case FotovaGalleryConstants.MENU_EXIT:
                // exit application

                // destroy the main activity
                mActivity.finish();

                // clear the initial load flag
                SharedPreferences settings = getSharedPreferences("MediaScanner", 0);

                if (settings.getBoolean("initial_load", false)) {

                    SharedPreferences.Editor editor = settings.edit();
                    editor.remove("initial_load");
                    editor.commit();

                }

                System.exit(0);
                return;

            default:
                break;

        }

        // set the fragment transaction
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left);

        // replace the fragment in use
        fragmentTransaction.replace(R.id.container, targetFragment, targetTag);

        // commit the transaction
        fragmentTransaction.commit();

        // set the current fragment on the global level
        mCurrentFragment = targetFragment;

    }


    // ===========================================================================
    // method to show google playstore not installed dialog
    // ===========================================================================
    private void showDialogGooglePlayNotInstalled() {

        new MaterialDialog.Builder(mActivity)
                .title(R.string.playstore_not_installed_title)
                .titleColorRes(R.color.red)
                .icon(Utils.getTintedDrawable(getResources(), android.R.drawable.ic_dialog_alert, R.color.red))
                .content(R.string.playstore_not_installed_content)
                .contentColor(mTextColor)
                .positiveText(R.string.ok)
                .callback(new MaterialDialog.ButtonCallback() {

                    @Override
                    public void onPositive(MaterialDialog dialog) {

                        dialog.dismiss();

                    }
                })
                .cancelable(false)
                .autoDismiss(false)
                .theme(mTheme)
                .show();

    }

    // ===========================================================================
    // method to show donation page
    // ===========================================================================
    private void showDonate() {

        // Implicit intent to the paypal donation page
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://www.paypal.com/cgi-bin/webscr?cmd=_donations" +
                        "&business=donate%40mail%2eexample&lc=US&item_name=" +
                        "Example%20Studio&item_number=FotovaGallery&no_note=0" +
                        "&currency_code=USD&bn=PP%2dDonationsBF%3abtn_donate_LG" +
                        "%2egif%3aNonHostedGuest"));

        startActivity(intent);

    }

    // ===========================================================================
    // method to show (download) the pro version
    // ===========================================================================
    private void showUpgrade() {

        // Implicit intent to google playstore market URL
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=com.example.viewerplus"));

        // check to see if a package is able to handle this intent (Google Playstore installed)
        if (intent.resolveActivity(getPackageManager()) != null){

            startActivity(intent);

        } else {

            // Google Play Store not installed (on this device)
            showDialogGooglePlayNotInstalled();

        }

    }

    // ===========================================================================
    // method to show the developer website
    // ===========================================================================
    private void showWebsite() {

        // Implicit intent to the website URL
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.studio.example"));
        startActivity(intent);

    }

    // ===========================================================================
    // method to show the publisher page (Google Playstore)
    // ===========================================================================
    private void showPlaystore() {

        // Implicit intent to google playstore URL
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Example+Studio"));

        // check to see if a package is able to handle this intent (Google Playstore installed)
        if (intent.resolveActivity(getPackageManager()) != null){

            startActivity(intent);

        } else {

            // Google Play Store not installed (on this device)
            showDialogGooglePlayNotInstalled();

        }

    }

    // ===========================================================================
    // method for onKeyDown
    //
    // @param keyCode (int)
    // @param event (KeyEvent)
    // @return true / false
    // ===========================================================================
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // the menu key toggles the navigation drawer
        if (keyCode == KeyEvent.KEYCODE_MENU){

            if(!mDrawerLayout.isDrawerVisible(Gravity.START | Gravity.LEFT)) {

                // show the drawer if not yet visible
                mDrawerLayout.openDrawer(Gravity.START | Gravity.LEFT);

            } else {

                // close the drawer if visible
                mDrawerLayout.closeDrawer(Gravity.START | Gravity.LEFT);

            }

            // handled
            return true;

        }

        return super.onKeyDown(keyCode, event);

    }

    // ===========================================================================
    // method to handle a configuration change
    // ===========================================================================
    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        // check for portrait and landscape orientation
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ||
                newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {

            Fragment fragment = getSupportFragmentManager().findFragmentByTag("fotova_gallery_fragment");
            if (fragment != null && fragment instanceof FotovaGalleryFragment) {

                ((FotovaGalleryFragment) fragment).initCards();

            }

        }

    }

    // ===========================================================================
    // method for showAboutDialog
    // ===========================================================================
    public void showAboutDialog() {

        // show the about activity
        Intent intent = new Intent(this, AboutActivity.class);
        startActivity(intent);

    }

    // ===========================================================================
    // method for onSectionAttached
    // Changes the title of the action bar
    // per active fragment
    //
    // @param number (the active navigation drawer item)
    // ===========================================================================
    public void onSectionAttached(int number) {

        switch (number) {

            case FotovaGalleryConstants.MENU_FOTOVA_GALLERY:

                mTitle = getString(R.string.title_fotova_gallery);
                break;

            case FotovaGalleryConstants.MENU_SETTINGS:

                mTitle = getString(R.string.title_settings);
                break;

        }

    }

    // ===========================================================================
    // method for restoreActionBar
    // ===========================================================================
    public void restoreActionBar() {

        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(mTitle);

    }

    // ===========================================================================
    // method for onCreateOptionsMenu
    // @param menu (xml resource menu)
    // @return true (boolean)
    // ===========================================================================
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        if (mNavigationDrawerFragment == null || mNavigationDrawerFragment.isDrawerOpen()) {

            // no drawer yet or the navigation drawer is visible
            return super.onCreateOptionsMenu(menu);

        } else {

            if (mCurrentFragment instanceof FotovaGalleryFragment) {

                // show actionbar menu items when fotova gallery is active
                getMenuInflater().inflate(R.menu.main, menu);
                restoreActionBar();

                return true;

            } else {

                // the title still follows the active section
                restoreActionBar();
                return super.onCreateOptionsMenu(menu);

            }

        }

    }

    // ===========================================================================
    // method for onOptionsItemSelected
    // @param item (resource id)
    // @return true (boolean)
    // ===========================================================================
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // load the gallery
        if (id == R.id.action_load) {

            // assign the menu item
            menuItem = item;

            // expand the action view item
            menuItem.setActionView(R.layout.navigation_progressbar);
            menuItem.expandActionView();

            // run async task to refresh the gallery
            new RefreshGallery().execute("test");

            return true;

        } else if (id == android.R.id.home) {

            if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {

                // close the drawer if visible
                mDrawerLayout.closeDrawer(Gravity.LEFT);

            } else {

                // show the drawer if not yet visible
                mDrawerLayout.openDrawer(Gravity.LEFT);

            }

            return true;

        }

        return super.onOptionsItemSelected(item);

    }

    // ===========================================================================
    // (override) for onDestroy
    // ===========================================================================
    @Override
    public void onDestroy () {

        if (isFinishing()) {

            // close variables if needed
            SharedPreferences settings = getSharedPreferences("MediaScanner", 0);

            // check if the initial load boolean is active
            if (settings.getBoolean("initial_load", false)) {

                // remove the initial load flag
                SharedPreferences.Editor editor = settings.edit();
                editor.remove("initial_load");
                editor.commit();

            }

        }


        super.onDestroy();

    }

    // ===========================================================================
    // methods for setting / getting the current state
    // ===========================================================================

    public void setSettingsState(boolean state) {

        settingsActive = state;

    }

    public boolean getSettingsState(){

        return settingsActive;

    }

    public void setFotovaGalleryState(Bundle outState){

        mFotovaGalleryState = outState;

    }

    public Bundle getFotovaGalleryState(){

        if(mFotovaGalleryState != null){

            return mFotovaGalleryState;

        }
        else{

            return null;

        }

    }

    // ===========================================================================
    // (override) onBackPressed
    // ===========================================================================
    @Override
    public void onBackPressed(){

        if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(Gravity.START | Gravity.LEFT)) {

            // When the drawer is open, close it
            mDrawerLayout.closeDrawers();

        } else {

            FragmentManager fragmentManager = getSupportFragmentManager();
            int backStackCount = fragmentManager.getBackStackEntryCount();

            FotovaGalleryFragment fotovaGalleryFragment =
                    (FotovaGalleryFragment) fragmentManager.findFragmentByTag("fotova_gallery_fragment");
			SettingsFragment settingsFragment =
                    (SettingsFragment) fragmentManager.findFragmentByTag("settings_fragment");

            int fotovaGalleryBackStackCount = 0;
            if(fotovaGalleryFragment != null && fotovaGalleryFragment.isVisible()){
                ArrayList<String> fotovaGalleryBackStackDirectories = fotovaGalleryFragment.getBackStackDirectories();
                fotovaGalleryBackStackCount = fotovaGalleryBackStackDirectories.size();
            }

            if(((settingsFragment != null && !settingsFragment.isVisible()) || settingsFragment == null) &&
                    fotovaGalleryFragment != null && fotovaGalleryFragment.isVisible() && fotovaGalleryBackStackCount > 0){

                // navigate to previous directory
                fotovaGalleryFragment.popBackStackDirectories();

            }
			else if(settingsFragment != null && settingsFragment.isVisible()){

                // re-populate the gallery
                // flag the refresh
                mRefreshFotovaGallery = true;

                // navigate to image gallery
                mNavigationDrawerFragment.setItem(FotovaGalleryConstants.MENU_FOTOVA_GALLERY);

                // attach the gallery now, so that the menu below gets its title
                fragmentManager.executePendingTransactions();

                // invalidate the options menu (hide settings)
                supportInvalidateOptionsMenu();

            }
            else if(backStackCount > 1 && fragmentManager.popBackStackImmediate()){

                // get the new fragment
                String lastFragmentTag = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName();

                // item to show as active in the navigation drawer
                int position = FotovaGalleryConstants.MENU_FOTOVA_GALLERY;

                if(lastFragmentTag.equals("fotova_gallery_fragment")){

                    position = FotovaGalleryConstants.MENU_FOTOVA_GALLERY;

                }
                else if(lastFragmentTag.equals("settings_fragment")){

                    position = FotovaGalleryConstants.MENU_SETTINGS;

                }

                // show the correct highlighted navigation item
                mDrawerListView.setItemChecked(position, true);

            }
            else {

                // back-button is pressed, finish activity (exit app)
                ActivityCompat.finishAfterTransition(this);

            }

        }

    }

    // ===========================================================================
    // method onSaveInstanceState
    // @param (Bundle)
    // ===========================================================================
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        outState.putBoolean("mAboutDialogIsActive", mAboutDialogIsActive);

    }

    // ===========================================================================
    // method LogBackStack
    // ===========================================================================
    public void LogBackStack(){

        FragmentManager fragmentManager = getSupportFragmentManager();

        for (int i = fragmentManager.getBackStackEntryCount() - 1; i >= 0; i--) {

            fragmentManager.getBackStackEntryAt(i).getName();

        }

    }

    // ===========================================================================
    // method onAttachFragment
    // @param fragment, the fragment involved
    // ===========================================================================
    @Override
    public void onAttachFragment(Fragment fragment) {

        super.onAttachFragment(fragment);

        // set the current fragment
        mCurrentFragment = fragment;


    }

    // ===========================================================================
    // method onFolderSelection
    // @param file
    // ===========================================================================
    @Override
    public void onFolderSelection(File file) {

        // find the settings fragment
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("settings_fragment");
        if (fragment != null && fragment instanceof SettingsFragment) {

            // update the path in the settings fragment
            ((SettingsFragment)fragment).folderSelectorCallback(file.getAbsolutePath());

        }

    }


    // ===========================================================================
    // AsyncTask class RefreshGallery
    // ===========================================================================
    private class RefreshGallery extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {

            runOnUiThread(new Runnable() {
                public void run() {

                    FotovaGalleryFragment fragment =
                            (FotovaGalleryFragment) getSupportFragmentManager().findFragmentByTag("fotova_gallery_fragment");

                    if (fragment != null && fragment.isVisible()) {

                        // refresh the cards in the fotova gallery fragment
                        fragment.refreshRecyclerView();

                    }

                }
            });

            return null;

        }

        // async task is finished
        @Override
        protected void onPostExecute(String integer) {

            // collapse the ActionView
            menuItem.collapseActionView();
            menuItem.setActionView(null);

        }

    } // end class RefreshGallery

} // end class MainActivity
