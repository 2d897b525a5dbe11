/*
 * Shows a set of image files full screen, one per page, and runs per-image actions from the action
 * bar: lock, rename, rotate, share, delete and view properties. The launching intent, or the saved
 * state after recreation, supplies the path list, the starting position and a thumbnail URI. The
 * path list is kept twice, as a list and as an array, in the same order, and the pager adapter
 * reads the array. mCurrentId follows the selected page, and every menu action works on that
 * index. Renaming and deleting rebuild the adapter so the pages show the new list.
 */
package com.belveria.FotovaGallery;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.telvotia.androidlifecycle.Factory;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.belveria.FotovaGallery.customviews.PhotoViewPager;
import com.belveria.FotovaGallery.fragments.PhotoViewPagerFragment;
import com.belveria.FotovaGallery.signals.ImageDeletedSignal;
import com.belveria.FotovaGallery.signals.ImageUpdatedSignal;
import com.belveria.FotovaGallery.utils.FotovaGalleryConstants;
import com.belveria.FotovaGallery.utils.ImageInfo;
import com.belveria.FotovaGallery.utils.PasswordHelper;
import com.belveria.FotovaGallery.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;

import org.apache.commons.io.FilenameUtils;

/**
 * Activity behind the full-screen viewer. It listens to its own pager so it always knows which
 * index the menu actions should use. Locking is a state flag, mIsLocked. While it is set, swiping
 * is off, the lock overlay is visible, back is ignored and every menu item except the first is
 * disabled.
 */
public class PhotoViewPagerActivity extends ActionBarActivity implements ViewPager.OnPageChangeListener {

    /**
     * Position the pager is put on when the pages are built: the starting image, and after a
     * delete the neighbour that is shown next.
     */
    private int mId;
    /**
     * Index of the image on screen. It indexes both mImagePaths and mImagesArrayList, and
     * onPageSelected keeps it current.
     */
    private int mCurrentId;
    /**
     * Path of the image last chosen. Rename and delete set it to a plain absolute path, not a URI.
     */
    private String mFileUri;
    /**
     * File URI of a thumbnail; only its parent directory is used, to find this image's thumbnail
     * by file name.
     */
    private String mThumbnailUri;
    /**
     * True while the view is locked; it is saved and restored so the lock survives recreation.
     */
    private boolean mIsLocked;

    /**
     * Image paths in pager order. Deletes and renames edit this list, and it is what gets saved.
     */
    private ArrayList<String> mImagesArrayList;
    /**
     * Array copy of mImagesArrayList that the adapter reads. It must be rebuilt or updated
     * whenever the list changes, or the pages and the list will disagree.
     */
    private String[] mImagePaths;

    private Context mContext;
    /**
     * Current adapter. A new adapter reads this field while it is being built to pick its id base,
     * so the field must still hold the previous adapter at that moment.
     */
    private ScreenSlidePagerAdapter viewPagerAdapter;
    private PhotoViewPager viewPager;

    private SharedPreferences mSharedPreferences;

    /**
     * Dialog theme matched to the active app theme. Each dialog built here passes it to the
     * builder.
     */
    private Theme mTheme;
    /**
     * Theme id from Utils, compared against FotovaGalleryConstants.THEME_DARK to choose the dark
     * or the light layouts.
     */
    private int mActiveTheme;

    /**
     * Menu kept from onCreateOptionsMenu so the lock toggle can enable and disable items later. It
     * is null until the framework has built the menu.
     */
    private Menu mOptionsMenu;



