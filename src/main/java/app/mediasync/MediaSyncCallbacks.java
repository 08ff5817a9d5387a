package app.mediasync;

import com.gallavio.sync.SyncItem;

/**
 * What the media sync asks of its source while it receives items.
 */
public interface MediaSyncCallbacks {

    /**
     * The local item that a received new item is a twin of (same name and size), with its key
     * set to the local one, or null.
     */
    SyncItem findTwin(SyncItem newItem);
}
