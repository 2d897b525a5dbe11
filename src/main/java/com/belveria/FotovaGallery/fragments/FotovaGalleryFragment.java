/*
 * Shows one folder as a grid of cards: subfolders that directly hold images come first, then image
 * files, newest first. A long press opens a menu to rename, edit, delete, share or inspect an
 * entry. initCards rebuilds the lists mImages, mImagePaths and mDirectories and the card list from
 * mCurrentDirectoryPath, and most changes end by calling it or swapping the adapter. Opening a
 * folder pushes the current path onto mGalleryBackStack, and popBackStackDirectories walks back. A
 * MediaFileScanner run behind a progress dialog reports each file through imageLoaded and
 * updateProgress, then triggers a rebuild.
 */
package com.belveria.FotovaGallery.fragments;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.telvotia.androidlifecycle.Factory;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.belveria.FotovaGallery.MainActivity;
import com.belveria.FotovaGallery.PhotoViewPagerActivity;
import com.belveria.FotovaGallery.R;
import com.belveria.FotovaGallery.adapters.ListViewAdapter;
import com.belveria.FotovaGallery.cards.PicassoImageCard;
import com.belveria.FotovaGallery.interfaces.ICallback;
import com.belveria.FotovaGallery.interfaces.IImageDeletedSignal;
import com.belveria.FotovaGallery.interfaces.IImageUpdatedSignal;
import com.belveria.FotovaGallery.interfaces.ImageLoadedListener;
import com.belveria.FotovaGallery.signals.ImageDeletedSignal;
import com.belveria.FotovaGallery.signals.ImageUpdatedSignal;
import com.belveria.FotovaGallery.utils.FotovaGalleryConstants;
import com.belveria.FotovaGallery.utils.ImageInfo;
import com.belveria.FotovaGallery.utils.MediaFileScanner;
import com.belveria.FotovaGallery.utils.Utils;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.recyclerview.internal.CardArrayRecyclerViewAdapter;
import it.gmariotti.cardslib.library.recyclerview.view.CardRecyclerView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import org.apache.commons.io.FilenameUtils;

/**
 * The fragment is its own listener for everything it drives. Cards call onClick and onLongClick,
 * the two injected signals call onImageDeleted and onImageUpdated, and the media scanner calls
 * imageLoaded and updateProgress.
 */
