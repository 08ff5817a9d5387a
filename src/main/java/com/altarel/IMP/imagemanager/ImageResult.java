package com.altarel.IMP.imagemanager;

import android.graphics.Bitmap;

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
}
