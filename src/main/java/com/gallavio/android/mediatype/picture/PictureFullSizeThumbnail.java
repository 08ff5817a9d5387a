/*
 * Shows a picture thumbnail that covers its whole parent. The inherited PictureDimensionThumbnail
 * constructor sizes it from the preview size, but the setLayoutParams override below replaces
 * whatever it is given with MATCH_PARENT in both directions.
 */
package com.gallavio.android.mediatype.picture;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.platform.ServiceLocator;

import com.gallavio.util.Dimension;

/**
 * Used to display thumbnails of pictures considered to be of maximum size.
 * The thumbnail always fills its parent.
 */
public class PictureFullSizeThumbnail extends PictureDimensionThumbnail {

    public PictureFullSizeThumbnail(Activity activity) {
        super(activity);
    }

    @Override
    protected Dimension getDimension() {
        return ServiceLocator.getUtils().getPreviewSize();
    }

    /**
     * The passed params are ignored. This also catches the call made by the
     * PictureDimensionThumbnail constructor, so the preview dimension from getDimension never
     * reaches the layout.
     */
    @Override
    public void setLayoutParams(ViewGroup.LayoutParams layoutParams) {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        super.setLayoutParams(lp);
    }

    @Override
    protected int[] computeMeasuredSize(int widthMeasureSpec, int heightMeasureSpec) {
        return new int[] {widthMeasureSpec, heightMeasureSpec};
    }

    @Override
    protected Drawable loadDefaultBorder(Context context) {
        return null;
    }
}
