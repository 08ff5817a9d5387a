/*
 * Audio item that reads album, artist and title from the trackAlbum, trackArtist and trackTitle
 * columns of a storage record.
 */
package media;

import com.gallavio.client.storage.StorageRecord;
import com.gallavio.util.StringUtils;

/**
 * A media item implementation based on a Storage record.
 * 
 */
public class AudioStorageItem extends BaseStorageItem implements AudioItem {

    public AudioStorageItem(StorageRecord record) {
        super(record);
    }
    
    public String getAlbum() {
        return record.getString(record.getColumnIndex("trackAlbum"));
    }

    public String getArtist() {
        return record.getString(record.getColumnIndex("trackArtist"));
    }

    /**
     * An empty or null title column falls back to the item name passed through removeExtension. If
     * the name is empty too, the empty string is returned instead of null.
     */
    public String getTitle() {
        String title = record.getString(record.getColumnIndex("trackTitle"));
        if (StringUtils.isEmpty(title)) {
            String name = getName();
            if (StringUtils.isNotEmpty(name)) {
                title = StringUtils.removeExtension(name);
            }
        }
        return (title == null) ? "" : title;
    }
}
