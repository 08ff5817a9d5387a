/*
 * Displays a track as title and artist labels over a fixed image filled with a size-based color,
 * and forwards play-state changes to a PlayingAnimationView. setThumbnailImage subscribes to
 * upload and download-to-gallery messages, posts the label and color update to the UI thread, then
 * refreshes overlays. Layout and view ids come from the resource getters at the bottom.
 */
package com.gallavio.android.mediatype.audio;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.media3.PlayingAnimationView;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.source.media.ThumbnailItemView;
import com.gallavio.client.engine.DownloadToGalleryTaskMessage;
import com.gallavio.client.engine.UploadTaskMessage;
import com.gallavio.client.ui.view.ThumbnailView.ThumbnailHandle;
import com.gallavio.util.StringUtils;
import com.gallavio.zefiro.R;

import media.AudioItem;
import media.MediaItem;

import ui.ListActions;

import eventbus.EventBus;

@SuppressWarnings("ResourceType")
public class MusicThumbnailView extends ThumbnailItemView implements ListActions {
    /**
     * Created in the constructor with this view, and receives every markAs call unchanged.
     */
    private final PlayingAnimationView playStateHelper;

    public MusicThumbnailView(Activity activity) {
        super(activity);
        playStateHelper = new PlayingAnimationView(activity, this);
    }

    private void scheduleNoOp() {
        // Posts an empty task to the UI thread
        runOnUi(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    private void setItemInternal(MediaItem item) {
        if ((item instanceof AudioItem)) {
            AudioItem audioItem = (AudioItem)item;
            String title;
            // Despite the local names, the musicthumbnail_lbltitle label gets the item's title and
            // musicthumbnail_lblartist gets its artist.
            String artist = audioItem.getTitle();
            title = audioItem.getArtist();

            TextView lblTitle = (TextView) findViewById(R.id.musicthumbnail_lbltitle);
            // An empty value hides its label with GONE so it takes no space. Otherwise the trimmed
            // text is shown and the label is made visible again, since an earlier item may have
            // hidden it.
            if(StringUtils.isEmpty(artist)) {
                lblTitle.setVisibility(View.GONE);
            } else {
                lblTitle.setVisibility(View.VISIBLE);
                lblTitle.setText(artist.trim());
                applyEllipsize(lblTitle);
            }
            TextView lblArtist = (TextView) findViewById(R.id.musicthumbnail_lblartist);
            if(StringUtils.isEmpty(title)) {
                lblArtist.setVisibility(View.GONE);
            } else {
                lblArtist.setVisibility(View.VISIBLE);
                lblArtist.setText(title.trim());
            }

            // The fixed image may be absent from the layout, so the color is applied only when the
            // image is found.
            ImageView backgroundImage = ((ImageView)findViewById(getThumbnailFixedImageResourceId()));
            int color = AppInitializer.getInstanceCompat(getContext()).getCustomization().getTrackIconColor(item.getSize());
            if (backgroundImage != null) {
                backgroundImage.setBackgroundColor(color);
            }
        }
    }

    @Override
    public void setThumbnailImage(MediaItem item, final ThumbnailHandle handle) {
        // Both subscriptions are made on every call, using the listeners from the base class
        // getters.
        super.setThumbnailImage(item, handle);
        //noinspection unchecked
        EventBus.getInstance().subscribe(UploadTaskMessage.class, getUploadMessageListener());
        //noinspection unchecked
        EventBus.getInstance().subscribe(DownloadToGalleryTaskMessage.class, getDownloadMessageListener());
        runOnUi(new Runnable() {
            @Override
            public void run() {
                // Skips the update when the handle is no longer active; a null handle always
                // updates.
                if (null != handle && !handle.isActive()) {
                    return;
                }
                setItemInternal(item);
            }
        });
        // Runs on the calling thread, outside the handle check.
        updateOverlays();
    }

    @Override
    protected int getPlaceHolderResourceId() {
        return -1;
    }

    @Override
    public void markAsPreparing() {
        playStateHelper.markAsPreparing();
    }

    @Override
    public void markAsPlaying() {
        playStateHelper.markAsPlaying();
    }

    @Override
    public void markAsNonPlaying() {
        playStateHelper.markAsNonPlaying();
    }

    @Override
    protected Bitmap loadProviderBitmap(long id) {
        return null;
    }

    @Override
    protected ImageView createImageView(Activity activity) {
        ImageView view = super.createImageView(activity);
        scheduleNoOp();
        return view;
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.vwmusicthumbnail;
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
