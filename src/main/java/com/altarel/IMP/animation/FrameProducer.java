/*
 * Decodes the photo of a frame, reads all its pixels row by row and maps each one to the nearest
 * palette index of the quantizer. Every frame built from one quantizer therefore shares its
 * palette.
 */
package com.altarel.IMP.animation;

import android.graphics.Bitmap;
import android.net.Uri;

/**
 * Turns a frame's photo into a GIF frame in the shared palette.
 */
public class FrameProducer {

    private final BitmapLoader bitmapLoader;
    private final MedianCutQuantizer quantizer;

    public FrameProducer(BitmapLoader bitmapLoader, MedianCutQuantizer quantizer) {
        this.bitmapLoader = bitmapLoader;
        this.quantizer = quantizer;
    }

    public IndexedFrame produceFrame(Uri frameUri) {
        Bitmap bitmap = bitmapLoader.loadBitmap(frameUri);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] indices = new byte[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            // Indices above 127 wrap to negative bytes; GifEncoder reads them back with & 0xFF.
            indices[i] = (byte) quantizer.getIndex(pixels[i]);
        }
        return new IndexedFrame(width, height, indices, quantizer.getPalette());
    }
}
