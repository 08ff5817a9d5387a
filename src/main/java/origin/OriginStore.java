/*
 * Storage for one origin: an extendable table, plus lookup and update of records keyed by metadata
 * item key.
 */
package origin;

import com.gallavio.client.storage.ExtendableTable;
import com.gallavio.client.storage.StorageRecord;

import sapi.ResponseParser.ItemUpdateListener;

public interface OriginStore {

    void updateItem(StorageRecord storageRecord, ItemUpdateListener itemUpdateListener, Long itemId);

    ExtendableTable getTable();

    StorageRecord findItem(Long metadataItemKey);
}