    /**
     * Restores state from the bundle when one exists, otherwise from the intent extras. It then
     * picks the layout from the theme, wires the lock overlay and the pager, and applies the lock
     * state.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;

        // The bundle keys here must match the ones written in onSaveInstanceState exactly,
        // including the "mImagesPaths" and "thumbnailUri" spellings.
        if(savedInstanceState != null) {
            mId = savedInstanceState.getInt("mId");
            mCurrentId = savedInstanceState.getInt("mCurrentId");
            mFileUri = savedInstanceState.getString("mFileUri");
            mImagesArrayList = savedInstanceState.getStringArrayList("mImagesArrayList");
            mImagePaths = savedInstanceState.getStringArray("mImagesPaths");
            mThumbnailUri = savedInstanceState.getString("thumbnailUri");
            mIsLocked = savedInstanceState.getBoolean("mIsLocked");
        }
        else {
            // A fresh launch needs the extras imageId, imageUri, imagesArray and thumbnailUri, and
            // imageId must be a valid index into imagesArray. A new launch always starts unlocked.
            mId = getIntent().getExtras().getInt("imageId");
            mCurrentId = mId;
            mFileUri = getIntent().getExtras().getString("imageUri");
            mImagesArrayList = getIntent().getExtras().getStringArrayList("imagesArray");
            // The array is sized to the list first, so toArray fills it in place and the two share
            // one order.
            mImagePaths = new String[mImagesArrayList.size()];
            mImagePaths = mImagesArrayList.toArray(mImagePaths);
            mThumbnailUri = getIntent().getExtras().getString("thumbnailUri");
            mIsLocked = false;
        }

        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);

        // The theme decides both the content layout and the Theme passed to every dialog built
        // later.
        mActiveTheme = Utils.getActiveTheme(mContext);

        int layoutId;

        // 1 is the dark theme, anything else falls back to the light one
        switch (mActiveTheme) {
            case FotovaGalleryConstants.THEME_DARK:
                mTheme = Theme.DARK;
                layoutId = R.layout.fragment_photo_viewpager_dark_layout;
                break;

            default:
                mTheme = Theme.LIGHT;
                layoutId = R.layout.fragment_photo_viewpager_light_layout;
        }

        setContentView(layoutId);

        // Fix up the action bar
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("Fotova Gallery");
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Requests a banner for the adView placed in the layout.
        AdView adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        // Tapping the overlay while it is visible runs the same toggle as the lock menu item. When
        // the view is locked, that shows the PIN dialog.
        ImageView lockView = (ImageView) findViewById(R.id.lock_view);
        lockView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PhotoViewPagerActivity.this.checkLockView();
            }
        });

        // The adapter is built while viewPagerAdapter is still null, so its item ids start at mId.
        viewPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        viewPager = (PhotoViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(viewPagerAdapter);
        // Keeps up to two pages on each side of the current one alive, so nearby images don't
        // reload while swiping.
        viewPager.setOffscreenPageLimit(2);
        // The jump has no animation and must come after setAdapter. The listener is attached only
        // afterwards, so this first jump doesn't reach onPageSelected, and mCurrentId keeps the
        // value set above.
        viewPager.setCurrentItem(mId, false);
        viewPager.setOnPageChangeListener(this);
        viewPager.setPageMargin(Utils.dp2px(mContext, 20));

        // Applies a lock restored from saved state. Without this, a recreated locked activity
        // could be swiped even though mIsLocked is true.
        if(mIsLocked) {
            viewPager.setPagingEnabled(false);
            findViewById(R.id.lock_view).setVisibility(View.VISIBLE);
        }
        else {
            viewPager.setPagingEnabled(true);
            findViewById(R.id.lock_view).setVisibility(View.GONE);
        }


    }

    /**
     * While locked, back does nothing. Otherwise the activity finishes. The home button comes here
     * too, so it is blocked by the lock in the same way.
     */
    @Override
    public void onBackPressed() {

        if(!mIsLocked) {
            finish();
        }

    }

