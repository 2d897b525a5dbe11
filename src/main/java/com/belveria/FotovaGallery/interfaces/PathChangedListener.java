package com.belveria.FotovaGallery.interfaces;

/**
 * Notified when the image path has changed.
 */
public interface PathChangedListener {
    /**
     * Implementers should reload content that depends on the stored image path.
     */
    void pathChanged();
}
