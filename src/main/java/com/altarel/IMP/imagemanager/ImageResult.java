/*
 * Wraps a decoded Bitmap and builds the Matrix that draws it upright and scaled to cover a target
 * size.
 */
package com.altarel.IMP.imagemanager;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * A loaded image.
 */
public class ImageResult {

    private final Bitmap bitmap;

    public ImageResult(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public int getWidth() {
        return bitmap.getWidth();
    }

    public int getHeight() {
        return bitmap.getHeight();
    }

    /**
     * Turns the image upright for its EXIF orientation (3: 180 degrees, 6: 90 clockwise, 8: 90
     * counter-clockwise, others: as is), then scales it to cover width x height.
     */
    public Matrix getTransformMatrix(int width, int height, int orientation) {
        Matrix matrix = new Matrix();
        float w = bitmap.getWidth();
        float h = bitmap.getHeight();
        if (orientation == 3) {
            matrix.postRotate(180, w / 2, h / 2);
        } else if (orientation == 6) {
            // Turning about the origin moves the image into negative x, so shifting by the height
            // brings it back; width and height then swap, e.g. 400x300 becomes 300x400.
            matrix.postRotate(90);
            matrix.postTranslate(h, 0);
            w = h;
            h = bitmap.getWidth();
        } else if (orientation == 8) {
            matrix.postRotate(-90);
            matrix.postTranslate(0, w);
            w = h;
            h = bitmap.getWidth();
        }
        // The larger ratio makes the image cover the target, overflowing one side; e.g. 300x400
        // into 600x600 gives max(2, 1.5) = 2, so 600x800.
        float scale = Math.max(width / w, height / h);
        matrix.postScale(scale, scale);
        return matrix;
    }
}
