/*
 * Picture item that reads its dimensions and camera model from the exif columns of a storage
 * record.
 */
package media;

import com.gallavio.client.storage.StorageRecord;

/**
 * A media item implementation based on a Storage record.
 * 
 */
public class PictureStorageItem extends BaseStorageItem implements PictureItem {

    public PictureStorageItem(StorageRecord record) {
        super(record);
    }

    public String getImageHeight() {
        String result = null;
        int index = record.getColumnIndex("exif_height");
        // Checking isNull first makes an unset column read as null. A stored 3000 comes back as
        // the string 3000, the form that PictureItem uses.
        if (!record.isNull(index)) {
            result = String.valueOf(record.getNullableLong(index));
        }
        return result;
    }

    public String getImageWidth() {
        String result = null;
        int index = record.getColumnIndex("exif_width");
        if (!record.isNull(index)) {
            result = String.valueOf(record.getNullableLong(index));
        }
        return result;
    }

    public String getCameraModel() {
        return record.getString(record.getColumnIndex(
                    "exif_device_model"));
    }
}
