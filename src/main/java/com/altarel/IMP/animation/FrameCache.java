package com.altarel.IMP.animation;

import android.graphics.Bitmap;
import android.net.Uri;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The animation's frames, decoded once and kept while the editor is open.
 */
public class FrameCache {

    private final BitmapLoader loader;
    private final Map<Uri, Bitmap> bitmaps = new ConcurrentHashMap<>();

    public FrameCache(BitmapLoader loader) {
        this.loader = loader;
    }

    /** Decodes the frame and keeps it; null when it can't be decoded. */
    public Bitmap load(Uri uri) {
        Bitmap bitmap = loader.loadBitmap(uri);
        if (bitmap != null) {
            bitmaps.put(uri, bitmap);
        }
        return bitmap;
    }

    public Bitmap getBitmap(Uri uri) {
        return bitmaps.get(uri);
    }
}