    /**
     * Assumes the first item of photo_menu is the lock toggle, because the items are addressed by
     * position, not by id.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        mOptionsMenu = menu;
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.photo_menu, menu);
        // If the stored PIN hash is missing or empty, the lock item is disabled, so locking can't
        // start until a PIN is set.
        MenuItem lockItem = menu.getItem(0);

        String hash = mSharedPreferences.getString("hash", null);
        if(hash == null || hash.equals("")) {
            lockItem.setEnabled(false);
            lockItem.setTitle(R.string.pin_not_set);
        }

        // Rebuilding the menu while locked, after recreation for example, repeats what
        // checkLockView does on lock. Item 0 becomes the unlock entry and all other items are
        // disabled.
        if(mIsLocked) {
            for(int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                if(i == 0) {
                    item.setTitle(R.string.unlock_view);
                }
                else {
                    item.setEnabled(false);
                }
            }
        }

        return true;
    }

    /**
     * Toggles the lock. Locking happens at once; unlocking needs the PIN entered in a dialog. It
     * reads mOptionsMenu, so it depends on onCreateOptionsMenu having run first.
     */
    private void checkLockView() {

        final ImageView lockView = (ImageView) findViewById(R.id.lock_view);
        // Item 0 is the lock toggle, as in onCreateOptionsMenu; its title swaps between lock and
        // unlock.
        final MenuItem lockItem = mOptionsMenu.getItem(0);

        final String goodHash = mSharedPreferences.getString("hash", null);

        // Locking: disables paging and every menu item from index 1 up. Item 0 stays enabled so
        // the user can unlock.
        if(!mIsLocked) {
            mIsLocked = true;
            viewPager.setPagingEnabled(false);
            for(int i = 1; i < mOptionsMenu.size(); i++) {
                MenuItem menuItem = mOptionsMenu.getItem(i);
                menuItem.setEnabled(false);
            }
            lockView.setVisibility(View.VISIBLE);
            lockItem.setTitle(R.string.unlock_view);
        }
        else {

            View pinView = null;



            // The PIN entry layout is inflated to match the theme, with the same dark-or-light
            // choice used for the content view.
            switch (mActiveTheme) {
                case FotovaGalleryConstants.THEME_DARK:
                    pinView = ((LayoutInflater) mContext.getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_pin_dark_layout, null);
                    break;

                default:
                    mTheme = Theme.LIGHT;
                    pinView = ((LayoutInflater) mContext.getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_pin_light_layout, null);


            }

            // The dialog is built only when a hash is stored. With no hash nothing is shown and
            // the view stays locked.
            if(goodHash != null) {

                TextView descriptionTextView = (TextView) pinView.findViewById(R.id.descriptionText);
                final EditText passwordEditText = (EditText) pinView.findViewById(R.id.passwordEditText);

                descriptionTextView.setText(R.string.enter_pin_description);

                // autoDismiss(false) leaves the dialog open after a button press. Each callback
                // must dismiss or hide it itself, which lets a wrong PIN keep the dialog for
                // another try.
                final MaterialDialog pinDialog = new MaterialDialog.Builder(mContext)
                        .title(R.string.unlock_view_dialog_title)
                        .customView(pinView, false)
                        .titleColorRes(R.color.colorAccent)
                        .positiveText(R.string.ok)
                        .negativeText(R.string.cancel)
                        .theme(mTheme)
                        .cancelable(true)
                        .cancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                dialog.dismiss();
                            }
                        })
                        .autoDismiss(false)
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(final MaterialDialog dialog) {

                                String password = passwordEditText.getText().toString();

                                try {
                                    // Only a four-character entry is checked against the stored
                                    // hash. Any other length goes straight to the error branch,
                                    // with no hashing.
                                    if(password.length() == 4 && PasswordHelper.validatePassword(password, goodHash)) {
                                        mIsLocked = false;
                                        viewPager.setPagingEnabled(true);

                                        for(int i = 1; i < mOptionsMenu.size(); i++) {
                                            MenuItem menuItem = mOptionsMenu.getItem(i);
                                            menuItem.setEnabled(true);
                                        }

                                        lockView.setVisibility(View.GONE);
                                        lockItem.setTitle(R.string.lock_view);
                                        dialog.dismiss();
                                    }
                                    else {

                                        // The PIN dialog is hidden, not dismissed, so the error
                                        // dialog can show it again with the same field and
                                        // listeners.
                                        dialog.hide();

                                        new MaterialDialog.Builder(mContext)
                                                .title(R.string.password_error_dialog_title)
                                                .titleColorRes(R.color.red)
                                                .icon(Utils.getTintedDrawable(getResources(), android.R.drawable.ic_dialog_alert, R.color.red))
                                                .content("Your password is incorrect!")
                                                .titleColorRes(R.color.red)
                                                .positiveText(R.string.ok)
                                                .theme(mTheme)
                                                .cancelable(false)
                                                .autoDismiss(false)
                                                .callback(new MaterialDialog.ButtonCallback() {
                                                    @Override
                                                    public void onPositive(MaterialDialog errorDialog) {
                                                        // Close the error and bring back the PIN dialog
                                                        errorDialog.dismiss();
                                                        // Reopens the hidden PIN dialog with an empty field
                                                        // and asks for the soft keyboard again.
                                                        dialog.show();
                                                        passwordEditText.setText("");
                                                        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                                                    }
                                                })
                                                .show();
                                    }
                                } catch(NoSuchAlgorithmException | InvalidKeySpecException e) {
                                    // If hashing fails, the dialog closes and the view stays
                                    // locked.
                                    dialog.dismiss();
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onNegative(MaterialDialog dialog) {
                                dialog.dismiss();
                            }
                        })
                        .build();

