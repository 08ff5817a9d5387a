package com.altarel.realtimes.photoutils;

import android.graphics.Bitmap;

import com.altarel.IMP.photoeditor.filters.ColorFilterUtils.ColorFilterOption;

/**
 * Colour operations on a picture's ARGB pixels (the photo editor's adjust tool).
 */
public class PhotoUtils {

    private final Bitmap bitmap;

    public PhotoUtils(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * In place, per pixel: the colour filter, then brightness (a factor, 1 keeps), contrast
     * (0 keeps; 1 doubles the distance from mid grey) and saturation (a factor, 1 keeps, 0 grey).
     */
    public void adjustColors(int[] pixels, float brightness, float contrast, float saturation,
            ColorFilterOption filter) {
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            float r = (c >> 16) & 0xff;
            float g = (c >> 8) & 0xff;
            float b = c & 0xff;
            if (filter == ColorFilterOption.GRAYSCALE) {
                r = g = b = luminance(r, g, b);
            } else if (filter == ColorFilterOption.SEPIA) {
                float sr = 0.393f * r + 0.769f * g + 0.189f * b;
                float sg = 0.349f * r + 0.686f * g + 0.168f * b;
                float sb = 0.272f * r + 0.534f * g + 0.131f * b;
                r = sr;
                g = sg;
                b = sb;
            }
            r = (r * brightness - 128f) * (1f + contrast) + 128f;
            g = (g * brightness - 128f) * (1f + contrast) + 128f;
            b = (b * brightness - 128f) * (1f + contrast) + 128f;
            float lum = luminance(r, g, b);
            r = lum + (r - lum) * saturation;
            g = lum + (g - lum) * saturation;
            b = lum + (b - lum) * saturation;
            pixels[i] = (c & 0xff000000) | clamp(r) << 16 | clamp(g) << 8 | clamp(b);
        }
    }

    /**
     * In place: each channel moves towards its value on the tone curve by strength (1 takes the
     * curve's value).
     */
    public void autoenhance(int[] pixels, float[] curve, float strength) {
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            int r = (c >> 16) & 0xff;
            int g = (c >> 8) & 0xff;
            int b = c & 0xff;
            pixels[i] = (c & 0xff000000)
                    | clamp(r + (curve[r] - r) * strength) << 16
                    | clamp(g + (curve[g] - g) * strength) << 8
                    | clamp(b + (curve[b] - b) * strength);
        }
    }

    private static float luminance(float r, float g, float b) {
        return 0.299f * r + 0.587f * g + 0.114f * b;
    }

    private static int clamp(float v) {
        return Math.min(255, Math.max(0, Math.round(v)));
    }

    /**
     * The largest rect of the given width/height aspect inside the picture (stories5, for story
     * thumbnails). With useDetail it slides along the long side to where the picture has the most
     * detail (the largest sum of brightness differences between neighbouring pixels, on a 64-step
     * grid); otherwise it is centred.
     */
    public android.graphics.Rect smartCrop(float aspect, boolean useDetail) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int cw = Math.min(w, Math.round(h * aspect));
        int ch = Math.min(h, Math.round(w / aspect));
        int bestX = (w - cw) / 2;
        int bestY = (h - ch) / 2;
        if (useDetail && (w > cw || h > ch)) {
            boolean horizontal = w > cw;
            int span = horizontal ? w - cw : h - ch;
            float best = -1;
            for (int step = 0; step <= 64; step++) {
                int offset = span * step / 64;
                float detail = detail(horizontal ? offset : 0, horizontal ? 0 : offset, cw, ch);
                if (detail > best) {
                    best = detail;
                    bestX = horizontal ? offset : 0;
                    bestY = horizontal ? 0 : offset;
                }
            }
        }
        return new android.graphics.Rect(bestX, bestY, bestX + cw, bestY + ch);
    }

    private float detail(int x, int y, int w, int h) {
        int stepX = Math.max(1, w / 32);
        int stepY = Math.max(1, h / 32);
        float sum = 0;
        for (int j = y; j + stepY < y + h; j += stepY) {
            for (int i = x; i + stepX < x + w; i += stepX) {
                int c = bitmap.getPixel(i, j);
                int right = bitmap.getPixel(i + stepX, j);
                int below = bitmap.getPixel(i, j + stepY);
                float lum = luminance((c >> 16) & 0xff, (c >> 8) & 0xff, c & 0xff);
                sum += Math.abs(lum - luminance((right >> 16) & 0xff, (right >> 8) & 0xff, right & 0xff))
                        + Math.abs(lum - luminance((below >> 16) & 0xff, (below >> 8) & 0xff, below & 0xff));
            }
        }
        return sum;
    }
}
