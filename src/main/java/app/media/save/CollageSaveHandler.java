package app.media.save;

import android.os.Environment;

import app.mediametadata.MediaMetadataUtils;

import com.gallavio.analytics.constants.Event;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.storage.StorageRecord;
import com.altarel.realtimes.MediaItem;

import java.io.File;

import messages.MessageLookup;

/**
 * Saved collages keep thumbnail and preview pointing at the saved image file itself, not at the
 * media item's thumbnail.
 */
public class CollageSaveHandler extends MediaSaveHandler {

    /**
     * Gets the metric value of the event for this save
     */
    @Override
    protected Event getEvent() {
        return Event.COLLAGE_SAVE;
    }

    /**
     * Gets the saved message
     * @return the message
     */
    @Override
    protected String getSavedMessage(MessageLookup messageLookup) {
        return messageLookup.getString("collage_saved_snackbar_message");
    }

    /**
     * Gets the saved action
     * @return the message
     */
    @Override
    protected String getSavedAction(MessageLookup messageLookup) {
        return messageLookup.getString("collage_saved_snackbar_view_action");
    }

    /**
     * Actually saves the item
     */
    @Override
    protected void saveItem(StorageRecord record, MediaItem mediaItem) {

        // Create the file saver for collages
        CollageFileSaver fileSaver = new CollageFileSaver();

        // Save the prepared file
        fileSaver.saveFile(record,
                getQueryConfig().getActiveTable(),
                mediaItem.getTitle(),
                getPictureDirectory(),
                Controller.getInstance().getUtils());

        // Read after saveFile, which has already rewritten item_path to the moved file, so both
        // paths below name the saved collage.
        String itemLocalPath = MediaMetadataUtils.getItemLocalPath(record);
        // This overwrites the thumbnail path that setPathFields set from the media item's
        // thumbnail URI.
        record.setString(record.getColumn("thumbnail_path"),
                itemLocalPath);
        record.setString(record.getColumn("preview_path"),
                itemLocalPath);
        // Persists the two path changes; saveFile only stored item_path and name.
        MediaMetadataUtils.updateItem(record, getQueryConfig().getActiveTable());
    }

    /**
     * Gets the directory collages are saved to
     */
    protected File getPictureDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    }
}
