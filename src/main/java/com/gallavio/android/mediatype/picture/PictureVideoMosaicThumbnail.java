/*
 * Video thumbnail for the mosaic layout that also lets callers toggle the play image.
 * VideoMediaType uses it for the mosaic2 view, and VideoHiddenPlayThumbnail extends it.
 */
package com.gallavio.android.mediatype.picture;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import com.gallavio.android.mediatype.video.VideoThumbnail;
import com.gallavio.zefiro.R;

public class PictureVideoMosaicThumbnail extends VideoThumbnail {

    public PictureVideoMosaicThumbnail(Activity activity) {
        super(activity);
    }

    /**
     * A true argument sets the play image to GONE and false sets it to VISIBLE. The layout must
     * contain videothumbnail_img_play, since the result of findViewById is used without a null
     * check.
     */
    private void setPlayButtonVisible(boolean show) {
        ImageView playImageView =
                (ImageView) findViewById(R.id.videothumbnail_img_play);
        if (show) {
            playImageView.setVisibility(View.GONE);
        } else {
            playImageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Defers the change to runOnUi. Passing true hides the play image.
     */
    protected void updatePlayButton(final boolean hide) {
        runOnUi(() -> setPlayButtonVisible(hide));
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.vwvideo_mosaic_thumbnail;
    }

    @Override
    protected int getThumbnailImageResourceId() {
        return R.id.videothumbnail_imgthumb_mosaic;
    }

    @Override
    protected int[] computeMeasuredSize(int widthMeasureSpec, int heightMeasureSpec) {
        return new int[]{widthMeasureSpec, heightMeasureSpec};
    }
}
