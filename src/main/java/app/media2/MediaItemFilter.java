/*
 * Picks out the invalid media items from a list through an RxJava pipeline, run synchronously with
 * blockingGet.
 */
package app.media2;

import com.altarel.realtimes.MediaItem;
import com.altarel.realtimes.MediaType;

import java.util.List;

public class MediaItemFilter {

    private static boolean hasNoAssetUri(MediaItem item) {
        return item.getAssetUri() == null;
    }

    // Returns the items that have no asset URI or are videos without a positive duration
    public static List<MediaItem> filterInvalidItems(List<MediaItem> mediaItems) {
        // blockingGet waits until the whole list is filtered. Input order is kept, and an empty
        // input gives an empty list.
        return (List<MediaItem>) io.reactivex.Observable.fromIterable(mediaItems)
                .filter(MediaItemFilter::isInvalidItem)
                .toList()
                .blockingGet();
    }

    /**
     * Any video whose duration is zero or negative counts, e.g. a duration of 0.
     */
    private static boolean isShortVideo(MediaItem item) {
        return MediaType.VIDEO.equals(item.getMediaType()) && item.getDuration() <= 0;
    }

    private static boolean isInvalidItem(MediaItem item) {
        return hasNoAssetUri(item) || isShortVideo(item);
    }
}
