/*
 * Mosaic adapter over family items with a fixed column count. Metadata comes from a
 * FamilyItemsMetadata instance, loading always goes through the executor, and cursor-based aspect
 * ratios are turned off.
 */
package adapter;

import androidx.annotation.NonNull;

import com.gallavio.client.source.family.FamilyItemsMetadata;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.ui.view.ThumbnailBinder;

import ui.ThumbnailSlotFactory;

public class ListFamilyAdapter extends MosaicMetadataAdapter {

    private final FamilyItemsMetadata familySource = new FamilyItemsMetadata();

    public ListFamilyAdapter(@NonNull ThumbnailSlotFactory backend,
                             ThumbnailBinder thumbnailLoader,
                             SectionFactory sectionFactory, int columns) {
        super(backend, thumbnailLoader, sectionFactory, true, columns);
    }

    @Override
    public StorageRecord getMetadata(Long id) {
        return familySource.getItem(id);
    }

    @Override
    protected boolean isCursorAspectRatioDisabled() {
        return true;
    }

}
