package origin;

import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.client.storage.TableListener;
import com.gallavio.util.LogUtils;

import java.io.IOException;
import java.util.List;

/**
 * Listens to the metadata table and mirrors its deletions and clears onto the origin store's
 * table. Inserts and updates are ignored.
 */
public class OriginMetadataDeletionProxy implements TableListener {

    private OriginStore store;

    public OriginMetadataDeletionProxy(OriginStore store) {
        this.store = store;
    }

    // Removes the origin item (we received) corresponding to a given
    // metadata item deleted locally in the metadata table
    private void removeOriginItem(StorageRecord metadataItem) {
        // The table is opened and closed around each delete. Close runs in finally so a failed
        // delete still releases it.
        try {
            store.getTable().open();
            // Deletes by the key of the origin record that findItem returned.
            store.getTable().delete(metadataItem.getKey());

            if (LogUtils.isLoggable(3)) {
                LogUtils.trace("OriginMetadataDeletionProxy", "Origin item removed for metadata item with key " + metadataItem.getKey());
            }
        } catch (Exception e) {
            // A failure is only logged, so the metadata deletion that triggered it is not
            // affected.
            LogUtils.error("OriginMetadataDeletionProxy", "Failed to remove origin item for key " + metadataItem.getKey(), e);
        } finally {
            try {
                store.getTable().close();
            } catch (IOException e) {
            }
        }
    }

    // Removes ALL origin items (this can be done when the metadata table is reset)
    private void resetOriginMetadata() {
        if (LogUtils.isLoggable(3)) {
            LogUtils.trace("OriginMetadataDeletionProxy", "resetOriginMetadata");
        }
        try {
            store.getTable().open();
            // Removes every origin item, not only those linked to metadata items.
            store.getTable().clearTable();
        } catch (Exception e) {
            LogUtils.error("OriginMetadataDeletionProxy", "Failed to reset origin metadata", e);
        } finally {
            try {
                store.getTable().close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Implementation of {@link TableListener} interface: when a deletion is detected,
     * the {@link OriginMetadataDeletionProxy} takes care of deleting the corresponding
     * origin metadata item given the data item id.
     */
    @Override
    public void onDeleted(Object itemId) {
        if (LogUtils.isLoggable(3)) {
            LogUtils.trace("OriginMetadataDeletionProxy",
                    "Metadata item deleted, removing related origin item if any");
        }

        // Get the key of the metadata item deleted
        Long itemKey = null;
        // Only Long and String keys are handled. Any other type, or null, is ignored.
        if (itemId instanceof Long) {
            itemKey = (Long) itemId;
        } else if (itemId instanceof String) {
            // A String key must parse as a decimal long, otherwise NumberFormatException leaves
            // this listener.
            itemKey = Long.valueOf((String) itemId);
        }

        if (itemKey == null) {
            return;
        }

        // Nothing is deleted when the store has no origin item for this key.
        StorageRecord metadataItem = store.findItem(itemKey);
        if (metadataItem != null) {
            removeOriginItem(metadataItem);
        }
    }

    /**
     * Implementation of {@link TableListener} interface: requires as the key-table gets
     * resetted to also reset the origin-metadata table.
     */
    @Override
    public void onCleared() {
        if (LogUtils.isLoggable(3)) {
            LogUtils.trace("OriginMetadataDeletionProxy", "Table reset");
        }
        // Clear the origin table
        resetOriginMetadata();
    }

    @Override
    public void onInserted(StorageRecord item) {
        // Not of interest
    }

    @Override
    public void onUpdated(StorageRecord item) {
        // Not of interest
    }

    @Override
    public void onBatchExecuted(List<Table.TableOperation> operations) {
        // Process any insert/update/delete operation
        for (Table.TableOperation operation : operations) {
            // Type codes are 0 for insert, 1 for update and 2 for delete. Other codes are skipped.
            // Operations are handled in list order, and only deletes have an effect.
            switch (operation.getType()) {
                case 0: { // insert
                    onInserted(operation.getRecord());
                }
                break;

                case 1: { // update
                    onUpdated(operation.getRecord());
                }
                break;

                case 2: { // delete
                    onDeleted(operation.getKey());
                }
                break;
            }
        }
    }

}
