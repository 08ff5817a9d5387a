/*
 * Abstract hook that derives a path string from a stored record.
 */
package app.media.plugin;

import com.gallavio.client.storage.StorageRecord;

public abstract class ItemPathProvider {
    public abstract String resolvePath(StorageRecord context);
}
