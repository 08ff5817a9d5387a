/*
 * Shows an artist row made of a name, a localized track count, and a cover with two bars tinted by
 * a size-based color. The constructor requires an ArtistTracksController, whose artist cursor
 * supplies the count for named artists and whose active table is queried for the count of tracks
 * with no artist. setThumbnailImage picks the label and the count, then updateRow applies them on
 * the UI thread after checking the handle. createImageView must have filled the view fields first.
 */
package com.gallavio.android.mediatype.audio;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.activities.ArtistTracksController;
import com.gallavio.android.source.media.MediaBaseThumbnailView;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FullSourceViewController;
import com.gallavio.client.ui.view.ThumbnailView.ThumbnailHandle;
import com.gallavio.util.LogUtils;
import com.gallavio.zefiro.R;

import storage.SqlTable;

import media.AudioItem;
import media.MediaItem;

import java.io.IOException;

public class ArtistRowThumbnailView extends MediaBaseThumbnailView {
    private TextView titleLabel;
    private TextView subtitleLabel;
    private ImageView coverImage;
    private ImageView firstLine;
    private ImageView secondLine;

    private ArtistTracksController controller;

    public ArtistRowThumbnailView(Activity activity, FullSourceViewController controller) {
        super(activity);
        setMarksEnabled(false);
        // Throws ClassCastException if the given controller is not an ArtistTracksController.
        this.controller = (ArtistTracksController) controller;
    }

    /**
     * Counts rows of the active table whose trackArtist is NULL or matches the empty quoted value,
     * for the shared various-artists row; an IOException is logged and yields 0.
     */
    private int getCountOfItemsWithNull() {
        int result = 0;
        try {
            SqlTable fetcher = (SqlTable) controller.getActiveTable();
            result = fetcher.countWhere("(\"trackArtist\" IS NULL) OR (\"trackArtist\" IS \"\")");
        } catch (IOException e) {
            LogUtils.error(e.getMessage());
        }
        return result;
    }


    private Cursor getCursor() {
        return controller.getArtistCursor();
    }

    /**
     * Reads column 2 of the artist cursor, at whatever row it currently points to, as the track
     * count; an IllegalStateException from the cursor gives 0, so the row then shows a zero count.
     */
    private long getItemsCount() {
        try {
            return getCursor().getLong(2);
        } catch (IllegalStateException e) {
            return 0;
        }
    }

    private void addRowView(View rowView) {
        addView(rowView);
    }

    private void  updateRow(final String artist, final String count, final ThumbnailHandle handle, final int color) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                // A null handle always updates; an inactive handle means the request is stale, and
                // nothing is changed.
                if (null != handle && !handle.isActive()) {
                    return;
                }
                titleLabel.setText(artist);
                subtitleLabel.setText(count);
                firstLine.getBackground().setColorFilter(color, PorterDuff.Mode.SRC);
                secondLine.getBackground().setColorFilter(color, PorterDuff.Mode.SRC);
                // The cover background must be a LayerDrawable with an audio_color_indicator
                // layer, or this throws.
                LayerDrawable layerDrawable = (LayerDrawable) coverImage.getBackground();
                Drawable colorIndicator = layerDrawable.findDrawableByLayerId(R.id.audio_color_indicator);
                colorIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
        });
    }

    @Override
    public void setThumbnailImage(MediaItem item, final ThumbnailHandle handle) {
        super.setThumbnailImage(item, handle);
        // Items that are not AudioItem leave the row unchanged apart from the base class handling.
        if ((item instanceof AudioItem))  {
            AudioItem audioItem = (AudioItem)item;
            String artist = audioItem.getArtist();
            // The cursor count is read first and is replaced below when the artist is missing.
            int count = ((int)getItemsCount());
            // Null, empty, or the literal UNDEFINED all fall into one localized various-artists
            // row. For example, an item with a null artist shows that label and the null-or-empty
            // count instead of the cursor value.
            if (artist == null || artist.isEmpty() || "UNDEFINED".equals(artist)) {
                artist = Controller.getInstance().getSourceManager().getString("artists_row_various_artists");
                count = getCountOfItemsWithNull();
            }

            int color = AppInitializer.getInstanceCompat(getContext()).getCustomization().getTrackIconColor(item.getSize());
            // The count is passed as the index to the artists_row_track_amount message, which
            // turns it into the subtitle text.
            String countText = Controller.getInstance().getSourceManager().getIndexedMessage("artists_row_track_amount", count);

            updateRow(artist, countText, handle, color);
        }
    }

    @Override
    protected int getPlaceHolderResourceId() {
        return R.drawable.cover_audio_phone;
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
        LayoutInflater inflater = LayoutInflater.from(activity);
        // Inflated unattached (attachToRoot false); runOnUi adds it to this view, and the cover is
        // returned as the thumbnail image.
        final View rowView = inflater.inflate(R.layout.lay_artist_row, null, false);
        titleLabel = (TextView) rowView.findViewById(R.id.two_lines_row_lbl_title);
        subtitleLabel = (TextView) rowView.findViewById(R.id.two_lines_row_lbl_subtitle);
        coverImage = (ImageView)rowView.findViewById(R.id.musictrack_imgcover);
        firstLine = (ImageView)rowView.findViewById(R.id.audiothumb_vertical_line1);
        secondLine = (ImageView)rowView.findViewById(R.id.audiothumb_vertical_line2);
        runOnUi(() -> addRowView(rowView));
        return coverImage;
    }
}
