/*
 * Takes an already blurred copy at construction, then pushes each RGB channel of the source away
 * from the blurred value, clamps it and keeps alpha. It returns a new ARGB_8888 bitmap. The
 * blurred bitmap must be at least the source's size, since w by h pixels are read from it.
 */
package com.altarel.IMP.photoeditor.filters;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Unsharp mask: each pixel moves away from its blurred value by amount (0 keeps the picture).
 */
public class SharpenFilter {

    private final Bitmap blurred;
    private final float amount;

    public SharpenFilter(Bitmap blurred, float amount) {
        this.blurred = blurred;
        this.amount = amount;
    }

    public Bitmap apply(Bitmap source, Context context) {
        int w = source.getWidth();
        int h = source.getHeight();
        int[] pixels = new int[w * h];
        int[] blur = new int[w * h];
        source.getPixels(pixels, 0, w, 0, 0, w, h);
        // Both arrays use row stride w, so index i is the same pixel in each.
        blurred.getPixels(blur, 0, w, 0, 0, w, h);
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            int m = blur[i];
            pixels[i] = (c & 0xff000000)
                    | sharpen((c >> 16) & 0xff, (m >> 16) & 0xff) << 16
                    | sharpen((c >> 8) & 0xff, (m >> 8) & 0xff) << 8
                    | sharpen(c & 0xff, m & 0xff);
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    private int sharpen(int value, int blurredValue) {
        // At 150 over 130 blurred, amount 0.5 gives 150 + 0.5 * 20 = 160. At 250 over 200, amount
        // 1 gives 300, clamped to 255. A negative amount moves values toward the blur instead.
        return Math.min(255, Math.max(0, Math.round(value + amount * (value - blurredValue))));
    }
}
