package com.altarel.IMP.animation;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.net.Uri;

/**
 * Loads an animation frame's photo (file or content URI), sampled down and turned upright by
 * its EXIF orientation.
 */
public class BitmapLoader {

    private final app.media4.BitmapLoader loader = new app.media4.BitmapLoader();
    private final ContentResolver resolver;

    public BitmapLoader(ContentResolver resolver) {
        this.resolver = resolver;
    }

    public Bitmap loadBitmap(Uri uri) {
        return loader.load(uri, resolver);
    }
}
