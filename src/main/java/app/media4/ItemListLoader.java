/*
 * Loads featured tracks into a fresh list through a FeaturedTracksClient whose executor runs each
 * command immediately on the calling thread, then passes the list and the fetch's long return
 * value to the listener.
 */
package app.media4;

import com.altarel.IMP.medialibrary.MediaItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class ItemListLoader {
    public void load(final ItemListListener listener) {
        final List<MediaItem> items = new ArrayList<>();
        FeaturedTracksClient client = new FeaturedTracksClient(new Executor() {
            @Override
            public void execute(@SuppressWarnings("NullableProblems") Runnable command) {
                command.run();
            }
        });
        long result = client.fetchTracks(items);
        listener.onItemsLoaded(items, result);
    }

    public interface ItemListListener {
        void onItemsLoaded(List<MediaItem> items, long result);
    }
}
