/*
 * Video item backed by a storage record. Duration comes from its duration column, transcodability
 * is decided from the record by MediaMetadataUtils, and the JSON-only playback fields are always
 * null.
 */
package media;

import app.mediametadata.MediaMetadataUtils;
import com.gallavio.client.storage.StorageRecord;

/**
 * A media item implementation based on a Storage record.
 * 
 */
public class VideoStorageItem extends BaseStorageItem implements VideoItem {

    public VideoStorageItem(StorageRecord record) {
        super(record);
    }
    
    public int getDuration() {
        int result = 0;
        int index = record.getColumnIndex("duration");
        if (!record.isNull(index)) {
            Long value = record.getNullableLong(index);
            // A null column leaves the duration at 0. intValue keeps only the low 32 bits, so
            // values above Integer.MAX_VALUE wrap.
            result = value.intValue();
        }
        return result;
    }
    
    public boolean isTranscodable() {
    	return MediaMetadataUtils.isMovie(record);
    }
    
    public String getPlaybackContentType() {
        return null;
    }
    
    public String getPlaybackUrl() {
        return null;
    }
    
    public String getTranscodingStatus() {
        return null;
    }

}
