/*
 * Variant of DefaultMediaAdapter for family items. Rows use the fourth thumbnail view of their
 * slots, and metadata comes from a FamilyItemsMetadata instance instead of the table set with
 * setTable. Thumbnail loading always goes through the load executor.
 */
package adapter;

import androidx.annotation.NonNull;

import com.gallavio.client.source.family.FamilyItemsMetadata;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.ui.view.ThumbnailBinder;
import com.gallavio.client.ui.view.ThumbnailView;

import ui.ThumbnailSlotFactory;
import ui.ThumbnailSlots;

public class FamilyMediaAdapter extends DefaultMediaAdapter {
    private final FamilyItemsMetadata familySource = new FamilyItemsMetadata();

    public FamilyMediaAdapter(@NonNull ThumbnailSlotFactory backend,
                              ThumbnailBinder thumbnailLoader,
                              MediaMetadataAdapter.SectionFactory sectionFactory) {
        super(backend, thumbnailLoader, sectionFactory, true);
    }

    @Override
    protected ThumbnailView createThumbnailView(ThumbnailSlots backend) {
        return backend.getThumbnailView4();
    }

    /**
     * Replaces the table lookup, so setTable has no effect on the metadata this adapter uses.
     */
    @Override
    public StorageRecord getMetadata(Long id) {
        return familySource.getItem(id);
    }
}
