/*
 * Parameterless callback; the media scanner stores one passed to its constructor.
 */
package com.belveria.FotovaGallery.interfaces;

public interface ICallback {
    void callback();
}
