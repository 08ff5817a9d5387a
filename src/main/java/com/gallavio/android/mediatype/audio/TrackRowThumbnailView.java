/*
 * Draws a track row with a title, an artist-and-album subtitle, a size-colored cover, and overlays
 * for selection, highlight and play state. createImageView inflates the row, keeps its child
 * views, attaches the row and a state icon from stateBroadcaster on the UI thread, and installs a
 * touch handler. setThumbnailImage formats the text and color and hands them to updateInfo, which
 * applies them on the UI thread unless the handle is stale. Selection and highlight are also
 * applied on the UI thread. Play-state calls go to a PlayingAnimationView, and the playing state
 * also starts an equalizer animation.
 */
package com.gallavio.android.mediatype.audio;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.media3.PlayingAnimationView;
import app.thumbnail.state.ThumbnailStateView;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.source.media.MediaBaseThumbnailView;
import com.gallavio.client.ui.view.ThumbnailView.ThumbnailHandle;
import com.gallavio.util.LogUtils;
import com.gallavio.util.StringUtils;
import com.gallavio.zefiro.R;

import media.AudioItem;
import media.MediaItem;

import messages.MessageLookup;

import ui.ListActions;

@SuppressWarnings("ResourceType")
public class TrackRowThumbnailView extends MediaBaseThumbnailView implements ListActions {

    /**
     * These view fields have no initializers and are set only in createImageView. The posted
     * runnables dereference them, so that method must run before any update.
     */
    private TextView titleLabel;
    private TextView subtitleLabel;
    private ImageView coverImage;
    private ImageView equalizerImage;
    private FrameLayout preparingContainer;
    private View selectedOverlay;
    private View highlightedOverlay;
    private View selectedCheckmark;
    /**
     * Initialized after the superclass constructor returns, so it is still null in anything that
     * constructor calls.
     */
    private final PlayingAnimationView playStateHelper = new PlayingAnimationView(getActivity(), this);

    public TrackRowThumbnailView(Activity activity) {
        super(activity);
    }

