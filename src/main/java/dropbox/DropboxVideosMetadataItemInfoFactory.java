/*
 * Builds the info rows shown for a video item, in call order: name, size, modification date and
 * origin from the metadata record, then the Dropbox path from the store row found by the record's
 * key, and finally the exported info. The sequence matches the file variant exactly.
 */
package dropbox;

import app.mediametadata.MetadataExtractor;

import com.gallavio.client.storage.StorageRecord;
import com.gallavio.util.Log;
import com.gallavio.util.TupleUtils;

import java.util.ArrayList;
import java.util.List;

import origin.OriginStore;

import messages.MessageLookup;

public class DropboxVideosMetadataItemInfoFactory implements MetadataExtractor {

    private final OriginStore itemStore;

    public DropboxVideosMetadataItemInfoFactory(OriginStore itemStore) {
        this.itemStore = itemStore;
    }

    /**
     * A null path adds nothing; any exception while reading it is logged and swallowed, so the
     * date, origin and exported rows are unaffected.
     */
    private void addDropboxPath(StorageRecord metadataItem, List<ColumnDef> itemInfos, MessageLookup lookup) {
        try {
            String dropboxPath = metadataItem.getString(metadataItem.getFieldIndex("dropbox_path"));
            if (dropboxPath != null) {
                itemInfos.add(new ColumnDef("dropbox_path", lookup.getMessage("open_item_info_dropbox_path"), dropboxPath));
            }
        } catch (Exception x) {
            Log.error("DropboxVideosMetadataItemInfoFactory", "Failed to add dropbox path info", x);
        }
    }

    @Override
    public List<ColumnDef> extractMetadata(StorageRecord metadataItem, String operation, MessageLookup lookup) {
        // Generate the item info array and fill it with
        // the available fields
        ArrayList<ColumnDef> itemInfos = new ArrayList<ColumnDef>();

        TupleUtils.addNameInfo(metadataItem, itemInfos, lookup);
        TupleUtils.addSizeInfo(metadataItem, itemInfos, lookup);
        TupleUtils.addModificationDateInfo(metadataItem, itemInfos, lookup);
        TupleUtils.addOriginInfo(metadataItem, itemInfos, lookup);

        // When findItem returns null the path row is skipped, but exported info is still added.
        Long itemId = (Long) metadataItem.getKey();
        StorageRecord item = itemStore.findItem(itemId);
        if (item != null) {
            addDropboxPath(item, itemInfos, lookup);
        }
        TupleUtils.addExportedInfo(metadataItem, itemInfos, lookup);

        return itemInfos;
    }
}
