/*
 * Concrete MediaMetadataAdapter that fills each row with the third thumbnail view of the slots
 * created for that row's type. All loading, sectioning and view-type logic comes from the parent
 * class.
 */
package adapter;

import androidx.annotation.NonNull;

import com.gallavio.client.ui.view.ThumbnailBinder;
import com.gallavio.client.ui.view.ThumbnailView;

import ui.ThumbnailSlotFactory;
import ui.ThumbnailSlots;

public class DefaultMediaAdapter extends MediaMetadataAdapter {

    public DefaultMediaAdapter(@NonNull ThumbnailSlotFactory backend,
                                   ThumbnailBinder thumbnailLoader,
                                   MediaMetadataAdapter.SectionFactory sectionFactory,
                                   boolean enabled) {
        super(backend, thumbnailLoader, sectionFactory, enabled);
    }

    @Override
    protected ThumbnailView createThumbnailView(ThumbnailSlots backend) {
        return backend.getThumbnailView3();
    }
}
