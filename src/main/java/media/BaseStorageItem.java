package media;

import com.gallavio.client.storage.StorageRecord;

/**
 * A media item implementation based on a Storage record. Every getter reads the record on each
 * call.
 */
public class BaseStorageItem implements MediaItem {

    protected final StorageRecord record;

    public BaseStorageItem(StorageRecord record) {
        this.record = record;
    }

    public StorageRecord getRecord() {
        return record;
    }

    public String getMediaType() {
        return record.getString(record.getColumnIndex("media_type"));
    }

    public String getUrl() {
        return record.getString(record.getColumnIndex("item_remote_url"));
    }

    /**
     * Storage items give their native folder name here; the folder grid shows it.
     */
    public String getNativeFolderName() {
        return record.getString(record.getColumnIndex("native_folder_name"));
    }

    public String getName() {
        return record.getString(record.getColumnIndex("name"));
    }

    public long getSize() {
        return record.getLongOrDefault(record.getColumnIndex("size"), 0L);
    }

    public String getUserId() {
        return record.getString(record.getColumnIndex("owner"));
    }

    public long getCreationDate() {
        return record.getLongOrDefault(record.getColumnIndex("creation_date"), 0L);
    }

    public long getModificationDate() {
        return record.getLongOrDefault(record.getColumnIndex("modification_date"), 0L);
    }
}
