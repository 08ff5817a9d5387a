/*
 * Renders an album row as a cover image with two vertical bars, all tinted with a color that the
 * customization derives from the item's size. createImageView inflates the row layout, keeps
 * references to the cover and the bars, and attaches the row on the UI thread. setThumbnailImage
 * later computes the color and applies it on the UI thread. loadProviderBitmap returns null and
 * loadThumbnail does nothing, so no bitmap is fetched here.
 */
package com.gallavio.android.mediatype.audio;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.gallavio.android.source.media.MediaBaseThumbnailView;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.ui.view.ThumbnailView.ThumbnailHandle;
import com.gallavio.zefiro.R;

import media.MediaItem;

public class AlbumRowThumbnailView extends MediaBaseThumbnailView {
    /**
     * Set only in createImageView and used by the tint runnable, so createImageView must have run
     * before setThumbnailImage.
     */
    private ImageView coverImage;
    private ImageView verticalLine1;
    private ImageView verticalLine2;

    public AlbumRowThumbnailView(Activity activity) {
        super(activity);
        setMarksEnabled(false);
    }

    @Override
    public void setThumbnailImage(MediaItem item, final ThumbnailHandle handle){
        super.setThumbnailImage(item, handle);
        long gallerySize = item.getSize();
        final int color = Controller.getInstance().getCustomization().getTrackIconColor(gallerySize);
        runOnUi(new Runnable() {
            @Override
            public void run() {
                // A null handle always applies the tint; a handle that is no longer active drops
                // it, so a stale request does not repaint the row.
                if (null != handle && !handle.isActive()) {
                    return;
                }
                // SRC replaces the bar backgrounds with the solid color, while SRC_IN below keeps
                // the indicator layer's shape and fills only its opaque pixels.
                verticalLine1.getBackground().setColorFilter(color, PorterDuff.Mode.SRC);
                verticalLine2.getBackground().setColorFilter(color, PorterDuff.Mode.SRC);
                // Assumes the cover background is a LayerDrawable holding an audio_color_indicator
                // layer; otherwise the cast or the null layer throws.
                LayerDrawable layerDrawable = (LayerDrawable) coverImage.getBackground();
                Drawable colorIndicator = layerDrawable.findDrawableByLayerId(R.id.audio_color_indicator);
                colorIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
        });
    }

    @Override
    protected int getPlaceHolderResourceId() {
        return 0;
    }

    @Override
    public void setHighlighted(boolean highlighted) {
    }

    @Override
    protected Bitmap loadProviderBitmap(long id) {
        return null;
    }

    @Override
    protected ImageView createImageView(Activity activity) {
        // Inflated without a parent; the row is attached later on the UI thread, and the cover
        // ImageView is returned as this view's image.
        final View rowView = LayoutInflater.from(getContext()).inflate(R.layout.vwaudiolabelcover, null);
        coverImage = (ImageView)rowView.findViewById(R.id.audiothumb_imgcover);
        verticalLine1 = (ImageView)rowView.findViewById(R.id.audiothumb_vertical_line1);
        verticalLine2 = (ImageView)rowView.findViewById(R.id.audiothumb_vertical_line2);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                addView(rowView);
            }
        });
        return coverImage;
    }

    @Override
    public void loadThumbnail(ThumbnailHandle handle) {
    }

}
