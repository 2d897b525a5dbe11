/*
 * Identifies the format from the first two bytes, then parses only as much of the matching header
 * as it needs to fill width, height and bits per pixel. Call setInput, then check once: check
 * closes the stream whatever the outcome, and the getters only mean something after it returned
 * true. A truncated or unreadable stream ends as false through the IOException path.
 */
package com.belveria.FotovaGallery.utils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the format, size and bit depth from the header of a JPEG, GIF or PNG image.
 */
public class ImageInfo {

    public static final int FORMAT_JPEG = 0;
    public static final int FORMAT_GIF = 1;
    public static final int FORMAT_PNG = 2;

    private DataInputStream mInput;
    private int mFormat;
    private int mWidth;
    private int mHeight;
    private int mBitsPerPixel;

    public void setInput(InputStream input) {
        mInput = new DataInputStream(input);
    }

    /**
     * Reads the header; false when the bytes are not a JPEG, GIF or PNG image.
     */
    public boolean check() {
        try {
            int first = mInput.readUnsignedByte();
            int second = mInput.readUnsignedByte();
            if (first == 0xFF && second == 0xD8) {
                return checkJpeg();
            } else if (first == 'G' && second == 'I') {
                return checkGif();
            } else if (first == 0x89 && second == 'P') {
                return checkPng();
            }
        } catch (IOException e) {
            return false;
        } finally {
            try {
                mInput.close();
            } catch (IOException ignored) {
            }
        }
        // Reached when the first two bytes match none of the three signatures.
        return false;
    }

    private boolean checkJpeg() throws IOException {
        while (true) {
            // Every segment must begin with 0xFF; any other byte ends the check as false.
            if (mInput.readUnsignedByte() != 0xFF) {
                return false;
            }
            int marker = mInput.readUnsignedByte();
            // Repeated 0xFF bytes before the marker code are skipped.
            while (marker == 0xFF) {
                marker = mInput.readUnsignedByte();
            }
            // The length counts its own two bytes, hence length - 2 in the skip below.
            int length = mInput.readUnsignedShort();
            boolean startOfFrame = marker >= 0xC0 && marker <= 0xCF
                    && marker != 0xC4 && marker != 0xC8 && marker != 0xCC;
            if (startOfFrame) {
                int precision = mInput.readUnsignedByte();
                mHeight = mInput.readUnsignedShort();
                mWidth = mInput.readUnsignedShort();
                // Bits per pixel is precision times the component count, for example 8 × 3 = 24.
                mBitsPerPixel = precision * mInput.readUnsignedByte();
                mFormat = FORMAT_JPEG;
                return true;
            }
            // Jumps over the rest of a segment that is not a frame header; past the end of the
            // data, the next read throws and check returns false.
            mInput.skipBytes(length - 2);
        }
    }

    private boolean checkGif() throws IOException {
        byte[] signature = new byte[4];
        mInput.readFully(signature);
        String rest = new String(signature, "US-ASCII");
        // The first two bytes were already consumed by check, so only the remaining four
        // characters are compared.
        if (!rest.equals("F87a") && !rest.equals("F89a")) {
            return false;
        }
        mWidth = readLittleEndianShort();
        mHeight = readLittleEndianShort();
        // Keeps the low three bits and adds one, so a packed byte ending in 111 gives 8.
        mBitsPerPixel = (mInput.readUnsignedByte() & 0x07) + 1;
        mFormat = FORMAT_GIF;
        return true;
    }

    private boolean checkPng() throws IOException {
        byte[] signature = new byte[6];
        mInput.readFully(signature);
        if (signature[0] != 'N' || signature[1] != 'G' || signature[2] != 0x0D
                || signature[3] != 0x0A || signature[4] != 0x1A || signature[5] != 0x0A) {
            return false;
        }
        // The four bytes before the chunk type are read and discarded.
        mInput.readInt();
        if (mInput.readInt() != 0x49484452) { // IHDR
            return false;
        }
        mWidth = mInput.readInt();
        mHeight = mInput.readInt();
        int bitDepth = mInput.readUnsignedByte();
        int colorType = mInput.readUnsignedByte();
        int channels;
        switch (colorType) {
            case 2:
                channels = 3;
                break;
            case 4:
                channels = 2;
                break;
            case 6:
                channels = 4;
                break;
            default:
                channels = 1;
                break;
        }
        // Example: color type 2 with depth 8 gives 8 × 3 = 24. Types not listed in the switch
        // count as one channel.
        mBitsPerPixel = bitDepth * channels;
        mFormat = FORMAT_PNG;
        return true;
    }

    private int readLittleEndianShort() throws IOException {
        int low = mInput.readUnsignedByte();
        // Low byte first: bytes 0x14 then 0x00 give 20.
        return low | (mInput.readUnsignedByte() << 8);
    }

    public int getFormat() {
        return mFormat;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public int getBitsPerPixel() {
        return mBitsPerPixel;
    }
}
