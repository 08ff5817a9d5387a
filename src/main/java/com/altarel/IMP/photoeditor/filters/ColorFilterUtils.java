package com.altarel.IMP.photoeditor.filters;

import android.graphics.Bitmap;

/**
 * Pixel operations of the photo editor's adjust and vignette tools.
 */
public final class ColorFilterUtils {

    /** The colour filters the adjust tool offers. */
    public enum ColorFilterOption {
        NONE,
        GRAYSCALE,
        SEPIA
    }

    private ColorFilterUtils() {
    }

    /**
     * The vignette: pixels are pulled towards black (amount > 0) or white (amount < 0), the more
     * the farther they are from the centre. amount runs from -255 to 255; 0 returns an unchanged
     * copy. The centre pixel keeps its colour; a corner gets |amount|/255 of the target colour.
     */
    public static Bitmap applyBrightness(Bitmap source, float amount) {
        int w = source.getWidth();
        int h = source.getHeight();
        int[] pixels = new int[w * h];
        source.getPixels(pixels, 0, w, 0, 0, w, h);

        float strength = Math.min(Math.abs(amount), 255f) / 255f;
        int target = amount > 0 ? 0 : 255;
        float cx = (w - 1) / 2f;
        float cy = (h - 1) / 2f;
        float maxDist2 = cx * cx + cy * cy;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                float dx = x - cx;
                float dy = y - cy;
                float weight = maxDist2 == 0 ? 0 : strength * (dx * dx + dy * dy) / maxDist2;
                int i = y * w + x;
                int c = pixels[i];
                pixels[i] = (c & 0xff000000)
                        | mix((c >> 16) & 0xff, target, weight) << 16
                        | mix((c >> 8) & 0xff, target, weight) << 8
                        | mix(c & 0xff, target, weight);
            }
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    private static int mix(int channel, int target, float weight) {
        return Math.round(channel + (target - channel) * weight);
    }
}
