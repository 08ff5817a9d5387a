/*
 * Holds per-request image settings in public fields, made with create() and filled in before being
 * passed to an ImageLoader; left untouched, every field means a plain load.
 */
package com.gallavio.domain.service;

import android.graphics.Bitmap;

public class ImageLoadOptions {
    public boolean cropToCenter = false;
    public boolean noFade = false;
    public boolean noCache = false;
    public boolean centerInside = false;
    /**
     * Zero means no placeholder, and PicassoImageLoader skips it; any other value is passed on as
     * a placeholder resource id.
     */
    public int placeholderRes = 0;
    public Transformation transformation = null;

    public static ImageLoadOptions create() {
        return new ImageLoadOptions();
    }

    /**
     * A transform that does not depend on any image library. PicassoImageLoader passes getKey to
     * Picasso as the transformation key, so transforms that give different output need different
     * keys.
     */
    public interface Transformation {
        String getKey();
        Bitmap transform(Bitmap bitmap);
    }
}
