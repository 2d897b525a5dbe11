/*
 * Extends SubsamplingScaleImageView so that a PhotoViewPagerFragment hears when the image is
 * ready. setFragment must be called before onReady runs, because onReady goes through the stored
 * fragment to hide its progress bar.
 */
package com.belveria.FotovaGallery.customviews;

import android.content.Context;
import android.util.AttributeSet;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.belveria.FotovaGallery.fragments.PhotoViewPagerFragment;

public class PhotoSubsamplingScaleImageView extends SubsamplingScaleImageView {

    private PhotoViewPagerFragment mFragment;

    // make it possible to instantiate the view from the xml
    public PhotoSubsamplingScaleImageView(Context context, AttributeSet attr) {
        super(context, attr);

    }

    public PhotoSubsamplingScaleImageView(Context context) {
        super(context);
    }

    public void setFragment(PhotoViewPagerFragment fragment) {
        this.mFragment = fragment;
    }

    @Override
    protected void onReady() {
        // The base view calls this when the image can be displayed. Hiding the progress bar here
        // ends the loading indicator that the fragment showed.
        mFragment.setProgressVisible(false);
    }
}