    /**
     * Sets titleLabel from the first argument and subtitleLabel from the second. setThumbnailImage
     * passes the track title first and the artist line second, so titleLabel shows the title.
     */
    private void updateInfo(String artist, String title, int color, final ThumbnailHandle handle) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                if (null != handle && !handle.isActive()) {
                    return;
                }
                titleLabel.setText(artist);
                subtitleLabel.setText(title);
                // The preparing container and the cover's indicator layer share the color; the
                // cover background must be a LayerDrawable with audio_color_indicator.
                preparingContainer.setBackgroundColor(color);
                LayerDrawable layerDrawable = (LayerDrawable) coverImage.getBackground();
                Drawable colorIndicator = layerDrawable.findDrawableByLayerId(R.id.audio_color_indicator);
                colorIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
        });
    }

    @Override
    public void reset2() {
        // Labels are cleared before the base reset so no previous text remains.
        titleLabel.setText("");
        subtitleLabel.setText("");
        super.reset2();
    }

    @Override
    public void setThumbnailImage(MediaItem item, final ThumbnailHandle handle) {
        super.setThumbnailImage(item, handle);
        if ((item instanceof AudioItem)) {
            AudioItem audioItem = (AudioItem)item;
            String title;
            String artist = audioItem.getArtist();
            title = audioItem.getTitle();
            String album = audioItem.getAlbum();
            AppInitializer initializer = AppInitializer.getInstanceCompat(getContext());
            MessageLookup localization = initializer.getLocalization();
            int color = initializer.getCustomization().getTrackIconColor(item.getSize());

            // For example, an empty artist with album "Live" gives the unknown-artist message
            // followed by " (Live)". Artist "X" with an empty album gives just "X".
            if (StringUtils.isEmpty(artist)) {
                artist = localization.getMessage("musicview_unknown_artist");
            }

            if(StringUtils.isNotEmpty(album)) {
                artist = artist + " (" + album + ")";
            }

            updateInfo(title, artist, color, handle);
            // Overlays are refreshed only for audio items, right after the UI update is posted.
            updateOverlays();
        }
    }

    @Override
    protected int getPlaceHolderResourceId() {
        return R.drawable.track_background;
    }

    @Override
    public void markAsPreparing() {
        LogUtils.debug("AudioRowThumbnailView", "markAsPreparing");
        playStateHelper.markAsPreparing();
    }

    @Override
    public void markAsPlaying() {
        LogUtils.debug("AudioRowThumbnailView", "markAsPlaying");
        playStateHelper.markAsPlaying();
        if (equalizerImage != null) {
            // Reuses the drawable already set on the equalizer and loads equalizer_animation only
            // when none is set. Either way it must be an AnimationDrawable, or the cast throws.
            AnimationDrawable animation = (AnimationDrawable) equalizerImage.getDrawable();
            if (animation == null) {
                Resources res = getResources();
                animation = (AnimationDrawable) res.getDrawable(R.drawable.equalizer_animation);
            }
            equalizerImage.setImageDrawable(animation);
            animation.start();
        }
    }

    @Override
    public void markAsNonPlaying() {
        LogUtils.debug("AudioRowThumbnailView", "markAsNonPlaying");
        playStateHelper.markAsNonPlaying();
        loadThumbnail(null);
    }

    @Override
    protected Bitmap loadProviderBitmap(long id) {
        return null;
    }

    @Override
    public void loadThumbnail(ThumbnailHandle handle) {

    }

    @Override
    public void setHighlighted(final boolean highlighted) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                // The highlight shows only on a row that is highlighted and not selected.
                if (!isItemSelected() && highlighted) {
                    highlightedOverlay.setVisibility(View.VISIBLE);
                } else {
                    highlightedOverlay.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void setItemSelected(final boolean value) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                // The base selection state changes inside the UI task together with the overlay
                // and the checkmark, so isItemSelected in setHighlighted sees the new value once
                // this task has run.
                TrackRowThumbnailView.super.setItemSelected(value);
                selectedOverlay.setVisibility(value ? View.VISIBLE : View.GONE);
                selectedCheckmark.setVisibility(value ? View.VISIBLE : View.GONE);
            }
        });
    }


    @Override
    protected ImageView createImageView(Activity activity) {
        // Inflated without a parent; it is added to this view later on the UI thread.
        final View rowView = LayoutInflater.from(getContext()).inflate(R.layout.vwmusictrack, null);
        subtitleLabel = (TextView) rowView.findViewById(R.id.two_lines_row_lbl_subtitle);
        titleLabel = (TextView) rowView.findViewById(R.id.two_lines_row_lbl_title);
        selectedOverlay = rowView.findViewById(R.id.rowlayout_overlay_selected);
        highlightedOverlay = rowView.findViewById(R.id.rowlayout_overlay_highlighted);
        selectedCheckmark = rowView.findViewById(R.id.rowlayout_selected_checkmark);
        coverImage = (ImageView) rowView.findViewById(R.id.musictrack_imgcover);
        equalizerImage = (ImageView) rowView.findViewById(R.id.musictrack_imgequalizer);
        preparingContainer = (FrameLayout) rowView.findViewById(R.id.musictrack_imgpreparing);

        final FrameLayout stateIconContainer = (FrameLayout) rowView.findViewById(R.id.musictrack_state_icon);
        // The state icon view comes from stateBroadcaster. It is attached on the UI thread in
        // the same task as the row.
        final ThumbnailStateView stateView = stateBroadcaster.createLayer(activity);
        stateView.setImageResource(R.drawable.all_layers_centered);

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                addView(rowView);
                stateIconContainer.addView(stateView);
            }
        });
        // Touches on the whole view go to TouchHandler; the cover ImageView is returned as the
        // thumbnail image.
        setOnTouchListener(new TouchHandler());
        return coverImage;
    }
}
