/*
 * File item read from a storage record, with all of its behaviour inherited from BaseStorageItem.
 */
package media;

import com.gallavio.client.storage.StorageRecord;

public class FileStorageItem extends BaseStorageItem implements FileItem {

    public FileStorageItem(StorageRecord record) {
        super(record);
    }
}
