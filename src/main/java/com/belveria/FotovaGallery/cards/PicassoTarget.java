package com.belveria.FotovaGallery.cards;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.belveria.FotovaGallery.interfaces.ImageLoadedListener;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A target which saves loaded images as thumbnails and notifies a listener
 */
public class PicassoTarget implements Target {
    private final ImageLoadedListener mListener;
    private final File mThumbnail;

    public PicassoTarget(ImageLoadedListener listener, File thumbnail) {
        this.mThumbnail = thumbnail;
        this.mListener = listener;
    }

    /**
     * The bitmap is written to mThumbnail as JPEG at quality 50, then the listener is told in both
     * cases, even when writing failed.
     */
    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        try {
            // If compress throws an unchecked exception the stream is not closed; on IOException
            // it may be left open too.
            FileOutputStream out = new FileOutputStream(mThumbnail);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, out);

            out.flush();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Both listener calls happen on every load, failed or not, so the scan never waits for
        // an image that can't be loaded.
        mListener.imageLoaded();
        mListener.updateProgress();
    }

    @Override
    public void onBitmapFailed(Drawable errorDrawable) {
        mListener.imageLoaded();
        mListener.updateProgress();
    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {
        // Do nothing
    }
}
