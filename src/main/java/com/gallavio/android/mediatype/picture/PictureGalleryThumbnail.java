/*
 * Builds a picture thumbnail with marks disabled whose layout params match the parent in both
 * directions, so it takes the full space of the container that holds it.
 */
package com.gallavio.android.mediatype.picture;

import android.app.Activity;
import android.view.ViewGroup;

/**
 * Display the selected picture.
 */
public class PictureGalleryThumbnail extends PictureThumbnail {

    public PictureGalleryThumbnail(Activity activity) {
        super(activity);
        setMarksEnabled(false);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        setLayoutParams(lp);
    }
}