public class FotovaGalleryFragment extends BaseFragment
        implements  Card.OnCardClickListener, Card.OnLongCardClickListener,
        IImageDeletedSignal, IImageUpdatedSignal, ImageLoadedListener {

    /**
     * Section index handed to MainActivity.onSectionAttached in onAttach.
     */
    private static int FRAGMENT_POSITION = FotovaGalleryConstants.FRAGMENT_POSITION_FOTOVA_GALLERY;
    private Context mContext;
    /**
     * The constructor and onCreate register this fragment on both signals, so onImageDeleted and
     * onImageUpdated hear what is fired through them.
     */
    public ImageDeletedSignal mDeletedSignal = Factory.inject(ImageDeletedSignal.class);
    public ImageUpdatedSignal mUpdatedSignal = Factory.inject(ImageUpdatedSignal.class);
    private ImageLoadedListener mListener;
    private ICallback mICallback;
    /**
     * Folder cards first, then image cards. An image card sits at its id plus mDirectories.size(),
     * and updateAfterDelete uses that offset to find it.
     */
    private ArrayList<Card> mCards;
    private CardArrayRecyclerViewAdapter mCardArrayRecyclerViewAdapter;
    private CardRecyclerView mRecyclerView;
    private LinearLayout mRecyclerViewContainer;
    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * Self reference, so the scanner can be handed the fragment from inside the dialog's anonymous
     * listener.
     */
    private FotovaGalleryFragment mFotovaGalleryFragment;
    /**
     * Image files of the current folder in display order. A file card's id is its index here and
     * in mImagePaths, which holds the same files' absolute paths.
     */
    private ArrayList<File> mImages;
    private ArrayList<String> mImagePaths;
    /**
     * Subfolders that get folder cards, in the same newest-first order as the files.
     */
    private ArrayList<File> mDirectories;
    /**
     * Paths of the folders the user came from, with the most recent parent last. onClick pushes
     * onto it and popBackStackDirectories pops from it.
     */
    private ArrayList<String> mGalleryBackStack;
    /**
     * Root folder: the preference_path setting, or DCIM/Camera on external storage when that
     * setting is empty.
     */
    private String mDCIMPath;
    /**
     * Thumbnail folder paired with mCurrentDirectoryPath. It starts at the app's external files
     * folder plus /.thumbnails and gains or drops one folder name with each step into or out of a
     * folder.
     */
    private String mThumbnailPath;
    private String mCurrentDirectoryPath;
    /**
     * A color resource id, not a color value, passed to the scan dialog's contentColorRes.
     */
    private int mContentTextColor;
    private Theme mTheme;
    private View rootView;
    /**
     * False until the first grid build after onCreateView. Every later build in initCards or
     * updateRecyclerView fades the container out, rebuilds, and fades it back in.
     */
    private boolean mRunInitialFade = false;
    /**
     * Set by refreshRecyclerView to force a scan. The scan dialog's show listener clears it.
     */
    private boolean mRefreshRecyclerView;
    /**
     * Comes from the fragment arguments. When true, runMediaScanner scans again even after the
     * first load.
     */
    private boolean mNeedsRefresh;
    private MaterialDialog mDialog;
    private MediaFileScanner mMediaFileScanner;
    /**
     * Theme code from Utils.getActiveTheme: 1 picks the dark layouts and dialog theme, and any
     * other value picks light.
     */
    private int mActiveTheme;
    private SharedPreferences mSharedPreferences;
    /**
     * Files the scanner still has to report. imageLoaded counts it down from mTotalFiles to zero.
     */
    private int mFilesLoading;
    /**
     * Total file count the scanner reports through setTotalFiles. It is the denominator in
     * updateProgress.
     */
    private int mTotalFiles;

    /**
     * Registers on both signals as soon as the instance exists, before any view or path is set up.
     */
    public FotovaGalleryFragment(){
        mDeletedSignal.addListener(this);
        mUpdatedSignal.addListener(this);
    }

    /**
     * Returns a new instance of FotovaGalleryFragment.
     */
    public static FotovaGalleryFragment newInstance(){
        return new FotovaGalleryFragment();
    }

    @Override
    public int getTitleResourceId(){
        return R.string.title_fotova_gallery;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDeletedSignal.addListener(this);
        mUpdatedSignal.addListener(this);
        this.setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Cached because the dialog and scanner callbacks run after this method returns and use
        // them.
        mContext = getActivity();
        mFotovaGalleryFragment = this;
        mListener = this;
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        mActiveTheme = Utils.getActiveTheme(mContext);

        // Keeps this instance across configuration changes. onCreateView still runs again for each
        // new view, so everything below is redone each time.
        setRetainInstance(true);

        File sdPath = Environment.getExternalStorageDirectory();
        File externalFilesDir = mContext.getExternalFilesDir(null);

        Bundle arguments = getArguments();

        // Saved navigation is restored only when arguments exist and no refresh is asked for. A
        // refresh request falls through to the defaults and keeps mNeedsRefresh true so the
        // scanner runs. The keys are the ones onStop hands to MainActivity.
        if (arguments != null && arguments.getBoolean("mNeedsRefresh", false) == false) {
            mGalleryBackStack = arguments.getStringArrayList("mGalleryBackStack");
            mDCIMPath = arguments.getString("mDCIMPath");
            mCurrentDirectoryPath = arguments.getString("mCurrentDirectoryPath");
            mThumbnailPath = arguments.getString("mThumbnailPath");
            // Always false in this branch, given the test above.
            mNeedsRefresh = arguments.getBoolean("mNeedsRefresh", false);
        } else {
            mGalleryBackStack = new ArrayList<>();
            mDCIMPath = mSharedPreferences.getString("preference_path", "");
            // An empty preference means no folder was chosen, so the camera folder on external
            // storage is used.
            if (mDCIMPath.equals("")) {
                mDCIMPath = sdPath.getAbsolutePath() + "/DCIM/Camera";
            }

            // Thumbnail root, kept in the app's external files folder rather than beside the
            // photos. Without shared storage there is no such folder, and no thumbnails are found.
            mThumbnailPath = (externalFilesDir == null ? "" : externalFilesDir.getAbsolutePath()) + "/.thumbnails";
            // Browsing always starts at the root when nothing is restored.
            mCurrentDirectoryPath = mDCIMPath;

            if (arguments != null) {
                mNeedsRefresh = arguments.getBoolean("mNeedsRefresh", false);
            }
        }
        /*Setup theme */
        int layoutId;
        switch(mActiveTheme) {
            case FotovaGalleryConstants.THEME_DARK: mTheme = Theme.DARK;
                layoutId = R.layout.fragment_fotova_gallery_dark;
                mContentTextColor = R.color.dialog_content_dark;
                break;
            default: mTheme = Theme.LIGHT;
                layoutId = R.layout.fragment_fotova_gallery_light;
                mContentTextColor = R.color.dialog_content_light;
                break;
        }

        // Inflated before init runs, because initCards looks up the RecyclerView inside rootView.
        rootView =inflater.inflate(layoutId, container, false);
        // Fade animations run on this container, not on the RecyclerView itself.
        mRecyclerViewContainer = (LinearLayout) rootView.findViewById(R.id.carddemo_recyclerview_container);

        // Reset so the first initCards after a new view sets the adapter at once instead of fading
        // in after a delay.
        mRunInitialFade = false;
        // init may start a scan, but the grid is built right away from what is on disk. The scan's
        // completion callback builds it again.
        this.init();
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The ad view comes from the inflated layout, so this needs the view that onCreateView
        // returned.
        AdView adView = (AdView) getView().findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    @Override
    public void onAttach(Activity activity) {
        // The cast requires the host activity to be MainActivity, or a ClassCastException is
        // thrown on attach.
        super.onAttach(activity);
        ((MainActivity) activity).onSectionAttached(FRAGMENT_POSITION);
    }

    /**
     * A fragment that is gone stops hearing the signals, so that only the live gallery updates.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mDeletedSignal.removeListener(this);
        mUpdatedSignal.removeListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Navigation state goes to MainActivity on every stop, under the same keys onCreateView
        // reads from its arguments. mNeedsRefresh is not written.
        Bundle outState = new Bundle();
        outState.putStringArrayList("mGalleryBackStack", mGalleryBackStack);
        outState.putString("mDCIMPath", mDCIMPath);
        outState.putString("mCurrentDirectoryPath", mCurrentDirectoryPath);
        outState.putString("mThumbnailPath", mThumbnailPath);
        ((MainActivity) mContext).setFotovaGalleryState(outState);
    }

    /**
     * Only the path changes here. Callers also update mThumbnailPath and call initCards.
     */
    private void setCurrentDirectoryPath(String directoryPath) {
        this.mCurrentDirectoryPath = directoryPath;
    }

    private String getCurrentDirectoryPath() {
        return this.mCurrentDirectoryPath;
    }

    /**
     * Returns the live list rather than a copy, so callers see later pushes and pops.
     */
    public ArrayList<String> getBackStackDirectories() {
        return mGalleryBackStack;
    }

    /**
     * When the stack is empty, returns false and changes nothing. Otherwise it goes back to the
     * last saved folder, trims the thumbnail path by one folder and rebuilds. For example, from
     * DCIM/Camera/Trip with thumbnails at .thumbnails/Trip, going back gives DCIM/Camera and
     * .thumbnails.
     */
    public boolean popBackStackDirectories() {
        if (mGalleryBackStack.size() > 0) {
            int galleryBackStackCount = mGalleryBackStack.size();
            String galleryBackStackItem = mGalleryBackStack.get(galleryBackStackCount - 1);
            // getParent drops the last folder name, matching the one name onClick appended when
            // entering.
            String thumbnailFile = new File(mThumbnailPath).getParent();
            mGalleryBackStack.remove(galleryBackStackCount - 1);
            // The size has just dropped by one, so this branch runs whenever the stack was
            // non-empty.
            if (galleryBackStackCount - 1 == mGalleryBackStack.size()) {

                setCurrentDirectoryPath(galleryBackStackItem);
                mThumbnailPath = thumbnailFile;
                initCards();
                return true;
            }
        }
        return false;
    }

    @Override
    public void onClick(Card card, View view) {
        // Every card built in initCards is a PicassoImageCard, so the cast holds for cards from
        // this grid.
        PicassoImageCard picassoImageCard = (PicassoImageCard) card;
        String id = picassoImageCard.getId();
        String fileType = picassoImageCard.getFileType();

        // Folder cards and file cards carry the literal types "directory" and "file", set in
        // initCards.
        if (fileType.equals("directory")) {
            String directoryPath;
            String thumbnailPath;
            directoryPath = picassoImageCard.getDirectoryPath();
            // For a folder card, the thumbnail is mThumbnailPath plus the folder name, so the new
            // thumbnail path is one level deeper.
            thumbnailPath = picassoImageCard.getThumbnail().getAbsolutePath();

            // The folder being left is pushed before the path changes, so popBackStackDirectories
            // returns to it.
            mGalleryBackStack.add(mCurrentDirectoryPath);
            setCurrentDirectoryPath(directoryPath);
            mThumbnailPath = thumbnailPath;
            initCards();
        } else if (fileType.equals("file")) {
            Uri fileUri;
            Uri thumbnailUri;

            // File URIs for the image and its cached thumbnail. The card id is the image's index
            // in mImagePaths, and displayPhoto passes it on.
            fileUri = Uri.parse(picassoImageCard.getImage().toURI().toString());
            thumbnailUri = Uri.parse(picassoImageCard.getThumbnail().toURI().toString());
            displayPhoto(Integer.valueOf(id), fileUri, thumbnailUri);
        }
    }


    @Override
    public boolean onLongClick(Card card, final View view) {
        final PicassoImageCard picassoImageCard = (PicassoImageCard) card;
        // For file cards this indexes mImages and mImagePaths. For folder cards it is the position
        // in mDirectories.
        final int id = Integer.parseInt(picassoImageCard.getId());
        final String filename;
        final String fileExtension;
        int icon;

        // Files are titled with their full name, and the extension is kept aside for renaming.
        // Folders use their last path segment and have no extension.
        if (picassoImageCard.getFileType().equals("file")) {
            filename = picassoImageCard.getImage().getName();
            fileExtension = FilenameUtils.getExtension(filename);
            icon = R.drawable.ic_photo_placeholder;
        } else {
            fileExtension = null;
            filename = new File(picassoImageCard.getDirectoryPath()).getName();
            icon = R.drawable.ic_album_placeholder;
        }

        // autoDismiss(false) is set on this menu and on each child dialog, so no button closes a
        // dialog by itself and every callback dismisses explicitly. Child dialogs hide this menu
        // and show it again on cancel or negative.
        new MaterialDialog.Builder(mContext)
                .title(filename)
                .titleColorRes(R.color.colorAccent)
                .iconRes(icon)
                .adapter(new ListViewAdapter(mContext, getResources().getStringArray(R.array.image_operations)), new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(final MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {
                        // A folder card's id is no image index: only Properties applies to it.
                        if (i != 4 && !picassoImageCard.getFileType().equals("file")) {
                            return;
                        }

                        switch (i) {
                            case 0: // Rename
                                View renameView;
                                // The rename form has separate dark and light layouts, chosen with
                                // the same theme code as the fragment layout.
                                switch (mActiveTheme) {
                                    case FotovaGalleryConstants.THEME_DARK:
                                        renameView = ((LayoutInflater) mContext.getSystemService(mContext.LAYOUT_INFLATER_SERVICE))
                                                .inflate(R.layout.dialog_rename_dark_layout, null);
                                        break;
                                    default:
                                        renameView = ((LayoutInflater) mContext.getSystemService(mContext.LAYOUT_INFLATER_SERVICE))
                                                .inflate(R.layout.dialog_rename_light_layout, null);
                                        break;
                                }
                                final EditText filenameEditText = (EditText) renameView.findViewById(R.id.filenameEditText);
                                TextView descriptionTextView = (TextView) renameView.findViewById(R.id.descriptionText);
                                descriptionTextView.setText(R.string.enter_filename_content);

                                // The extension is stripped for editing, so photo.jpg shows as
                                // photo. replace removes every occurrence of the dotted extension,
                                // not only the last one.
                                if (picassoImageCard.getFileType().equals("file") && fileExtension != null) {
                                    filenameEditText.setText(filename.replace("." + fileExtension, ""));
                                } else {
                                    filenameEditText.setText(filename);
                                }
                                // hide, not dismiss, so the cancel and negative handlers can show
                                // the same menu again.
                                materialDialog.hide();

                                new MaterialDialog.Builder(mContext)
                                        .title(R.string.rename_dialog_title)
                                        .titleColorRes(R.color.colorAccent)
                                        .customView(renameView, false)
                                        .positiveText(R.string.ok)
                                        .negativeText(R.string.cancel)
                                        .cancelable(true)
                                        .cancelListener(new DialogInterface.OnCancelListener() {
                                            @Override
                                            public void onCancel(DialogInterface dialog) {
                                                // Cancelling the rename returns to the operations
                                                // menu instead of closing everything.
                                                dialog.dismiss();
                                                materialDialog.show();
                                            }
                                        })
                                        .autoDismiss(false)
                                        .callback(new MaterialDialog.ButtonCallback() {
                                            @Override
                                            public void onPositive(final MaterialDialog dialog) {
                                                // The new name keeps the original extension and
                                                // stays in the same folder. For example, photo.jpg
                                                // renamed to trip becomes trip.jpg, and its cached
                                                // thumbnail becomes trip.jpg in the thumbnail
                                                // folder, because initCards finds thumbnails by file
                                                // name.
                                                File currentFile = mImages.get(id);
                                                File currentFileDirectory = currentFile.getParentFile();
                                                String currentFilename = currentFile.getName();
                                                String currentFileExtension = FilenameUtils.getExtension(currentFilename);
                                                File currentFileThumbnail = picassoImageCard.getThumbnail();
                                                File currentFileThumbnailDirectory = currentFileThumbnail.getParentFile();
                                                String newFilename = filenameEditText.getText().toString();
                                                File destinationFile = new File(currentFileDirectory.getAbsolutePath() + "/" + newFilename + "." + currentFileExtension);
                                                File destinationFileThumbnail = new File(currentFileThumbnailDirectory.getAbsolutePath() + "/" + newFilename + "." + currentFileExtension);

                                                // A name that another file already has is refused,
                                                // so that file is not overwritten. The thumbnail is
                                                // renamed only after the image rename succeeds. The
                                                // update signal then goes out, and this fragment
                                                // listens on it, so onImageUpdated rebuilds the cards
                                                // from disk.
                                                if ((destinationFile.equals(currentFile) || !destinationFile.exists()) && currentFile.renameTo(destinationFile)) {
                                                    currentFileThumbnail.renameTo(destinationFileThumbnail);
                                                    mUpdatedSignal.onImageUpdated(i);
                                                    dialog.dismiss();

                                                    //Display confirmation
                                                    new MaterialDialog.Builder(mContext)
                                                            .title(R.string.rename_success_dialog_title)
                                                            .titleColorRes(R.color.colorAccent)
                                                            .content(R.string.rename_success_content)
                                                            .positiveText(R.string.ok)
                                                            .negativeText(R.string.cancel)
                                                            .cancelable(false)
                                                            .autoDismiss(false)
                                                            .callback(new MaterialDialog.ButtonCallback() {
                                                                @Override
                                                                public void onPositive(MaterialDialog dialog) {
                                                                    // OK closes both the confirmation and the menu,
                                                                    // which ends the operation.
                                                                    dialog.dismiss();
                                                                    materialDialog.dismiss();
                                                                }

                                                                @Override
                                                                public void onNegative(MaterialDialog dialog) {
                                                                    // Cancel on the confirmation reopens the operations
                                                                    // menu.
                                                                    dialog.dismiss();
                                                                    materialDialog.show();
                                                                }
                                                            })
                                                            .theme(mTheme)
                                                            .show();
                                                } else {
                                                    //Display rename error
                                                    new MaterialDialog.Builder(mContext)
                                                            .title(R.string.rename_error_dialog_title)
                                                            .titleColorRes(R.color.colorAccent)
                                                            .content(R.string.rename_error_content)
                                                            .positiveText(R.string.ok)
                                                            .cancelable(false)
                                                            .autoDismiss(false)
                                                            .callback(new MaterialDialog.ButtonCallback() {
                                                                @Override
                                                                public void onPositive(MaterialDialog dialog) {
                                                                    // After a failed rename nothing changed on disk, and
                                                                    // OK returns to the menu.
                                                                    dialog.dismiss();
                                                                    materialDialog.show();
                                                                }
                                                            })
                                                            .theme(mTheme)
                                                            .show();
                                                }
                                            }

                                            @Override
                                            public void onNegative(MaterialDialog dialog) {
                                                // Cancel on the rename form returns to the menu
                                                // without touching any file.
                                                dialog.dismiss();
                                                materialDialog.show();
                                            }
                                        })
                                        .theme(mTheme)
                                        .show();
                                break;
                            case 1: // edit image
                                // Hands the image, as the URI of a new MediaStore row that holds
                                // its path, and its MIME type from Utils.getMimeType to any app
                                // that accepts ACTION_EDIT, through a chooser. The grid is not
                                // reloaded afterwards.
                                String type = Utils.getMimeType(mImagePaths.get(id));
                                ContentValues editValues = new ContentValues();
                                editValues.put(MediaStore.Images.Media.MIME_TYPE, type);
                                Uri uri = mContext.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, editValues);
                                // The provider takes no path on insert, so the row gets it after.
                                editValues.clear();
                                editValues.put(MediaStore.Images.Media.DATA, mImagePaths.get(id));
                                mContext.getContentResolver().update(uri, editValues, null, null);
                                Intent intent = new Intent(Intent.ACTION_EDIT);
                                intent.setDataAndType(uri, type);
                                startActivity(Intent.createChooser(intent, "Image Editor"));
                                break;
                            case 2: // Deleting

                                // The menu is hidden while the confirmation is up, so a no or a
                                // cancel can bring it back.
                                materialDialog.hide();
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
                                                materialDialog.show();
                                            }
                                        })
                                        .autoDismiss(false)
                                        .callback(new MaterialDialog.ButtonCallback() {
                                            @Override
                                            public void onPositive(MaterialDialog dialog) {
                                                // Deletes by the path at index id. This stays
                                                // correct after earlier deletions because
                                                // updateAfterDelete renumbers the file card ids.
                                                File file = new File(mImagePaths.get(id));
                                                boolean deleted = file.delete();

                                                if (deleted) {
                                                    // This fragment hears the delete signal too and
                                                    // updates its own lists and grid there.
                                                    ImageDeletedSignal signal = Factory.inject(ImageDeletedSignal.class);
                                                    signal.onImageDeleted(id);
                                                    dialog.dismiss();
                                                    // Both dialogs close only when the file is actually
                                                    // gone.
                                                    materialDialog.dismiss();
                                                } else {
                                                    // On failure, the confirmation closes and an error
                                                    // is shown. Its OK reopens the menu.
                                                    dialog.dismiss();
                                                    new MaterialDialog.Builder(mContext)
                                                            .title(R.string.delete_error_dialog_title)
                                                            .titleColorRes(R.color.colorAccent)
                                                            .positiveText(R.string.ok)
                                                            .content(R.string.delete_error_content)
                                                            .callback(new MaterialDialog.ButtonCallback() {
                                                                @Override
                                                                public void onPositive(MaterialDialog dialog) {
                                                                    dialog.dismiss();
                                                                    materialDialog.show();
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
                                                // Answering no leaves the file alone and returns to
                                                // the menu.
                                                dialog.dismiss();
                                                materialDialog.show();
                                            }
                                        })
                                        .show();
                                break;

                            case 3: // share Image
                                // Sends ACTION_SEND with the image's MIME type. The stream extra
                                // is the URI of a new MediaStore row that holds a title, that MIME
                                // type and the image's path.
                                String shareType = Utils.getMimeType(mImagePaths.get(id));
                                Intent share = new Intent(Intent.ACTION_SEND);
                                share.setType(shareType);
                                ContentValues values = new ContentValues();
                                values.put(MediaStore.Images.Media.TITLE, "title");
                                values.put(MediaStore.Images.Media.MIME_TYPE, shareType);
                                Uri imageUri = mContext.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                                // The provider takes no path on insert, so the row gets it after.
                                values.clear();
                                values.put(MediaStore.Images.Media.DATA, mImagePaths.get(id));
                                mContext.getContentResolver().update(imageUri, values, null, null);
                                share.putExtra(Intent.EXTRA_STREAM, imageUri);
                                startActivity(Intent.createChooser(share, getString(R.string.share_dialog_title)));
                                break;

                            case 4: // properties
                                View propertiesView;
                                // The properties form also has separate dark and light layouts.
                                switch (mActiveTheme) {
                                    case FotovaGalleryConstants.THEME_DARK:
                                        propertiesView = ((LayoutInflater) mContext.getSystemService(mContext.LAYOUT_INFLATER_SERVICE))
                                                .inflate(R.layout.image_properties_dark_layout, null);
                                        break;
                                    default:
                                        propertiesView = ((LayoutInflater) mContext.getSystemService(mContext.LAYOUT_INFLATER_SERVICE))
                                                .inflate(R.layout.image_properties_light_layout, null);
                                        break;
                                }
                                TextView nameValue = (TextView) propertiesView.findViewById(R.id.name_value);
                                TextView pathValue = (TextView) propertiesView.findViewById(R.id.path_value);
                                TextView widthValue = (TextView) propertiesView.findViewById(R.id.width_value);
                                TextView heightValue = (TextView) propertiesView.findViewById(R.id.height_value);
                                TextView formatValue = (TextView) propertiesView.findViewById(R.id.format_value);
                                TextView depthValue = (TextView) propertiesView.findViewById(R.id.depth_value);

                                String imageFilename;
                                String imageAbsolutePath;
                                int imageHeight;
                                int imageWidth;
                                int imageDepth;
                                String imageFormat;
                                int titleStringRes;

                                // Image details come from reading the file's header. Folders get
                                // only a name and path.
                                if (picassoImageCard.getFileType().equals("file")) {
                                    File image = new File(mImagePaths.get(id));
                                    imageFilename = image.getName();
                                    imageAbsolutePath = image.getAbsolutePath();
                                    // These defaults stay when the file cannot be opened or its
                                    // header is not recognised, showing 0px, 0 bits and Unknown.
                                    imageHeight = 0;
                                    imageWidth = 0;
                                    imageFormat = "Unknown";
                                    imageDepth = 0;

                                    try {
                                        InputStream input = new FileInputStream(image);
                                        ImageInfo imageInfo = new ImageInfo();
                                        imageInfo.setInput(input);
                                        // check() parses the header from the stream. Format, size
                                        // and bit depth are taken only when it succeeds, and a
                                        // format code other than the three below keeps Unknown.
                                        if (imageInfo.check()) {
                                            if (imageInfo.getFormat() == ImageInfo.FORMAT_PNG) {
                                                imageFormat = "PNG";
                                            } else if (imageInfo.getFormat() == ImageInfo.FORMAT_JPEG) {
                                                imageFormat = "JPG";
                                            } else if (imageInfo.getFormat() == ImageInfo.FORMAT_GIF) {
                                                imageFormat = "GIF";
                                            }
                                            imageWidth = imageInfo.getWidth();
                                            imageHeight = imageInfo.getHeight();
                                            imageDepth = imageInfo.getBitsPerPixel();

                                        }
                                    } catch (FileNotFoundException e) {
                                        // A missing file is only logged, and the dialog still
                                        // opens with the default values.
                                        e.printStackTrace();
                                    }

                                    nameValue.setText(imageFilename);
                                    pathValue.setText(imageAbsolutePath);
                                    widthValue.setText(imageWidth + "px");
                                    heightValue.setText(imageHeight + "px");
                                    formatValue.setText(imageFormat);
                                    depthValue.setText(imageDepth + " bits");

                                    titleStringRes = R.string.image_properties_title;
                                } else {
                                    // Folder cards show their title and folder path and leave the
                                    // image fields empty.
                                    nameValue.setText(picassoImageCard.getTitle());
                                    pathValue.setText(picassoImageCard.getDirectoryPath());
                                    widthValue.setText("");
                                    heightValue.setText("");
                                    formatValue.setText("");
                                    depthValue.setText("");


                                    titleStringRes = R.string.directory_properties_title;
                                }
                                // Hidden rather than dismissed, so OK or cancel on the properties
                                // dialog returns to it.
                                materialDialog.hide();
                                new MaterialDialog.Builder(mContext)
                                        .title(titleStringRes)
                                        .titleColorRes(R.color.colorAccent)
                                        .customView(propertiesView, true)
                                        .cancelable(true)
                                        .cancelListener(new DialogInterface.OnCancelListener() {
                                            @Override
                                            public void onCancel(DialogInterface dialog) {
                                                dialog.dismiss();
                                                materialDialog.show();
                                            }
                                        })
                                        .theme(mTheme)
                                        .autoDismiss(false)
                                        .positiveText(R.string.ok)
                                        .callback(new MaterialDialog.ButtonCallback() {
                                            @Override
                                            public void onPositive(MaterialDialog dialog) {
                                                dialog.dismiss();
                                                materialDialog.show();
                                            }
                                        })
                                        .show();
                                break;
                            default:
                                break;
                        }
                    }
                })
                .negativeText(R.string.cancel)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        dialog.dismiss();
                    }
                })
                .cancelable(true)
                .autoDismiss(false)
                .theme(mTheme)
                .show();

        return true;
    }

    @Override
    public void onImageDeleted(int pos) {
        updateAfterDelete(pos);
    }

    @Override
    public void onImageUpdated(int pos) {
        initCards();
    }

    /**
     * The scan, if one is needed, starts first, but initCards does not wait for it.
     */
    public void init() {
        runMediaScanner();
        initCards();
    }

    /**
     * A scan runs on first launch, tracked by initial_load in the private MediaScanner
     * preferences, and whenever a refresh flag is set. Otherwise nothing happens and the grid
     * shows what initCards found on disk.
     */
    public void runMediaScanner() {
        final SharedPreferences privateSharedPreferences = getActivity().getSharedPreferences("MediaScanner", 0);
        if (!privateSharedPreferences.getBoolean("initial_load",false) || (mRefreshRecyclerView || mNeedsRefresh)) {
            // Non-cancelable determinate dialog with a 0 to 100 bar. It stays up until the
            // scanner's completion callback dismisses it.
            mDialog = new MaterialDialog.Builder(mContext)
                    .title(R.string.scanning_media_title)
                    .titleColorRes(R.color.colorAccent)
                    .content(R.string.scanning_media_content)
                    .contentColorRes(mContentTextColor)
                    .cancelable(false)
                    .theme(mTheme)
                    .progress(false, 100)
                    .showListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialogInterface) {
                            MaterialDialog dialog = (MaterialDialog) dialogInterface;
                            // The first-load mark is saved as soon as the scan begins, not when it
                            // finishes.
                            if (privateSharedPreferences.getBoolean("initial_load", false) == false) {
                                SharedPreferences.Editor privateEditor = privateSharedPreferences.edit();
                                privateEditor.putBoolean("initial_load", true);
                                privateEditor.commit();
                            }
                            if (mRefreshRecyclerView) {
                                mRefreshRecyclerView = false;
                            }
                            if (mNeedsRefresh) {
                                mNeedsRefresh = false;
                            }
                            // Counters are reset before the scanner starts, so the scanner's
                            // setTotalFiles supplies fresh totals.
                            mFilesLoading = 0;
                            mTotalFiles = 0;
                            // Runs once all files are reported. It saves first_run as false in the
                            // default preferences, rebuilds the grid with the new thumbnails, and
                            // closes the dialog that started the scan.
                            mICallback = new ICallback() {
                                @Override
                                public void callback() {
                                    SharedPreferences.Editor editor = mSharedPreferences.edit();
                                    editor.putBoolean("first_run", false);
                                    editor.commit();
                                    initCards();
                                    dialog.dismiss();
                                }
                            };
                            // The scanner gets this fragment both as a fragment and as the
                            // ImageLoadedListener, along with the completion callback.
                            mMediaFileScanner = new MediaFileScanner(mContext, mFotovaGalleryFragment, mListener, mSharedPreferences, mICallback);
                            mMediaFileScanner.execute();
                        }
                    })
                    .build();
            // The bar starts empty, because a reused dialog field could otherwise keep an earlier
            // value.
            mDialog.setProgress(0);
            mDialog.show();
        }
    }

    /**
     * Both counters start at the total, so updateProgress reads 0 percent until imageLoaded starts
     * counting down.
     */
    public void setTotalFiles(int totalFiles) {
        mTotalFiles = totalFiles;
        mFilesLoading = mTotalFiles;
    }

    public void initCards() {
        // Each call discards the old lists and cards and rebuilds them from the folder on disk.
        File currentDirectory = new File(mCurrentDirectoryPath);
        mImages = new ArrayList<>();
        mDirectories = new ArrayList<>();
        mImagePaths = new ArrayList<>();
        String mediaImagePath;

        // A missing path, or one that is not a folder, leaves all lists empty and shows an empty
        // grid.
        if (currentDirectory.exists() && currentDirectory.isDirectory()) {
            File[] filesList = currentDirectory.listFiles();
            // Newest first
            Arrays.sort(filesList, new Comparator<File>() {
                @Override
                public int compare(File f1, File f2) {
                    // Comparing f2 to f1 reverses the order, so larger lastModified values come
                    // first.
                    return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
                }
            });

            for (final File file : filesList) {
                mediaImagePath = file.getAbsolutePath();
                String extension = FilenameUtils.getExtension(mediaImagePath);

                // Matching is case-sensitive against lower-case extensions, so a name such as
                // IMG.JPG is neither listed nor counted.
                if (file.isFile() && (extension.equals("jpg") || extension.equals("jpeg") || extension.equals("png") || extension.equals("gif"))) {
                    mImages.add(file);
                    mImagePaths.add(mediaImagePath);
                } else if (file.isDirectory() && !file.getName().toLowerCase().equals("cache")) {
                    File[] directoryFiles = file.listFiles();
                    // A folder that cannot be read lists as null and gets no card.
                    if (directoryFiles == null) {
                        continue;
                    }
                    int numberOfImagesInDirectory = 0;
                    // Counts only images directly inside the folder, not in its subfolders.
                    for (File directoryFile : directoryFiles) {
                        String directoryFilename = directoryFile.getName();
                        String directoryExtension = FilenameUtils.getExtension(directoryFilename);
                        if (directoryExtension.equals("jpg") || directoryExtension.equals("jpeg") || directoryExtension.equals("png") || directoryExtension.equals("gif")) {
                            numberOfImagesInDirectory++;
                        }
                    }
                    File currentDirectoryNoMedia = new File(file.getAbsolutePath() + "/.nomedia");
                    // A folder is listed only if it has at least one direct image and no .nomedia
                    // file.
                    if (!currentDirectoryNoMedia.exists() && numberOfImagesInDirectory > 0) {
                        mDirectories.add(file);
                    }
                }
            }
        }

        // Set Card columns
        int leftRightMargin = 10; // gallery screen padding left right
        int paddingBetweenThumbnails = 14;

        // The column count is the usable width divided by one thumbnail plus the gap between
        // thumbnails.
        int displayableWidth = Math.round(Utils.getDisplayWidth(mContext)) - leftRightMargin;
        int thumbnailWidth = Math.round(Utils.px2dp(mContext, 100));
        int thumbnailWidthWithPadding = Math.round(thumbnailWidth + paddingBetweenThumbnails);

        // Both operands are ints, so the division truncates before floor. For example, a width of
        // 360 leaves 350, and a thumbnail size rounding to 50 gives 64, so 350 / 64 makes 5
        // columns.
        int numberOfColumns = (int) Math.floor(displayableWidth / thumbnailWidthWithPadding);

        mCards = new ArrayList<>();

        // Folder cards are numbered from 0 in mDirectories order. The image loop restarts i at 0,
        // so folder and file ids overlap and are told apart by file type.
        int i = 0;
        for (File file : mDirectories) {
            String filename = file.getName();
            File thumbnailCacheDirectory = new File(mThumbnailPath + "/" + filename);
            PicassoImageCard card = new PicassoImageCard(mContext, R.drawable.ic_album_placeholder);
            card.setTitle(filename);
            card.setId(String.valueOf(i));
            card.setDrawable(R.drawable.ic_album_placeholder);
            card.setThumbnail(thumbnailCacheDirectory);
            card.setFileType("directory");
            card.setDirectoryPath(file.getAbsolutePath());

            card.setOnClickListener(this);
            card.setOnLongClickListener(this);
            mCards.add(card);
            i++;
        }


        // Image card ids equal their index in mImages, which is what onClick, onLongClick and
        // displayPhoto use to look up paths.
        for (i = 0; i < mImages.size(); i++) {
            File file = mImages.get(i);
            String filename = file.getName();
            String absolutePath = file.getAbsolutePath();
            // Thumbnails are looked up by file name inside mThumbnailPath, which is why rename
            // moves the thumbnail along with the image.
            File thumbnailImage = new File(mThumbnailPath + "/" + filename);
            String fileType = absolutePath.substring(absolutePath.lastIndexOf(".") + 1);

            if (!file.isDirectory() && file.isFile()) {
                // Card creation checks the text after the last dot against jpg, jpeg, png and gif.
                if (fileType.equals("jpg") || fileType.equals("jpeg") || fileType.equals("png") || fileType.equals("gif")) {
                    PicassoImageCard card = new PicassoImageCard(mContext, thumbnailImage);
                    card.setTitle(filename);
                    card.setId(String.valueOf(i));
                    card.setImage(file);
                    card.setThumbnail(thumbnailImage);
                    card.setFileType("file");

                    card.setOnClickListener(this);
                    card.setOnLongClickListener(this);
                    mCards.add(card);
                }
            }
        }

        final Animation fadeInAnim = AnimationUtils.loadAnimation(mContext, R.anim.fadein);
        final Animation fadeOutAnim = AnimationUtils.loadAnimation(mContext, R.anim.fadeout);
        // The first build after a new view sets the adapter immediately. Later builds fade the old
        // grid out first.
        if (mRunInitialFade) {
            mRecyclerViewContainer.startAnimation(fadeOutAnim);

            Handler handler = new Handler();
            // The new adapter and layout manager are swapped in 250 ms after the fade-out starts,
            // and then the container fades back in.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Setup Adapter
                    mCardArrayRecyclerViewAdapter = new CardArrayRecyclerViewAdapter(getActivity(), mCards);

                    mRecyclerView = (CardRecyclerView) rootView.findViewById(R.id.carddemo_recyclerview);

                    mRecyclerView.setHasFixedSize(true);

                    // numberOfColumns was computed above from the display width, so a rotation
                    // followed by a rebuild picks up the new width.
                    mLayoutManager = new GridLayoutManager(getActivity(), numberOfColumns);

                    mRecyclerView.setLayoutManager(mLayoutManager);

                    // Set the adapter
                    if (mRecyclerView != null) {
                        mRecyclerView.setAdapter(mCardArrayRecyclerViewAdapter);
                    }
                    mRecyclerViewContainer.startAnimation(fadeInAnim);
                }
            }, 250);
        } else {
            // Set here so every later initCards call takes the fading branch.
            mRunInitialFade = true;
            mCardArrayRecyclerViewAdapter = new CardArrayRecyclerViewAdapter(getActivity(), mCards);
            mRecyclerView = (CardRecyclerView) rootView.findViewById(R.id.carddemo_recyclerview);

            mRecyclerView.setHasFixedSize(true);

            mLayoutManager = new GridLayoutManager(getActivity(), numberOfColumns);

            mRecyclerView.setLayoutManager(mLayoutManager);

            // Set the adapter
            if (mRecyclerView != null) {
                mRecyclerView.setAdapter(mCardArrayRecyclerViewAdapter);
            }
            mRecyclerViewContainer.startAnimation(fadeInAnim);
        }
    }

    /**
     * Starts the photo viewer with the tapped image and the full path list of the current folder.
     */
    public void displayPhoto(int id, Uri fileUri, Uri thumbnailUri) {
        Intent intent = new Intent(getActivity(), PhotoViewPagerActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("imageUri", fileUri.toString());
        bundle.putString("thumbnailUri", thumbnailUri.toString());
        bundle.putInt("imageId", id);
        // imageId is the image's index in this list, and it matches the card id.
        bundle.putStringArrayList("imagesArray", mImagePaths);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Recalculates the column count, taking the side padding from a dimension resource instead of
     * the fixed 10 used in initCards. The card list is reused, not rebuilt.
     */
    public void updateRecyclerView() {
        int leftRightMargin = (int) getActivity().getResources().getDimension(R.dimen.fotova_gallery_screen_padding);
        int paddingBetweenThumbnails = 14;

        int displayableWidth = Math.round(Utils.getDisplayWidth(getActivity())) - leftRightMargin;
        int thumbnailWidth = Math.round(Utils.px2dp(getActivity(), 100));
        int thumbnailWidthWithPadding = Math.round(thumbnailWidth + paddingBetweenThumbnails);
        final int numberOfColumns = (int) Math.floor(displayableWidth / thumbnailWidthWithPadding);
        final Animation fadeInAnim = AnimationUtils.loadAnimation(mContext, R.anim.fadein);
        final Animation fadeOutAnim = AnimationUtils.loadAnimation(mContext, R.anim.fadeout);
        if (mRunInitialFade ) {
            mRecyclerViewContainer.startAnimation(fadeOutAnim);
            Handler handler = new Handler();
            // When fading, the layout changes only after a 10000 ms delay, and the container fades
            // back in afterwards.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mLayoutManager = new GridLayoutManager(mContext, numberOfColumns);

                    mRecyclerView.setLayoutManager(mLayoutManager);

                    // Setup Adapter
                    mCardArrayRecyclerViewAdapter = new CardArrayRecyclerViewAdapter(getActivity(), mCards);

                    mRecyclerView.setHasFixedSize(true);

                    // Set the adapter
                    if (mRecyclerView != null && mRefreshRecyclerView) {
                        mRecyclerView.setAdapter(mCardArrayRecyclerViewAdapter);
                        mRefreshRecyclerView = false;
                    }
                    mRecyclerView.requestLayout();
                    mRecyclerViewContainer.startAnimation(fadeInAnim);
                }
            }, 10000);
        } else {
            mRunInitialFade = true;
            mLayoutManager = new GridLayoutManager(mContext, numberOfColumns);

            mRecyclerView.setLayoutManager(mLayoutManager);

            // Setup Adapter
            mCardArrayRecyclerViewAdapter = new CardArrayRecyclerViewAdapter(getActivity(), mCards);

            mRecyclerView.setHasFixedSize(true);

            // Set the adapter
            if (mRecyclerView != null && mRefreshRecyclerView) {
                mRecyclerView.setAdapter(mCardArrayRecyclerViewAdapter);
                mRefreshRecyclerView = false;
            }

            mRecyclerView.requestLayout();
            mRecyclerViewContainer.startAnimation(fadeInAnim);
        }
    }

    /**
     * Folder cards come first, so image pos sits at card pos plus the folder count. For example,
     * with 2 folders, deleting image 3 removes card 5.
     */
    public void updateAfterDelete(int pos) {
        int cardToRemove = pos + mDirectories.size();
        mImages.remove(pos);
        mImagePaths.remove(pos);
        mCards.remove(cardToRemove);
        int newId = 0;

        // File card ids are renumbered from 0 in card order, so each id again matches its index in
        // the shortened mImages and mImagePaths. Folder ids are left unchanged.
        for (int i = 0; i < mCards.size(); i++) {
            PicassoImageCard picassoImageCard;
            picassoImageCard = (PicassoImageCard) mCards.get(i);
            if (picassoImageCard.getFileType().equals("file")) {
                picassoImageCard.setId(String.valueOf(newId));
                newId++;
            }
        }
        // A new adapter replaces the old one, which redraws the whole grid rather than animating
        // the single removal.
        this.mCardArrayRecyclerViewAdapter = new CardArrayRecyclerViewAdapter(getActivity(), mCards);
        this.mRecyclerView.setAdapter(this.mCardArrayRecyclerViewAdapter);
    }

    /**
     * Setting the flag forces runMediaScanner past its first-load check. When the scan finishes,
     * its callback rebuilds the cards.
     */
    public void refreshRecyclerView() {
        mRefreshRecyclerView = true;
        runMediaScanner();
    }

    /**
     * Read by runMediaScanner and cleared once the scan dialog shows.
     */
    public void setRefresh(boolean refresh) {
        mNeedsRefresh = refresh;
    }

    @Override
    public void imageLoaded() {
        if (mFilesLoading > 0) {
            mFilesLoading--;
        }

        // Reaching zero fills the bar and runs the completion callback. Every call made while the
        // count is already zero runs it again.
        if (mFilesLoading == 0) {
            mDialog.setProgress(100);
            mICallback.callback();
        }
    }

    @Override
    public void updateProgress() {
        // Percentage of files reported so far. For example, with 40 files total and 30 still
        // loading, 10 are done, which gives 25. With a total of 0, the float division yields NaN
        // and Math.round turns it into 0.
        float filesLoaded = mTotalFiles - mFilesLoading;
        int percentageComplete = Math.round((filesLoaded / mTotalFiles) * 100);
        mDialog.setProgress(percentageComplete);
    }
}
