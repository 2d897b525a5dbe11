package com.belveria.FotovaGallery.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Environment;

import com.belveria.FotovaGallery.cards.PicassoTarget;
import com.belveria.FotovaGallery.fragments.FotovaGalleryFragment;
import com.belveria.FotovaGallery.interfaces.ICallback;
import com.belveria.FotovaGallery.interfaces.ImageLoadedListener;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.io.FilenameUtils;

/**
 * Async task that scans the image folders in the background, collects the image and thumbnail paths
 * into {@link ArrayList} lists and then loads the thumbnails.
 */
public class MediaFileScanner extends AsyncTask {
    /**
     * The scan root. It comes from KEY_PATH, or from the camera folder if that value is empty.
     */
    private String mDCIMPath;
    private ICallback mCallback;
    private final Context mContext;
    private final FotovaGalleryFragment mFotovaGalleryFragment;
    private final ImageLoadedListener mListener;
    private ArrayList<File> imagesArray;
    private ArrayList<File> thumbnailsArray;
    private String mThumbnailPath;
    private File mThumbnailDir;
    private final SharedPreferences mSharedPreferences;
    private PicassoTarget mTarget;
    /**
     * Holds strong references to the targets, because Picasso keeps Target objects only weakly and
     * a target with no other reference could be collected before its callback runs.
     */
    private ArrayList<PicassoTarget> mTargets;

    public MediaFileScanner(final Context context, final FotovaGalleryFragment fotovaGalleryFragment, final ImageLoadedListener listener, final SharedPreferences sharedPreferences,
                            ICallback callback) {
        super();
        this.mCallback = callback;
        this.mContext = context;
        this.mFotovaGalleryFragment = fotovaGalleryFragment;
        this.mListener = listener;
        this.mSharedPreferences = sharedPreferences;
    }

    @Override
    protected Object doInBackground(Object[] objects) {

        //All the paths
        final File externalFilesDir = mContext.getExternalFilesDir(null);
        // Without shared storage there is no folder for the thumbnails: no images are reported.
        if (externalFilesDir == null) {
            imagesArray = new ArrayList<File>();
            return null;
        }
        // This .nomedia file stops the media scanner from indexing the generated thumbnails.
        final File noMedia = new File(externalFilesDir.getAbsolutePath() + "/.nomedia");
        final File sdPath = Environment.getExternalStorageDirectory();
        mThumbnailPath = externalFilesDir.getAbsolutePath() + "/.thumbnails";

        mThumbnailDir = new File(mThumbnailPath);

        //Get the DCIM path
        mDCIMPath = mSharedPreferences.getString(FotovaGalleryConstants.KEY_PATH, ""); //Path location

        // An empty saved path means the user never chose one, so the scan falls back to external
        // storage DCIM/Camera.
        if (mDCIMPath != null && mDCIMPath.equals("")) {
            mDCIMPath = sdPath.getAbsolutePath() + "/DCIM/Camera";
        }

        final File dcimDir = new File(mDCIMPath);

        //Array of all image paths
        imagesArray = new ArrayList<File>();
        thumbnailsArray = new ArrayList<File>(); //Array of all thumbnail paths

        //Create the .nomedia file if not exists
        if (!noMedia.exists()) {

            /* If android reads a .nomedia file in a folder (should contain nothing) the folder then gets
    		ignored by the android media scanner. The folder will not be displayed in gallery or other apps
    		like quickpic or astro file manager etc but it will still be accessible in apps like es file explorer.*/

            try {
                //Create it
                noMedia.createNewFile();

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        //Create .thumbnails dir if not exists
        if (!mThumbnailDir.exists()) {
            mThumbnailDir.mkdir();
        }

        // Fills imagesArray and thumbnailsArray in step, so the same index always pairs an image
        // with its thumbnail file.
        loopThroughDirectories(dcimDir, mThumbnailDir);

        return null;
    }

    @Override
    protected void onPostExecute(Object result) {
        mTargets = new ArrayList<PicassoTarget>();

        // With no new images no Picasso callback would ever fire, so imageLoaded is called
        // directly to keep the listener from waiting forever.
        if (imagesArray.size() > 0) {
            // The total is set before any load starts, so progress updates always have a
            // denominator.
            mFotovaGalleryFragment.setTotalFiles(imagesArray.size());

            int counter = 0;
            for (File file : imagesArray) {
                // The index is shared with thumbnailsArray, which relies on both lists being
                // appended together in loopThroughDirectories.
                mTargets.add(new PicassoTarget(mListener, thumbnailsArray.get(counter)));
                loadPicassoImage(mContext, file, mTargets.get(counter));
                counter++;
            }
        } else {
            mListener.imageLoaded();
        }
    }

    /**
     * Recursively goes through the image folders
     *
     * @param dir          the folder to scan
     * @param thumbnailDir the matching folder for the thumbnails
     */
    private void loopThroughDirectories(File dir, File thumbnailDir) {
        //Make sure directory exists and is a directory
        if (dir.exists() && dir.isDirectory()) {

            //Get an array of all the files in the directory
            final File[] filesList = dir.listFiles();

            //Folder could not be read
            if (filesList == null) {
                return;
            }

            for (File f : filesList) {

                if (f.isFile()) {

                    // The thumbnail keeps the image's file name inside the mirrored thumbnail
                    // folder.
                    final File thumbnail = new File(thumbnailDir + "/" + f.getName());
                    //If image and doesn't exist in the .thumnails folder
                    final String extension = FilenameUtils.getExtension(f.getName()).toLowerCase();

                    // Only jpg, jpeg, png and gif files without an existing thumbnail are queued,
                    // so a rescan loads just new images.
                    if ((extension.equals("jpg") || extension.equals("jpeg") ||
                            extension.equals("png") || extension.equals("gif")) && !thumbnail.exists()) {
                        //Add it to array
                        imagesArray.add(f);
                        thumbnailsArray.add(thumbnail);
                    }
                } else if (f.isDirectory() && !f.getName().toLowerCase().equals("cache")) { //If it's a directory

                    //Get the directory path
                    final String directoryPath = f.getAbsolutePath();

                    //Get the thumbnail directory
                    final File newThumbnailDir = new File(mThumbnailDir.getAbsolutePath() + directoryPath.replace(mDCIMPath, ""));

                    //Does the folder have a .nomedia file, if so don't add
                    final File noMedia = new File(directoryPath + "/.nomedia");

                    // A folder holding .nomedia is skipped along with all of its subfolders.
                    if (!noMedia.exists()) {

                        if (!newThumbnailDir.exists()) {
                            // A single-level mkdir is enough because the parent thumbnail folder
                            // is created before recursing into it.
                            newThumbnailDir.mkdir();
                        }

                        loopThroughDirectories(f, newThumbnailDir);
                    }
                }
            }
        }
    }

    private static void loadPicassoImage(final Context context, final File file, final Target target) {
        // Decodes to a 100x100 centre-cropped RGB_565 bitmap, which uses 2 bytes per pixel, about
        // 20 KB per thumbnail.
        Picasso.with(context).load(file).config(Bitmap.Config.RGB_565).resize(100, 100).centerCrop().into(target);
    }
}
