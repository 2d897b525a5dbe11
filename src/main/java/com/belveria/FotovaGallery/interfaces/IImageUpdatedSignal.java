/*
 * Callback that receives an int position when an image is updated.
 */
package com.belveria.FotovaGallery.interfaces;

public interface IImageUpdatedSignal {
    void onImageUpdated(int pos);
}
