/*
 * Supplies artist rows to the shared metadata adapter: it registers the "artist" type in the
 * shared type map, labels every row "artist" and makes each row's thumbnail an artist row view
 * wired to the activity and the artist-tracks host.
 */
package adapter;

import android.app.Activity;

import com.gallavio.android.activities.ArtistTracksController;
import com.gallavio.android.mediatype.audio.ArtistRowThumbnailView;
import com.gallavio.client.controller.FullSourceViewController;
import com.gallavio.client.ui.view.ThumbnailBinder;
import com.gallavio.client.ui.view.ThumbnailView;
import ui.ThumbnailSlotFactory;
import ui.ThumbnailSlots;

public class ArtistAdapter extends MediaMetadataAdapter {

    private final Activity activity;
    private ArtistTracksController host;

    public ArtistAdapter(Activity activity, FullSourceViewController fullSourceViewController, ThumbnailSlotFactory slots, ThumbnailBinder binder, MediaMetadataAdapter.SectionFactory sectionFactory, boolean isLabel) {
        super(slots, binder, sectionFactory, isLabel);
        // The type map is static and shared, so every construction writes the same entry again,
        // with 5 as the value for "artist".
        MediaMetadataAdapter.typeMap.put("artist", 5);
        // The cast throws ClassCastException unless the controller passed in is an
        // ArtistTracksController.
        this.host = (ArtistTracksController) fullSourceViewController;
        this.activity = activity;
    }

    @Override
    public String textAt(int i) {
        return "artist";
    }

    @Override
    protected ThumbnailView createThumbnailView(ThumbnailSlots thumbnailSlots) {
        return new ArtistRowThumbnailView(this.activity, this.host);
    }
}
