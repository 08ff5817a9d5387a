package records;

import com.gallavio.client.storage.StorageRecord;

/**
 * Gives the server keys of a local record and of its parent.
 */
public interface RecordKeyProvider {

    String getRemoteKey(StorageRecord record);

    String getRemoteParentKey(StorageRecord record);
}
