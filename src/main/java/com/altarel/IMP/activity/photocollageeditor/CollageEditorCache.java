package com.altarel.IMP.activity.photocollageeditor;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * The pictures the collage editor's cells loaded, by URL and size, so that redrawn pages and
 * layouts don't load them again. Emptied when the collage activity ends.
 */
public final class CollageEditorCache {

    private static final LruCache<String, Bitmap> bitmaps = new LruCache<String, Bitmap>(32 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    private CollageEditorCache() {
    }

    static String key(String url, int width, int height) {
        return url + "@" + width + "x" + height;
    }

    static Bitmap get(String key) {
        return bitmaps.get(key);
    }

    static void put(String key, Bitmap bitmap) {
        bitmaps.put(key, bitmap);
    }

    public static void clear() {
        bitmaps.evictAll();
    }
}
