/*
 * Copies the pixels, lifts each RGB channel with lift while keeping alpha, and returns a new
 * ARGB_8888 bitmap; the source is untouched.
 */
package com.altarel.IMP.photoeditor.filters;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * The auto-enhance tool's lift: each channel moves towards white by intensity (0 keeps the
 * picture, 0.4 lifts a black pixel to 102).
 */
public class BrightnessFilter {

    private final float intensity;

    public BrightnessFilter(float intensity) {
        this.intensity = intensity;
    }

    public Bitmap apply(Bitmap source, Context context) {
        int w = source.getWidth();
        int h = source.getHeight();
        int[] pixels = new int[w * h];
        source.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            // Alpha is masked through unchanged; only the three colour channels move.
            pixels[i] = (c & 0xff000000)
                    | lift((c >> 16) & 0xff) << 16
                    | lift((c >> 8) & 0xff) << 8
                    | lift(c & 0xff);
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    private int lift(int value) {
        // Closes the gap to 255 by the fraction intensity. 200 at 0.4 becomes 200 + 55 * 0.4 =
        // 222, and intensity 1 gives 255. Nothing clamps the result, so it stays within 0..255
        // only for intensity in 0..1.
        return Math.round(value + (255 - value) * intensity);
    }
}
