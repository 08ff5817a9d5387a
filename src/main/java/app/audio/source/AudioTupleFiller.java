/*
 * Fills a stored record for an audio item. The base mapper first writes the common fields, then
 * the item's media metadata table supplies title, track number, album, artist, genre, codec and
 * duration, and each is copied into its matching record field. When the item has no metadata
 * table, only the base fields are written.
 */
package app.audio.source;

import app.media.plugin.MediaItemRecordMapper;

import com.gallavio.client.source.FolderTable;
import com.gallavio.client.source.JsonFolderItem;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.util.LogUtils;
import com.gallavio.util.MediaSourceHandler;

import java.util.Hashtable;

public class AudioTupleFiller extends MediaItemRecordMapper {

    public AudioTupleFiller(FolderTable folderTable, MediaSourceHandler mediaSourceHandler) {
        super(folderTable, mediaSourceHandler);
    }

    private static String invalidDurationMessage(String duration) {
        return "Invalid duration " + duration;
    }

    @Override
    public void updateItem(StorageRecord record, StorageRecord folder, JsonFolderItem file) {
        // Runs first so the common fields are already in place before the audio-specific ones are
        // set on the same record.
        super.updateItem(record, folder, file);

        Hashtable tags = file.getItem().getMediaMetadata();
        if (tags != null) {
            // Values are cast to String, so each present key must map to a String. An absent key
            // yields null, and that null is written to the record as is.
            String title       = (String) tags.get("title");
            String trackNumber = (String) tags.get("track_number");
            String album       = (String) tags.get("album");
            String artist      = (String) tags.get("artist");
            String genre       = (String) tags.get("genre");
            String codec       = (String) tags.get("codecname");
            // The value -1 stays in place for a duration that is missing or is not a whole number.
            long duration = -1L;

            String durationString = (String) tags.get("duration");
            // A missing key also makes parseLong fail, so absent and malformed values are both
            // logged and leave duration at -1. For example, "215" stores 215, while "3:35" or null
            // stores -1.
            try {
                duration = Long.parseLong(durationString);
            } catch (Exception ex) {
                LogUtils.error("AudioTupleFiller", () -> invalidDurationMessage(durationString), ex);
            }


            record.setValue(record.getFieldIndex("trackTitle"), title);
            record.setValue(record.getFieldIndex("trackNumber"), trackNumber);
            record.setLong(record.getFieldIndex("trackDuration"), duration);
            record.setValue(record.getFieldIndex("trackAlbum"), album);
            record.setValue(record.getFieldIndex("trackArtist"), artist);
            record.setValue(record.getFieldIndex("trackGenre"), genre);
            record.setValue(record.getFieldIndex("trackCodec"), codec);
        }
    }
}
