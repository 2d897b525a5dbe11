package com.belveria.FotovaGallery.interfaces;

/**
 * Allows the process of image loading in the background.
 * Used in {@link com.belveria.FotovaGallery.cards.PicassoTarget}.
 */
public interface ImageLoadedListener {
    /**
     * Signals that loading has finished, including when there was nothing to load.
     */
    void imageLoaded();

    void updateProgress();
}
