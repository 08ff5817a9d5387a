/*
 * Picture thumbnail that swaps in the mosaic layout and image view id, keeping the rest of
 * PictureThumbnail's behavior.
 */
package com.gallavio.android.mediatype.picture;

import android.app.Activity;

import com.gallavio.zefiro.R;

public class PictureMosaicThumbnail extends PictureThumbnail {

    public PictureMosaicThumbnail(Activity activity) {
        super(activity);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.vwpicture_mosaic_thumbnail;
    }

    @Override
    protected int getThumbnailImageResourceId() {
        return R.id.picturethumbnail_imgthumb_mosaic;
    }

    /**
     * Passes both measure specs back unchanged instead of the inherited size computation.
     */
    @Override
    protected int[] computeMeasuredSize(int widthMeasureSpec, int heightMeasureSpec) {
        return new int[]{widthMeasureSpec, heightMeasureSpec};
    }
}
