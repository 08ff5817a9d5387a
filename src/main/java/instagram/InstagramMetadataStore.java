package instagram;

import app.mediametadata.MediaMetadataUtils;
import app.platform.ServiceLocator;

import com.gallavio.client.source.AbstractSource;
import com.gallavio.client.storage.ExtendableTable;
import com.gallavio.client.storage.StorageRecord;

import origin.OriginStore;

import sapi.ResponseParser;

/**
 * The Instagram origin table of a source: one row per item, linking it to its metadata item id.
 * Table names follow the Facebook store: "pictures" gives "instagram_metadata", any other source
 * "<source>_instagram_metadata".
 */
public class InstagramMetadataStore implements OriginStore {

    private static final String[] COLUMNS = {"_id", "metadata_item_id"};

    private static final int[] COLUMN_TYPES = {1, 1};

    private final ExtendableTable table;

    public InstagramMetadataStore(AbstractSource source) {
        String name = source.getName();
        String tableName = "pictures".equals(name) ? "instagram_metadata" : name + "_instagram_metadata";
        table = (ExtendableTable) ServiceLocator.openSortedTable(tableName, COLUMNS, COLUMN_TYPES, 0, true);
    }

    @Override
    public void updateItem(StorageRecord record, ResponseParser.ItemUpdateListener itemUpdateListener, Long itemLocalId) {
        if (itemUpdateListener != null) {
            record.setField(record.getColumnIndex("metadata_item_id"), itemLocalId);
        }
    }

    @Override
    public ExtendableTable getTable() {
        return table;
    }

    @Override
    public StorageRecord findItem(Long localItemId) {
        return MediaMetadataUtils.findFirstItem("metadata_item_id", localItemId, getTable());
    }
}
