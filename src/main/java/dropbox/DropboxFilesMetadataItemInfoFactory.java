/*
 * Builds the list of labelled info rows shown for a file item. Name, size, modification date and
 * origin come straight from the metadata record. The Dropbox path comes from a separate row found
 * in the OriginStore by the record's key, and exported info is added last. Rows appear in the
 * order of the calls, and a failure reading the path is logged without dropping the other rows.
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

public class DropboxFilesMetadataItemInfoFactory implements MetadataExtractor {

    private static final String TAG_LOG = "DropboxFilesMetadataItemInfoFactory";

    private final OriginStore itemStore;

    public DropboxFilesMetadataItemInfoFactory(OriginStore itemStore) {
        this.itemStore = itemStore;
    }

    /**
     * Reads dropbox_path from the store row, not from the metadata record; a null path adds
     * nothing.
     */
    private void addDropboxPath(StorageRecord metadataItem, List<ColumnDef> itemInfos, MessageLookup lookup) {
        try {
            String dropboxPath = metadataItem.getString(metadataItem.getFieldIndex("dropbox_path"));
            if (dropboxPath != null) {
                itemInfos.add(new ColumnDef("dropbox_path", lookup.getMessage("open_item_info_dropbox_path"), dropboxPath));
            }
        } catch (Exception x) {
            Log.errorLazy(TAG_LOG, DropboxFilesMetadataItemInfoFactory::getErrorMessage, x);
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

        // The record key must be a Long; when the store has no row for it, no path row is added,
        // but exported info still follows.
        Long itemId = (Long) metadataItem.getKey();
        StorageRecord item = itemStore.findItem(itemId);
        if (item != null) {
            addDropboxPath(item, itemInfos, lookup);
        }
        TupleUtils.addExportedInfo(metadataItem, itemInfos, lookup);

        return itemInfos;
    }

    private static String getErrorMessage() {
        return "Failed to add dropbox path info";
    }
}
