/*
 * Static helpers that scale or crop a bitmap into a new mutable bitmap, never the input itself.
 * Sizes are clamped to at least 1 pixel.
 */
package app.media4;

import android.graphics.Bitmap;
import android.graphics.Rect;

public class BitmapResizer {
    public static Bitmap scaleByFactor(Bitmap bitmap, float factor) {
        int w = (int)(bitmap.getWidth() * factor);
        int h = (int)(bitmap.getHeight() * factor);

        // createScaledBitmap rejects zero sizes; this clamp keeps tiny factors valid.
        w = Math.max(w, 1);
        h = Math.max(h, 1);

        bitmap = scaleBitmap(bitmap, w, h, true);

        return bitmap;
    }

    public static Bitmap scaleToSquare(Bitmap bitmap, int max) {
        return scaleToCover(bitmap, max, max);
    }

    /**
     * Fits the bitmap inside w×h while keeping its aspect ratio. For example, 400×200 into 100×100
     * gives aspect 2 over rect 1, so h becomes 50 and the result is 100×50.
     */
    public static Bitmap scaleToCover(Bitmap bitmap, int w, int h) {
        float aspect = (float)bitmap.getWidth() / (float)bitmap.getHeight();
        float rect = (float)w / (float)h;

        if (rect < aspect)
            h = Math.max((int)((float)w / aspect), 1);
        else
            w = Math.max((int)((float)h * aspect), 1);

        bitmap = scaleBitmap(bitmap, w, h, true);

        return bitmap;
    }

    public static Bitmap cropRegionClamped(Bitmap bitmap, int x, int y, int w, int h) {
        // Moves the origin inside the bitmap and trims width and height to the right and bottom
        // edges. The region is never smaller than 1×1.
        x = Math.max(Math.min(x, bitmap.getWidth() - 1), 0);
        y = Math.max(Math.min(y, bitmap.getHeight() - 1), 0);
        w = Math.max(Math.min(w, bitmap.getWidth() - x), 1);
        h = Math.max(Math.min(h, bitmap.getHeight() - y), 1);

        return cropBitmap(bitmap, x, y, w, h);
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int w, int h, boolean filter) {
        Bitmap resized = Bitmap.createScaledBitmap(bitmap, w, h, filter);

        // Bitmap may return the source itself when nothing changes; copying keeps the rule that
        // callers own a separate, mutable result.
        if (resized == bitmap)
            resized = bitmap.copy(bitmap.getConfig(), true);

        return resized;
    }

    public static Bitmap cropToRect(Bitmap bitmap, Rect rect) {
        return cropRegionClamped(bitmap, rect.left, rect.top, rect.width(), rect.height());
    }

    private static Bitmap cropBitmap(Bitmap bitmap, int x, int y, int w, int h) {
        Bitmap resized = Bitmap.createBitmap(bitmap, x, y, w, h);

        if (resized == bitmap)
            resized = bitmap.copy(bitmap.getConfig(), true);

        return resized;
    }
}
