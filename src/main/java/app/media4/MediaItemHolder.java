/*
 * Holds the given media item list; the key argument is not stored.
 */
package app.media4;

import com.altarel.realtimes.MediaItem;

import java.util.List;

public class MediaItemHolder {
    private List<MediaItem> items;

    MediaItemHolder(String key, List<MediaItem> mediaItems) {

        this.items = mediaItems;
    }
}
