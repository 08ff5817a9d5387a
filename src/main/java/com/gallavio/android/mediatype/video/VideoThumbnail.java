/*
 * Grid and list thumbnail for videos. The bitmap comes from the MediaStore mini thumbnail. After
 * the inherited image loading, it fills in the duration label and the play image's background
 * through runOnUi. The load's handle lets that update be skipped when the handle is no longer
 * active, and reset2 blanks the duration label before the inherited reset.
 */
package com.gallavio.android.mediatype.video;

import android.app.Activity;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.gallavio.android.source.media.ThumbnailItemView;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.util.StringUtils;
import com.gallavio.zefiro.R;

import media.MediaItem;
import media.VideoItem;

/**
 * This class implements a portion of the graphical user interface for a
 * GridView, i.e. a single thumbnail. The layout is defined in this class also.
 */
public class VideoThumbnail extends ThumbnailItemView {

    public VideoThumbnail(Activity activity) {
        super(activity);
    }

    /**
     * A null handle always applies the item. A non-null handle must still be active, otherwise the
     * update is dropped.
     */
    private void setItemIfReady(ThumbnailView.ThumbnailHandle handle, MediaItem item) {
        if (handle != null && !handle.isActive()) {
            return;
        }
        setItemInternal(item);
    }

    /**
     * Non-video items are ignored. Each view lookup is null-checked, so layouts without the
     * duration label or play image still work.
     */
    private void setItemInternal(MediaItem item) {
        if (item instanceof VideoItem) {
            VideoItem videoItem = (VideoItem) item;
            int duration = videoItem.getDuration();
            // A duration of 0 or less leaves the label unchanged, for example blank after reset2.
            if (duration > 0) {
                TextView tvDuration = (TextView) findViewById(R.id.videothumbnail_lblduration);
                if (tvDuration != null) {
                    tvDuration.setText(StringUtils.formatDuration(duration));
                }
            }
            View view = findViewById(R.id.videothumbnail_img_play);
            if (view != null) {
                // Transcodable videos get the selector background, and all others get the disabled
                // background.
                if (videoItem.isTranscodable()) {
                    view.setBackgroundResource(R.drawable.videothumb_play_selector);
                } else {
                    view.setBackgroundResource(R.drawable.videothumb_play_disabled_bg);
                }
            }
        }
    }

    @Override
    protected Bitmap loadProviderBitmap(long itemId) {
        return MediaStore.Video.Thumbnails.getThumbnail(getContext().getContentResolver(),
                itemId, MediaStore.Video.Thumbnails.MINI_KIND, null);
    }

    @Override
    public void reset2() {
        TextView tvDuration = (TextView) findViewById(R.id.videothumbnail_lblduration);
        if (tvDuration != null) {
            tvDuration.setText("");
        }

        super.reset2();
    }

    /**
     * The inherited load runs first. The duration and play-image update is then queued through
     * runOnUi with the same handle and item.
     */
    @Override
    public void setThumbnailImage(final MediaItem item, final ThumbnailView.ThumbnailHandle handle) {
        super.setThumbnailImage(item, handle);

        runOnUi(() -> setItemIfReady(handle, item));
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.vwvideothumbnail;
    }

    @Override
    protected int getThumbnailImageResourceId() {
        return R.id.videothumbnail_imgthumb;
    }

    @Override
    protected int getPlaceHolderResourceId() {
        return R.drawable._batch_azf_loading;
    }

    @Override
    protected int getSelectedOverlayLayout() {
        return R.layout.vwthumbnailselectedoverlaygallery;
    }

    @Override
    protected int getThumbnailFixedImageResourceId() {
        return -1;
    }
}
