/*
 * Video thumbnail with marks disabled that fills its parent. VideoMediaType uses it for the
 * full-size view.
 */
package com.gallavio.android.mediatype.video;

import android.app.Activity;
import android.widget.FrameLayout;

/**
 * Video thumbnail without marks that fills its parent.
 */
public class VideoGalleryThumbnail extends VideoThumbnail {

    public VideoGalleryThumbnail(Activity activity) {
        super(activity);
        setMarksEnabled(false);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        setLayoutParams(lp);
    }

    /**
     * Returns the incoming measure specs unchanged instead of the inherited size computation.
     */
    @Override
    protected int[] computeMeasuredSize(int widthMeasureSpec, int heightMeasureSpec) {
        return new int[]{widthMeasureSpec, heightMeasureSpec};
    }
}
