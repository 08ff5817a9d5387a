/*
 * Keeps one placeholder bitmap, decoded from resources on the first request and cached in a static
 * field for later calls, plus a flag test on an entity's share state.
 */
package com.altarel.IMP.ui.viewcontroller;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.res.DrawableIds;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.ui.application.AppState;

public final class MediaPlaceholderUtil {
    private static Bitmap placeholderBitmap;

    public static Bitmap getPlaceholderBitmap() {
        if (placeholderBitmap == null) {
            Resources resources = AppState.getInstance().getResources();
            placeholderBitmap = BitmapFactory.decodeResource(resources, DrawableIds.placeholder);
        }

        return placeholderBitmap;
    }

    /**
     * True only when mask 4 is set and mask 1 is clear: state 4 gives true, while 5 and 0 give
     * false.
     */
    public static boolean isShareRestricted(MediaEntity entity) {
        int shareState = entity.getShareState();
        return (shareState & 4) != 0 &&
                (shareState & 1) == 0;
    }
}
