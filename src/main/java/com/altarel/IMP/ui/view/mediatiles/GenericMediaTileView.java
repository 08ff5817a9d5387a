package com.altarel.IMP.ui.view.mediatiles;

import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * The media tiles of the story screens; their sizes follow the screen the host activity measured.
 */
public class GenericMediaTileView {

    private static float density = 1f;
    private static int screenWidth;

    /** Records the screen's density and width (px) for the tiles' sizes. */
    public static void initMetrics(Resources resources, DisplayMetrics metrics) {
        density = metrics.density;
        screenWidth = Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
