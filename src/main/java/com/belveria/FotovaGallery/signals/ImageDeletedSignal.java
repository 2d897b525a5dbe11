/*
 * A Signal that also implements IImageDeletedSignal, so callers invoke it like a listener; the
 * position goes to the inherited dispatch method.
 */
package com.belveria.FotovaGallery.signals;

import com.telvotia.androidlifecycle.Signal;
import com.belveria.FotovaGallery.interfaces.IImageDeletedSignal;

public class ImageDeletedSignal extends Signal<IImageDeletedSignal> implements IImageDeletedSignal {
    @Override
    public void onImageDeleted(int pos) {
        dispatch(pos);
    }
}
