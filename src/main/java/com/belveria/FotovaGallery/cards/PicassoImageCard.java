/*
 * Shows one gallery entry as a cardslib card whose title comes from mTitle and whose thumbnail
 * Picasso loads either from a drawable resource or from a thumbnail file. Each constructor adds a
 * PicassoCardThumbnail. That inner class reads the outer card's mDrawable and mThumbnail when its
 * view is bound, so setters called before binding decide what appears. A non-zero mDrawable
 * selects the resource path. Zero selects the file path, which shows a progress bar until Picasso
 * reports success or error. The title color follows the theme stored under "preference_theme" in
 * the default shared preferences.
 */
package com.belveria.FotovaGallery.cards;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belveria.FotovaGallery.R;
import com.belveria.FotovaGallery.utils.FotovaGalleryConstants;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardThumbnail;

import java.io.File;

/**
 * A card which uses Picasso to show an Image
 */
public class PicassoImageCard extends Card {
    protected File mImage;
    protected File mThumbnail;
    protected String mTitle;
    /**
     * Zero means no resource, and the thumbnail then loads mThumbnail from disk instead.
     */
    protected int mDrawable;
    private String mType;
    private String mDirectoryPath;
    private SharedPreferences mSharedPreferences;

    /**
     * File cards set mDrawable to 0 so the thumbnail takes the file branch. mThumbnail is not set
     * here, so setThumbnail must be called before binding to choose which file is shown.
     */
    public PicassoImageCard(Context context, File image) {
        super(context, R.layout.picasso_inner_content);
        this.mImage = image;
        this.mDrawable = 0;
        init();
    }

    /**
     * Resource cards leave mImage and mThumbnail null, and only mDrawable is read when the
     * thumbnail binds.
     */
    public PicassoImageCard(Context context, int drawable) {
        super(context, R.layout.picasso_inner_content);
        this.mDrawable = drawable;
        init();
    }

    private void init() {
        PicassoCardThumbnail cardThumbnail = new PicassoCardThumbnail(mContext);
        // External usage hands image loading to the setupInnerViewElements override below.
        cardThumbnail.setExternalUsage(true);
        addCardThumbnail(cardThumbnail);
    }

    @Override
    public void setupInnerViewElements(ViewGroup parent, View view) {
        // Pick the title color for the active theme
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        int textColor;
        // The stored theme is a string, so it is parsed to an int. Every value other than
        // THEME_DARK gets the light color.
        int activeTheme = Integer.parseInt(mSharedPreferences.getString("preference_theme", "0"));
        switch (activeTheme) {
            case FotovaGalleryConstants.THEME_DARK:
                textColor = R.color.dialog_content_dark;
                break;
            default:
                textColor = R.color.dialog_content_light;
                break;
        }
        // The title view is looked up under parent. If the layout lacks it, the title is left
        // unset rather than failing.
        TextView imageTitle = (TextView) parent.findViewById(R.id.card_picasso_main_inner_title);
        if (imageTitle != null) {
            imageTitle.setText(mTitle);
            imageTitle.setTextColor(mContext.getResources().getColor(textColor));
        }
    }

    /**
     * This class extends a CardThumbnail class
     */
    class PicassoCardThumbnail extends CardThumbnail {
        public PicassoCardThumbnail(Context context)
        {
            super(context);
        }

        @Override
        public void setupInnerViewElements(ViewGroup parent, View viewImage) {
            if (mDrawable != 0) {
                Picasso.with(getContext())
                        .load(mDrawable)
                        .into((ImageView) viewImage);
            }
            else {
                final ProgressBar progressBar;
                // Without a parent there is no progress bar to show, so null is captured and both
                // callbacks skip it. The variable is final so the anonymous Callback can capture
                // it.
                if (parent != null) {
                    progressBar = (ProgressBar) parent.findViewById(R.id.card_thumbnail_progress);
                    progressBar.setVisibility(View.VISIBLE);
                }
                else {
                    progressBar = null;
                }
                // The file branch loads mThumbnail, not mImage, so the full image file is not
                // decoded here.
                Picasso.with(getContext())
                        .load(mThumbnail)
                        .into((ImageView) viewImage, new Callback() {
                            @Override
                            public void onSuccess() {
                                if (progressBar != null) progressBar.setVisibility(View.GONE);
                            }

                            @Override
                            public void onError() {
                                // A thumbnail that fails to load stops the progress all the same.
                                if (progressBar != null) progressBar.setVisibility(View.GONE);
                            }
                        });
            }
        }
    }

    /**
     * The title is kept only in mTitle, which setupInnerViewElements writes into the inner title
     * view.
     */
    @Override
    public void setTitle(String title) {
        mTitle = title;
    }

    @Override
    public String getTitle() {
        return mTitle;
    }

    public void setImage(File image) {
        mImage = image;
    }

    public File getImage() {
        return mImage;
    }

    public void setDrawable(int drawable) {
        mDrawable = drawable;
    }

    public int getDrawable() {
        return mDrawable;
    }

    public void setThumbnail(File thumbnail) {
        mThumbnail = thumbnail;
    }

    public File getThumbnail() { return mThumbnail; }

    /**
     * The file type and directory path are only stored here for callers to read back.
     */
    public void setFileType(String type) { mType = type; }

    public String getFileType() {
        return mType;
    }

    public void setDirectoryPath(String directoryPath) { mDirectoryPath = directoryPath; }

    public String getDirectoryPath() { return mDirectoryPath; }
}
