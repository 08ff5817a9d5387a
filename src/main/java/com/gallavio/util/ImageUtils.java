package com.gallavio.util;

import android.graphics.BitmapFactory;

/**
 * Reads facts about image files without decoding their pixels.
 */
public final class ImageUtils {

    private ImageUtils() {
    }

    /** The width and height of the image at path (a file path or file:// url); 0x0 if unreadable. */
    public static Size getImageSize(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path.startsWith("file://") ? path.substring(7) : path, options);
        return new Size(Math.max(options.outWidth, 0), Math.max(options.outHeight, 0));
    }
}
