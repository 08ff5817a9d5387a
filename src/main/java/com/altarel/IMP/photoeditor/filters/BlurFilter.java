/*
 * Reads the picture into an ARGB int array and blurs rows into tmp, then columns from tmp back
 * into that array. It returns a new ARGB_8888 bitmap and leaves the source unchanged. pass serves
 * both directions through its len, lines, step and lineStep arguments.
 */
package com.altarel.IMP.photoeditor.filters;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * A box blur of the given radius (horizontal pass, then vertical), edges clamped.
 */
public class BlurFilter {

    private final int radius;

    public BlurFilter(int radius) {
        this.radius = radius;
    }

    public Bitmap apply(Bitmap source, Context context) {
        int w = source.getWidth();
        int h = source.getHeight();
        int[] pixels = new int[w * h];
        source.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] tmp = new int[w * h];
        // Rows: each line is w pixels one apart, and line n starts n*w in.
        pass(pixels, tmp, w, h, 1, w);
        // Columns read the row-blurred tmp, so the blur spreads both ways. Each column is h pixels
        // w apart, and column n starts n in.
        pass(tmp, pixels, h, w, w, 1);
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    /** Blurs each line of length len (step between its pixels) of the lines count lines. */
    private void pass(int[] in, int[] out, int len, int lines, int step, int lineStep) {
        // The window size divides each sum. Radius 2 averages 5 samples.
        int span = 2 * radius + 1;
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            for (int i = 0; i < len; i++) {
                int a = 0, r = 0, g = 0, b = 0;
                for (int k = -radius; k <= radius; k++) {
                    // Out-of-range neighbours clamp to the edge. Radius 2 at i = 0 samples indices
                    // 0, 0, 0, 1 and 2, which weights the edge pixel three times.
                    int j = Math.min(Math.max(i + k, 0), len - 1);
                    int c = in[base + j * step];
                    // The unsigned shift keeps alpha 255 from turning negative through sign
                    // extension.
                    a += c >>> 24;
                    r += (c >> 16) & 0xff;
                    g += (c >> 8) & 0xff;
                    b += c & 0xff;
                }
                // Integer division truncates each average. Every channel stays within 0..255, so
                // the shifted fields never overlap.
                out[base + i * step] = (a / span) << 24 | (r / span) << 16 | (g / span) << 8 | (b / span);
            }
        }
    }
}
