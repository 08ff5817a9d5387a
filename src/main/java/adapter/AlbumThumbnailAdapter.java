/*
 * Specialises MediaMetadataAdapter only in its choice of thumbnail view: the constructor passes
 * all four arguments unchanged to the superclass, and the single override returns
 * getThumbnailView6 from whatever ThumbnailSlots it is given, creating nothing itself.
 */
package adapter;

import com.gallavio.client.ui.view.ThumbnailBinder;
import com.gallavio.client.ui.view.ThumbnailView;

import ui.ThumbnailSlotFactory;
import ui.ThumbnailSlots;

/**
 * A MediaMetadataAdapter that takes its thumbnails from {@link ThumbnailSlots#getThumbnailView6()}.
 */

public class AlbumThumbnailAdapter extends MediaMetadataAdapter {
    public AlbumThumbnailAdapter(ThumbnailSlotFactory thumbnailSlotFactory, ThumbnailBinder thumbnailBinder, MediaMetadataAdapter.SectionFactory sectionFactory, boolean setTransitionNames) {
        super(thumbnailSlotFactory, thumbnailBinder, sectionFactory, setTransitionNames);
    }

    @Override
    protected ThumbnailView createThumbnailView(ThumbnailSlots thumbnailSlots) {
        return thumbnailSlots.getThumbnailView6();
    }
}