                // Asks for the soft keyboard to show with the dialog, so the PIN can be typed at
                // once.
                pinDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                pinDialog.show();

            }
        }
    }

    /**
     * Dispatches action bar items. The per-image actions all read mImagePaths[mCurrentId] or the
     * fragment at mCurrentId, so they act on the page currently selected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // Up follows the back rule: it finishes only when the view is unlocked.
            onBackPressed();
            return true;
        }

        if (id == R.id.action_lock) {
            checkLockView();
            return true;
        }

        else if (id == R.id.action_rename_image) {
            // Rename: shows the current base name for editing; the extension is kept apart and
            // added back on confirm.
            View renameView = null;

            switch (mActiveTheme) {
                case FotovaGalleryConstants.THEME_DARK:
                    mTheme = Theme.DARK;
                    renameView = ((LayoutInflater) mContext.getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_rename_dark_layout, null);
                    break;

                default:
                    mTheme = Theme.LIGHT;
                    renameView = ((LayoutInflater) mContext.getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_rename_light_layout, null);
                    break;
            }

            final EditText filenameEditText;

            TextView descriptionTextView = (TextView) renameView.findViewById(R.id.descriptionText);
            filenameEditText = (EditText) renameView.findViewById(R.id.filenameEditText);

            descriptionTextView.setText(R.string.enter_filename_content);

            // Example: "/pics/IMG_01.jpg" gives the extension "jpg" and the editable name
            // "IMG_01".
            File file = new File(mImagePaths[mCurrentId]);
            final String fileExtension = FilenameUtils.getExtension(file.getName());
            String currentFileNameWithoutExtension = file.getName().replace("." + fileExtension, "");
            filenameEditText.setText(currentFileNameWithoutExtension);


            // Confirming builds the new paths and renames the image file first, then its
            // thumbnail. After that it updates the path stores and rebuilds the pages.
            new MaterialDialog.Builder(mContext)
                    .title(R.string.rename_dialog_title)
                    .titleColorRes(R.color.colorAccent)
                    .customView(renameView, false)
                    .positiveText(R.string.ok)
                    .negativeText(R.string.cancel)
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(final MaterialDialog dialog) {

                            // Paths are read again from mCurrentId at confirm time, not taken from
                            // the values computed when the dialog opened.
                            File currentFile = new File(mImagePaths[mCurrentId]);
                            File currentFileDirectory = currentFile.getParentFile();
                            String currentFilename = currentFile.getName();
                            String currentFileExtension = FilenameUtils.getExtension(currentFilename);

                            // mThumbnailUri is the file: URI of the first image's thumbnail; this
                            // image's thumbnail has its name in the same folder.
                            File currentFileThumbnail = new File(new File(Uri.parse(mThumbnailUri).getPath()).getParentFile(), currentFilename);
                            File currentFileThumbnailDirectory = currentFileThumbnail.getParentFile();

                            String newFilename = filenameEditText.getText().toString();
                            // The new name keeps the old extension, and the thumbnail gets the
                            // same base name in its own directory.
                            final File destinationFile = new File(currentFileDirectory.getAbsolutePath() + "/" + newFilename + "." + currentFileExtension);
                            File destinationFileThumbnail = new File(currentFileThumbnailDirectory.getAbsolutePath() + "/" + newFilename + "." + currentFileExtension);

                            // A name that another file already has is refused, so that file is
                            // not overwritten. The thumbnail is renamed only after the image rename
                            // works, and its own result is not checked. Both the array and the list
                            // get the new path so they stay the same for delete and for saved state.
                            if ((destinationFile.equals(currentFile) || !destinationFile.exists()) && currentFile.renameTo(destinationFile)) {
                                currentFileThumbnail.renameTo(destinationFileThumbnail);
                                // Example: renaming "IMG_01" to "beach" in "/pics" stores
                                // "/pics/beach.jpg" at the same index in both the array and the
                                // list.
                                mFileUri = destinationFile.getAbsolutePath();
                                mImagePaths[mCurrentId] = mFileUri;
                                mImagesArrayList.set(mCurrentId, mFileUri);

                                // Rebuild the pages, as updateAfterDelete does, so that no page
                                // keeps the old path.
                                viewPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
                                viewPager.setAdapter(null);
                                viewPager.setAdapter(viewPagerAdapter);
                                viewPager.setCurrentItem(mCurrentId, false);

                                // Tells the part of the app that supplies this signal which index
                                // changed.
                                ImageUpdatedSignal imageUpdatedSignal = Factory.inject(ImageUpdatedSignal.class);
                                imageUpdatedSignal.onImageUpdated(mCurrentId);

                                new MaterialDialog.Builder(mContext)
                                        .title(R.string.rename_success_dialog_title)
                                        .titleColorRes(R.color.colorAccent)
                                        .content(R.string.rename_success_content)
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

                            } else {
                                new MaterialDialog.Builder(mContext)
                                        .title(R.string.rename_error_dialog_title)
                                        .titleColorRes(R.color.red)
                                        .icon(Utils.getTintedDrawable(getResources(), android.R.drawable.ic_dialog_alert, R.color.red))
                                        .content(R.string.rename_error_content)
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

                            // The rename dialog closes after either outcome, once the success or
                            // error dialog has been shown.
                            dialog.dismiss();
                        }

                        @Override
                        public void onNegative(MaterialDialog dialog) {
                            dialog.dismiss();
                        }
                    })
                    .cancelable(true)
                    .cancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            dialog.dismiss();
                        }
                    })
                    .autoDismiss(false)
                    .theme(mTheme)
                    .show();
        }

        else if(id == R.id.action_rotate_left) {

            // Rotate left only turns the view on screen; the file is not changed. The fragment
            // comes from the adapter at mCurrentId, and if its view doesn't exist yet, the action
            // returns false and nothing changes.
            ScreenSlidePagerAdapter adapter = (ScreenSlidePagerAdapter) viewPager.getAdapter();
            Fragment fragment = adapter.getFragmentByPosition(mCurrentId);
            View fragmentView = fragment.getView();

            if(fragmentView != null) {
                SubsamplingScaleImageView photoView = (SubsamplingScaleImageView) fragmentView.findViewById(R.id.imageView);
                int currentOrientation = photoView.getOrientation();

                // Each press turns 90 degrees counter-clockwise: 0→270→180→90→0. Any value outside
                // the four angles resets to 0.
                switch (currentOrientation) {
                    case SubsamplingScaleImageView.ORIENTATION_0: {
                        currentOrientation = SubsamplingScaleImageView.ORIENTATION_270;
                        break;
                    }
                    case SubsamplingScaleImageView.ORIENTATION_90: {
                        currentOrientation = SubsamplingScaleImageView.ORIENTATION_0;
                        break;
                    }
                    case SubsamplingScaleImageView.ORIENTATION_180: {
                        currentOrientation = SubsamplingScaleImageView.ORIENTATION_90;
                        break;
                    }
                    case SubsamplingScaleImageView.ORIENTATION_270: {
                        currentOrientation = SubsamplingScaleImageView.ORIENTATION_180;
                        break;
                    }
                    default: {
                        currentOrientation = SubsamplingScaleImageView.ORIENTATION_0;
                        break;
                    }
                }

                // Sets the new angle on this page's view. The page shows that angle until its
                // fragment is rebuilt.
                photoView.setOrientation(currentOrientation);

                return true;
            }

            return false;

        }

        else if(id == R.id.action_rotate_right) {

            ScreenSlidePagerAdapter adapter = (ScreenSlidePagerAdapter) viewPager.getAdapter();
            Fragment fragment = adapter.getFragmentByPosition(mCurrentId);
            View fragmentView = fragment.getView();

            if(fragmentView != null) {
                SubsamplingScaleImageView photoView = (SubsamplingScaleImageView) fragmentView.findViewById(R.id.imageView);
                int currentOrientation = photoView.getOrientation();

                // Rotate right is the mirror case, clockwise: 0→90→180→270→0, with any other value
                // reset to 0.
                switch (currentOrientation) {
                    case SubsamplingScaleImageView.ORIENTATION_0: {
                        currentOrientation = SubsamplingScaleImageView.ORIENTATION_90;
                        break;
                    }
                    case SubsamplingScaleImageView.ORIENTATION_90: {
                        currentOrientation = SubsamplingScaleImageView.ORIENTATION_180;
                        break;
                    }
                    case SubsamplingScaleImageView.ORIENTATION_180: {
                        currentOrientation = SubsamplingScaleImageView.ORIENTATION_270;
                        break;
                    }
                    case SubsamplingScaleImageView.ORIENTATION_270: {
                        currentOrientation = SubsamplingScaleImageView.ORIENTATION_0;
                        break;
                    }
                    default: {
                        currentOrientation = SubsamplingScaleImageView.ORIENTATION_0;
                        break;
                    }
                }

                photoView.setOrientation(currentOrientation);

                return true;
            }

            return false;
        }

        else if(id == R.id.action_share) {

            ScreenSlidePagerAdapter adapter = (ScreenSlidePagerAdapter) viewPager.getAdapter();
            Fragment fragment = adapter.getFragmentByPosition(mCurrentId);
            View fragmentView = fragment.getView();

            if(fragmentView != null) {

                // The MIME type comes from the path. It is used as the intent type and as the MIME
                // value of the new MediaStore row.
                String mimeType = Utils.getMimeType(mImagePaths[mCurrentId]);

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType(mimeType);

                // This makes a new MediaStore row holding a title, the MIME type and the
                // image's path, and shares its URI.
                ContentValues content = new ContentValues();
                content.put(MediaStore.Images.ImageColumns.TITLE, "title");
                content.put(MediaStore.Images.ImageColumns.MIME_TYPE, mimeType);

                Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, content);
                // The provider takes no path on insert, so the row gets it after.
                content.clear();
                content.put(MediaStore.Images.ImageColumns.DATA, mImagePaths[mCurrentId]);
                getContentResolver().update(uri, content, null, null);
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);

                // Opens the system chooser so the user picks the receiving app.
                startActivity(Intent.createChooser(shareIntent, getString(R.string.share_dialog_title)));

                return true;
            }

            return false;
        }

        else if(id == R.id.action_delete) {

            // Delete asks for confirmation. Only the positive button touches the file.
            new MaterialDialog.Builder(mContext)
                    .title(R.string.confirm_delete_dialog_title)
                    .titleColorRes(R.color.red)
                    .icon(Utils.getTintedDrawable(getResources(), android.R.drawable.ic_dialog_alert, R.color.red))
                    .positiveText(R.string.yes)
                    .negativeText(R.string.no)
                    .content(R.string.confirm_delete_content)
                    .theme(mTheme)
                    .cancelable(true)
                    .cancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            dialog.dismiss();
                        }
                    })
                    .autoDismiss(false)
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {

                            // The file is removed from disk before anything else. The signal and
                            // the page rebuild run only if File.delete reports success.
                            File file = new File(mImagePaths[mCurrentId]);
                            boolean deleted = file.delete();
                            if(deleted) {

                                ImageDeletedSignal imageDeletedSignal = Factory.inject(ImageDeletedSignal.class);
                                // The signal gets the index from before the delete. The list still
                                // holds that entry until updateAfterDelete removes it.
                                imageDeletedSignal.onImageDeleted(mCurrentId);

                                updateAfterDelete(mCurrentId);
                                dialog.dismiss();

                            }
                            else {
                                // The confirmation closes before the error dialog opens. The lists
                                // and pages are left as they were.
                                dialog.dismiss();
                                new MaterialDialog.Builder(mContext)
                                        .title(R.string.delete_error_dialog_title)
                                        .titleColorRes(R.color.red)
                                        .icon(Utils.getTintedDrawable(getResources(), android.R.drawable.ic_dialog_alert, R.color.red))
                                        .positiveText(R.string.ok)
                                        .content(R.string.delete_error_content)
                                        .callback(new MaterialDialog.ButtonCallback() {
                                            @Override
                                            public void onPositive(MaterialDialog dialog) {
                                                dialog.dismiss();
                                            }
                                        })
                                        .theme(mTheme)
                                        .cancelable(false)
                                        .autoDismiss(false)
                                        .show();
                            }
                        }

                        @Override
                        public void onNegative(MaterialDialog dialog) {
                            dialog.dismiss();
                        }
                    })
                    .show();

            return true;
        }

        else if(id == R.id.action_properties) {

            // Properties: fills a themed layout with name, path and header data read by ImageInfo.
            View propertiesLayout = null;

            switch(mActiveTheme) {
                case FotovaGalleryConstants.THEME_DARK:
                    propertiesLayout = ((LayoutInflater) mContext.getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.image_properties_dark_layout, null);
                    break;

                default:
                    propertiesLayout = ((LayoutInflater) mContext.getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.image_properties_light_layout, null);
                    break;
            }

            TextView nameField = (TextView) propertiesLayout.findViewById(R.id.name_value);
            TextView pathField = (TextView) propertiesLayout.findViewById(R.id.path_value);
            TextView widthField = (TextView) propertiesLayout.findViewById(R.id.width_value);
            TextView heightField = (TextView) propertiesLayout.findViewById(R.id.height_value);
            TextView formatField = (TextView) propertiesLayout.findViewById(R.id.format_value);
            TextView depthField = (TextView) propertiesLayout.findViewById(R.id.depth_value);

            // The defaults stand if the file can't be opened or its header isn't recognised. In
            // that case the dialog shows "Unknown", "0px" and "0 bits".
            File image = new File(mImagePaths[mCurrentId]);
            String filename = image.getName();
            int width = 0;
            int height = 0;
            String format = "Unknown";
            int depth = 0;

            try {
                InputStream inputStream = new FileInputStream(image);
                ImageInfo imageInfo = new ImageInfo();
                imageInfo.setInput(inputStream);
                // ImageInfo.check() must succeed before any getter is read. A format other than
                // PNG, JPEG or GIF still fills in size and depth, but keeps "Unknown".
                if(imageInfo.check()) {
                    if(imageInfo.getFormat() == ImageInfo.FORMAT_PNG) {
                        format = "PNG";
                    }
                    else if(imageInfo.getFormat() == ImageInfo.FORMAT_JPEG) {
                        format = "JPG";
                    }
                    else if(imageInfo.getFormat() == ImageInfo.FORMAT_GIF) {
                        format = "GIF";
                    }
                    width = imageInfo.getWidth();
                    height = imageInfo.getHeight();
                    depth = imageInfo.getBitsPerPixel();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            nameField.setText(filename);
            pathField.setText(image.getAbsolutePath());
            widthField.setText(width + "px");
            heightField.setText(height + "px");
            formatField.setText(format);
            depthField.setText(depth + " bits");

            new MaterialDialog.Builder(mContext)
                    .title(R.string.image_properties_title)
                    .titleColorRes(R.color.colorAccent)
                    .customView(propertiesLayout, true)
                    .cancelable(true)
                    .cancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            dialog.dismiss();
                        }
                    })
                    .theme(mTheme)
                    .autoDismiss(false)
                    .positiveText(R.string.ok)
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            dialog.dismiss();
                        }
                    })
                    .show();

            return true;
        }

        // Ids not handled here go to the superclass.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Drops the deleted entry from the path stores and rebuilds the pages so the pager shows a
     * neighbouring image. The file is already gone when this runs.
     */
    private void updateAfterDelete(int pos) {

        // With a single image there is no neighbour left to show.
        if (mImagePaths.length == 1) {
            finish();
            return;
        }

        // Choose the neighbour to show after the delete: the previous image, or the next one when
        // the first image was removed.
        int newPos = pos == 0 ? 1 : pos - 1;

        // The neighbour's path is read before the removal and looked up again after it. Example:
        // with 5 images, deleting index 3 chooses index 2, which stays 2; deleting index 0 chooses
        // index 1, which becomes 0.
        mFileUri = mImagePaths[newPos];
        // The list is edited, then the array is rebuilt from it, so both keep one order and
        // getCount sees the shorter length.
        mImagesArrayList.remove(pos);
        mImagePaths = new String[mImagesArrayList.size()];
        mImagePaths = mImagesArrayList.toArray(mImagePaths);
        mId = mImagesArrayList.indexOf(mFileUri);
        mCurrentId = mId;
        // The new adapter takes its id base from the old adapter still held in the field. getCount
        // already returns the new length at that point. Example: old base 3, now 4 images, so the
        // new base is 3 + 4 + 1 = 8.
        viewPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        // Clearing the adapter first makes the pager drop its current pages before the new adapter
        // is set.
        viewPager.setAdapter(null);
        viewPager.setAdapter(viewPagerAdapter);
        viewPager.setCurrentItem(mId, false);

        // Moves the id base past the ids just given out. Example: base 8 with 4 images becomes 8 +
        // 4 + 1 = 13, so the following refresh asks for fragments under ids the FragmentManager
        // has not seen.
        viewPagerAdapter.notifyChangeInPosition(1);
        // getItemPosition returns POSITION_NONE, so each refresh makes the pager remove every page
        // and ask the adapter for it again.
        viewPagerAdapter.notifyDataSetChanged();
        viewPagerAdapter.notifyDataSetChanged();

    }

    /**
     * Saves everything onCreate reads back, under the same keys, including the lock flag and both
     * path stores.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("mId", mId);
        outState.putInt("mCurrentId", mCurrentId);
        outState.putString("mFileUri", mFileUri);
        outState.putStringArrayList("mImagesArrayList", mImagesArrayList);
        outState.putStringArray("mImagesPaths", mImagePaths);
        outState.putString("thumbnailUri", mThumbnailUri);
        outState.putBoolean("mIsLocked", mIsLocked);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * mCurrentId is what every menu action reads, so it must follow each page change from a swipe
     * or from setCurrentItem.
     */
    @Override
    public void onPageSelected(int position) {
        mCurrentId = viewPager.getCurrentItem();
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Pager adapter over mImagePaths. It shifts its item ids whenever the pages are replaced, so
     * fragments created for an older set of paths are not reused.
     */
    public class ScreenSlidePagerAdapter extends FragmentPagerAdapter {

        /**
         * Item ids start at the image the activity opened on, or past the ids of the adapter this
         * one replaces, whose fragments the FragmentManager still keeps under those ids.
         * notifyChangeInPosition moves them all together.
         */
        private long baseId = viewPagerAdapter == null ? mId : viewPagerAdapter.baseId + viewPagerAdapter.getCount() + 1;

        /**
         * The id base is set by the field initializer as the object is built, before this
         * constructor body runs.
         */
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Returns the fragment already held for the position, or creates one through getItem,
         * using the pager as the container.
         */
        public Fragment getFragmentByPosition(int pos) {
            return (Fragment) instantiateItem(viewPager, pos);
        }

        /**
         * Called only when no fragment is stored under this position's item id. The fragment keeps
         * the path it was given, so a page shows a new path only after its id changes.
         */
        @Override
        public Fragment getItem(int position) {
            return PhotoViewPagerFragment.newInstance(mImagePaths[position]);
        }

        /**
         * Follows the array, which is replaced after a delete, so the count changes with it.
         */
        @Override
        public int getCount() {
            return mImagePaths.length;
        }

        /**
         * Reports every page as gone on each data change, which makes the pager rebuild all pages
         * on a refresh.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        /**
         * Ids run in a row from baseId. Example: base 13 with 4 images gives the ids 13 to 16.
         */
        @Override
        public long getItemId(int position) {
            return baseId + position;
        }

        /**
         * Moves the base past all current ids plus the offset, so none of the ids used before is
         * given out again.
         */
        public void notifyChangeInPosition(int offset) {
            baseId += getCount() + offset;
        }
    }
}
