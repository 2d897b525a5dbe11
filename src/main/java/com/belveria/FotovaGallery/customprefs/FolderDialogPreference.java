/*
 * Lets the user browse folders in a MaterialDialog and pick one, starting from the path stored
 * under "preference_path" or from the external storage root. parentFolder, parentContents and
 * canGoUp hold the browsing state. setCurrentFolder loads that state from preferences, onSelection
 * moves it down or up and rebuilds the list, and getContentsArray turns it into row labels with an
 * optional "..." row. On the positive button the browsed folder goes to the hosting context
 * through FolderSelectCallback, the state is reset from preferences and the thumbnail cache is
 * deleted. The negative button only resets the state.
 */
package com.belveria.FotovaGallery.customprefs;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.belveria.FotovaGallery.R;
import com.belveria.FotovaGallery.adapters.ListViewAdapter;
import com.belveria.FotovaGallery.utils.FotovaGalleryConstants;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A custom dialog preference which display a list of folders to choose from
 */
public class FolderDialogPreference extends DialogPreference implements MaterialDialog.ListCallback{
    private File parentFolder;
    /**
     * Holds only the subdirectories of parentFolder, sorted by name. List row i maps to
     * parentContents[i - 1] while canGoUp is true and to parentContents[i] otherwise.
     */
    private File[] parentContents;
    private boolean canGoUp = true;
    private ListViewAdapter mAdapter;
    private Context mContext;
    private FolderSelectCallback mCallback;
    private final SharedPreferences mSharedPreferences;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public FolderDialogPreference(Context context) {
        super(context);
        mContext = context;
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
        setCurrentFolder();
    }

    public FolderDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
        setCurrentFolder();
    }

    public FolderDialogPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
        setCurrentFolder();
    }

    String[] getContentsArray() {
        // One extra slot is reserved for the "..." row when going up is possible. For example,
        // with canGoUp true and folders a and b, the result is "...", "a", "b".
        String[] results = new String[parentContents.length + (canGoUp ? 1 : 0)];
        if (canGoUp)
            results[0] = "...";
        for (int i = 0; i < parentContents.length; i++) {
            results[canGoUp ? i + 1 : i] = parentContents[i].getName();
        }
        return results;
    }

    File[] listFiles() {
        File[] contents = parentFolder.listFiles();
        List<File> results = new ArrayList<>();
        // listFiles() returns null for missing or unreadable folders
        if (contents != null) {
            for (File file : contents) {
                if (file.isDirectory())
                    results.add(file);
            }
        }
        // String.compareTo is case sensitive, so names starting with an uppercase letter sort
        // before lowercase ones; "Zoo" comes before "apple".
        Collections.sort(results, new FolderSorter());
        return results.toArray(new File[results.size()]);
    }

    /**
     * The dialog is built with autoDismiss(false), so each button dismisses it itself.
     */
    private final MaterialDialog.ButtonCallback mButtonCallback = new MaterialDialog.ButtonCallback() {
        @Override
        public void onPositive(MaterialDialog materialDialog) {
            materialDialog.dismiss();
            mCallback.onFolderSelection(parentFolder);
            // The browsing state is reset from the stored path after the callback, so the next
            // opening starts from whatever path is stored at that point.
            setCurrentFolder();
            deleteThumbnailCache();
        }

        @Override
        public void onNegative(MaterialDialog materialDialog) {
            materialDialog.dismiss();
            setCurrentFolder();
        }
    };

    @Override
    public void onSelection(MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {
        // Row 0 is the "..." row only when canGoUp is true. Going up recomputes canGoUp, so
        // reaching a folder with no parent, such as "/", removes the "..." row.
        if (canGoUp && i == 0) {
            parentFolder = parentFolder.getParentFile();
            canGoUp = parentFolder.getParent() != null;
        } else {
            parentFolder = parentContents[canGoUp ? i - 1 : i];
            // A chosen child always has a parent, so going back up is possible.
            canGoUp = true;
        }
        parentContents = listFiles();
        materialDialog.setTitle(parentFolder.getAbsolutePath());
        // The adapter is replaced rather than updated, because the row labels and their count
        // change with each move.
        materialDialog.getListView().setAdapter(new ListViewAdapter(
                mContext, getContentsArray(), R.drawable.ic_album_placeholder));
    }

    private static class FolderSorter implements Comparator<File> {
        @Override
        public int compare(File lhs, File rhs) {
            return lhs.getName().compareTo(rhs.getName());
        }
    }

    public interface FolderSelectCallback {
        void onFolderSelection(File folder);
    }

    @Override
    public void onAttachedToActivity() {
        super.onAttachedToActivity();
        // The context this preference was built with must implement FolderSelectCallback;
        // otherwise this cast throws ClassCastException when the preference attaches.
        mCallback = (FolderSelectCallback) mContext;
    }

    @Override
    protected void onClick() {
        // Set the theme
        final Theme theme;
        final int activeTheme = Integer.parseInt(mSharedPreferences.getString("preference_theme", "0"));
        switch (activeTheme) {
            case FotovaGalleryConstants.THEME_DARK:
                theme = Theme.DARK;
                break;
            default:
                theme = Theme.LIGHT;
                break;
        }

        mAdapter = new ListViewAdapter(mContext, getContentsArray(), R.drawable.ic_album_placeholder);
        new MaterialDialog.Builder(mContext)
                .title(parentFolder.getAbsolutePath())
                .titleColorRes(R.color.colorAccent)
                .adapter(mAdapter, this)
                .callback(mButtonCallback)
                .autoDismiss(false)
                .positiveText(R.string.choose)
                .negativeText(android.R.string.cancel)
                .theme(theme)
                .show();
    }

    public void setCurrentFolder() {
        String currentPath = mSharedPreferences.getString("preference_path", null);
        // A missing or empty stored path falls back to the external storage root.
        if (currentPath == null || currentPath.equals("")) {
            parentFolder = Environment.getExternalStorageDirectory();
        }
        else {
            parentFolder = new File(currentPath);
        }
        // canGoUp is false only when parentFolder has no parent, such as "/".
        canGoUp = parentFolder.getParent() != null;
        parentContents = listFiles();
    }

    public void deleteThumbnailCache() {
        // getExternalFilesDir returns null when storage is unavailable, and then there is no cache.
        File appStorage = mContext.getExternalFilesDir(null);
        if (appStorage == null) {
            return;
        }
        String thumbnailsDirectory = appStorage.getAbsoluteFile() + "/.thumbnails";
        deleteThumbnailCacheRecursive(thumbnailsDirectory);
    }

    private void deleteThumbnailCacheRecursive(String thumbnailDirectory) {
        File thumbFolder = new File(thumbnailDirectory);
        File[] list = thumbFolder.listFiles();
        int index = 0;
        if (list != null) {
            for (File file : list) {
                File cacheFolder = file.getParentFile();
                if (file.isDirectory()) {
                    // The recursive call empties and removes each subfolder before the loop moves
                    // on, so the parent can be deleted after its last entry.
                    deleteThumbnailCacheRecursive(thumbnailDirectory + "/" + file.getName());
                } else if (file.isFile()) {
                    file.delete();
                }
                // Remove the folder itself once its last entry is handled
                if (index == list.length - 1) {
                    // cacheFolder is the entry's parent, which is thumbFolder itself. For
                    // .thumbnails holding a/x.jpg, x.jpg is deleted first, then a, then
                    // .thumbnails. An empty folder gives an empty list, so the loop never runs and
                    // that folder stays.
                    cacheFolder.delete();
                }
                index++;
            }
        }
    }
}
