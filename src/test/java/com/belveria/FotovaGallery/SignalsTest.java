/*
 * Tests two things. One is that Factory.inject hands out a single shared instance of each signal
 * but a new ImageInfo on every call, and that a signal calls only the listeners still registered.
 * The other is that ImageInfo, fed a stream through setInput, reads the format, size and bit depth
 * from real JPEG, GIF and PNG bytes made by ImageIO, and rejects text and cut-off headers.
 */
package com.belveria.FotovaGallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import com.belveria.FotovaGallery.interfaces.IImageDeletedSignal;
import com.belveria.FotovaGallery.signals.ImageDeletedSignal;
import com.belveria.FotovaGallery.utils.ImageInfo;
import com.telvotia.androidlifecycle.Factory;
import com.telvotia.androidlifecycle.signal.IRegistrationCompleteSignal;
import com.telvotia.androidlifecycle.signal.RegistrationCompleteSignal;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Signals, and ImageInfo's header rules that the Properties dialogs rest on.
 */
public class SignalsTest {

    @Test
    public void signalsAreSharedAndReachTheirListeners() {
        ImageDeletedSignal signal = Factory.inject(ImageDeletedSignal.class);
        // The second inject must return the very object already held, or listeners added to it
        // would not hear later calls.
        assertSame(signal, Factory.inject(ImageDeletedSignal.class));
        assertNotSame(Factory.inject(ImageInfo.class), Factory.inject(ImageInfo.class));

        List<Integer> heard = new ArrayList<>();
        IImageDeletedSignal kept = heard::add;
        // Records the negated position, so a call that wrongly reached this removed listener would
        // show up as -3 in the list.
        IImageDeletedSignal removed = position -> heard.add(-position);
        signal.addListener(kept);
        signal.addListener(removed);
        signal.removeListener(removed);
        // Fires through a fresh inject to show that callers elsewhere reach the same listeners.
        Factory.inject(ImageDeletedSignal.class).onImageDeleted(3);
        // The signal is shared across tests, so the listener is removed before the test ends.
        signal.removeListener(kept);
        assertEquals(List.of(3), heard);

        // A one-element array lets the lambda change a count that a captured local could not.
        int[] completed = {0};
        IRegistrationCompleteSignal listener = () -> completed[0]++;
        RegistrationCompleteSignal registration = Factory.inject(RegistrationCompleteSignal.class);
        registration.addListener(listener);
        registration.registrationCompleteHandler();
        registration.removeListener(listener);
        assertEquals(1, completed[0]);
    }

    private static ImageInfo read(byte[] bytes) {
        ImageInfo info = new ImageInfo();
        info.setInput(new ByteArrayInputStream(bytes));
        return info;
    }

    /**
     * Encodes a blank width x height image of the given BufferedImage type, so the header bytes
     * are real ones, then checks that the size reads back.
     */
    private static ImageInfo read(String format, int width, int height, int type) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(width, height, type), format, out);
        ImageInfo info = read(out.toByteArray());
        assertEquals(true, info.check());
        assertEquals(width, info.getWidth());
        assertEquals(height, info.getHeight());
        return info;
    }

    @Test
    public void imageInfoReadsJpegPngAndGifHeaders() throws Exception {
        ImageInfo jpeg = read("jpeg", 33, 21, java.awt.image.BufferedImage.TYPE_INT_RGB);
        // Format codes as asserted here: 0 for JPEG, 1 for GIF, 2 for PNG.
        assertEquals(0, jpeg.getFormat());
        // Bits per pixel follow the image type: 24 for RGB JPEG, 8 for gray JPEG and indexed GIF,
        // 32 for ARGB PNG.
        assertEquals(24, jpeg.getBitsPerPixel());
        ImageInfo gray = read("jpeg", 5, 6, java.awt.image.BufferedImage.TYPE_BYTE_GRAY);
        assertEquals(8, gray.getBitsPerPixel());
        ImageInfo gif = read("gif", 7, 9, java.awt.image.BufferedImage.TYPE_BYTE_INDEXED);
        assertEquals(1, gif.getFormat());
        assertEquals(8, gif.getBitsPerPixel());
        ImageInfo png = read("png", 12, 4, java.awt.image.BufferedImage.TYPE_INT_ARGB);
        assertEquals(2, png.getFormat());
        assertEquals(32, png.getBitsPerPixel());

        assertEquals(false, read("not an image".getBytes()).check());
        // 0xFF 0xD8 is only the JPEG start-of-image marker, and "GIF8" only the start of the GIF
        // signature, so both fail for lack of the bytes that follow.
        assertEquals(false, read(new byte[] {(byte) 0xFF, (byte) 0xD8}).check());
        assertEquals(false, read("GIF8".getBytes()).check());
    }
}
