package app.media.save;

import android.os.Environment;

import app.mediametadata.MediaMetadataUtils;

import com.gallavio.analytics.constants.Event;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.upload.model.SupportedClientProperty;
import com.altarel.realtimes.MediaItem;

import java.io.File;

import messages.MessageLookup;

public class MovieSaveHandler extends MediaSaveHandler {

    /**
     * Gets the metric value of the event for this save
     */
    @Override
    protected Event getEvent() {
        // Movies are reported under the montage save event.
        return Event.MONTAGE_SAVE;
    }

    /**
     * Gets the saved message
     * @return the message
     */
    @Override
    protected String getSavedMessage(MessageLookup messageLookup) {
        return messageLookup.getString("movie_saved_snackbar_message");
    }

    /**
     * Gets the saved action
     * @return the message
     */
    @Override
    protected String getSavedAction(MessageLookup messageLookup) {
        return messageLookup.getString("movie_saved_snackbar_view_action");
    }

    /**
     * Saves the movie record to the device
     */
    @Override
    protected void saveItem(StorageRecord record, MediaItem mediaItem) {
        // Create the file saver for movies
        MovieFileSaver collageSaver = new MovieFileSaver();
        // Save the prepared file
        collageSaver.saveFile(record,
                getQueryConfig().getActiveTable(),
                mediaItem.getTitle(),
                getMoviesDirectory(),
                Controller.getInstance().getUtils());
    }

    /**
     * Gets the directory movies are saved to
     */
    protected File getMoviesDirectory() {
        // Protected so that a subclass can choose another target directory.
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
    }

    /**
     * Sets the path fields for the movie, marks it as a movie and sets its duration.
     * @param mediaItem to grab information from
     */
    @Override
    protected void setPathFields(MediaItem mediaItem, StorageRecord record) {
        // Call super first: it sets thumbnail and preview from the media item, and movies keep
        // those paths because saveItem does not overwrite them.
        super.setPathFields(mediaItem, record);

        // The movie flag is stored as a client property keyed by the record key, not as a record
        // column, and the key must be a Long.
        MediaMetadataUtils.setClientProperty((Long) record.getKey(), getQueryConfig().getActiveTable(), SupportedClientProperty.IS_MOVIE, String.valueOf(true));
        // Duration is copied from the media item into the record.
        record.setLong(record.getColumn("duration"), mediaItem.getDuration());
    }
}
