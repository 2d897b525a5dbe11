/*
 * A Signal that also implements IImageUpdatedSignal, so callers invoke it like a listener; the
 * position goes to the inherited dispatch method.
 */
package com.belveria.FotovaGallery.signals;

import com.telvotia.androidlifecycle.Signal;
import com.belveria.FotovaGallery.interfaces.IImageUpdatedSignal;

public class ImageUpdatedSignal extends Signal<IImageUpdatedSignal> implements IImageUpdatedSignal {
    @Override
    public void onImageUpdated(int pos) {
        dispatch(pos);
    }
}
