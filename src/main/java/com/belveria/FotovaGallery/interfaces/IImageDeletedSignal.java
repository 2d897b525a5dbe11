/*
 * Callback that receives an int position when an image is deleted.
 */
package com.belveria.FotovaGallery.interfaces;

public interface IImageDeletedSignal {
    void onImageDeleted(int pos);
}
