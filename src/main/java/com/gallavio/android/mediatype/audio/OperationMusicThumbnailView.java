/*
 * Placeholder view for an audio item that shows no text: it only fills the fixed thumbnail image
 * with the size-based track color, with marks disabled. setThumbnailImage posts the color update
 * to the UI thread, where setItemIfVisible skips it for an inactive handle, and then refreshes
 * overlays directly.
 */
package com.gallavio.android.mediatype.audio;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.source.media.ThumbnailItemView;
import com.gallavio.client.ui.view.ThumbnailView.ThumbnailHandle;
import com.gallavio.zefiro.R;

import media.AudioItem;
import media.MediaItem;

public class OperationMusicThumbnailView extends ThumbnailItemView {

    public OperationMusicThumbnailView(Activity activity) {
        super(activity);
        setMarksEnabled(false);
    }

    private void setItemIfVisible(ThumbnailHandle handle, MediaItem item) {
        // A null handle counts as active; non-audio items leave the view unchanged.
        if (handle == null || handle.isActive()) {
            setItemInternal(item);
        }
    }

    private void setItemInternal(MediaItem item) {
        if ((item instanceof AudioItem)) {
            setColorFromSize(item.getSize());
        }
    }

    @Override
    public void setThumbnailImage(final MediaItem item, final ThumbnailHandle handle) {
        super.setThumbnailImage(item, handle);

        runOnUi(() -> setItemIfVisible(handle, item));
        updateOverlays();
    }

    /**
     * Public, so the color can also be set without an item; nothing visible changes when the
     * layout lacks the fixed image.
     */
    public void setColorFromSize(Long gallerySize) {
        ImageView backgroundImage = ((ImageView)findViewById(getThumbnailFixedImageResourceId()));

        int color = AppInitializer.getInstanceCompat(getContext()).getCustomization().getTrackIconColor(gallerySize);
        if (backgroundImage != null) {
            backgroundImage.setBackgroundColor(color);
        }
    }

    @Override
    protected int getPlaceHolderResourceId() {
        return -1;
    }

    @Override
    protected Bitmap loadProviderBitmap(long id) {
        return null;
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.vwmusicthumbnail_operation;
    }

    @Override
    protected int getThumbnailFixedImageResourceId() {
        return R.id.musicthumbnail_fixedimgthumb;
    }

    @Override
    protected int getThumbnailImageResourceId() {
        return -1;
    }
}
