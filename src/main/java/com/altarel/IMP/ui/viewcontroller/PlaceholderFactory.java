package com.altarel.IMP.ui.viewcontroller;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * The placeholder art of the story screens' tiles, made for the host activity's context: the host
 * initializes it at start and releases it when it ends.
 */
public final class PlaceholderFactory {

    private static Context context;

    private PlaceholderFactory() {
    }

    public static synchronized void initialize(Context host) {
        context = host;
    }

    public static synchronized void release() {
        context = null;
    }

    private static Bitmap placeholderImage;

    /** The picture shown while a tile's art loads: one plain grey square. */
    public static synchronized Bitmap getPlaceholderImage() {
        if (placeholderImage == null) {
            placeholderImage = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
            placeholderImage.eraseColor(0xFF9E9E9E);
        }
        return placeholderImage;
    }

    private static final int[] PLACEHOLDER_COLORS = {0xFF37474F, 0xFF455A64, 0xFF546E7A, 0xFF607D8B};

    /** A background shade for a placeholder, picked by seed (so tiles next to each other differ). */
    public static int getPlaceholderColor(long seed) {
        return PLACEHOLDER_COLORS[(int) Math.abs(seed % PLACEHOLDER_COLORS.length)];
    }
}
