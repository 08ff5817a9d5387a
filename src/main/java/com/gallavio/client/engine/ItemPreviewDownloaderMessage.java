package com.gallavio.client.engine;

import com.gallavio.util.bus.BusMessage;

/**
 * Posted when an item's preview has been downloaded: the item's key, the local path of the
 * preview and the id of the source (the table name).
 */
public class ItemPreviewDownloaderMessage extends BusMessage {
    private final Long itemKey;
    private final String path;
    private final String sourceId;

    public ItemPreviewDownloaderMessage(Long itemKey, String path, String sourceId) {
        this.itemKey = itemKey;
        this.path = path;
        this.sourceId = sourceId;
    }

    public Long getItemKey() {
        return itemKey;
    }

    public String getPath() {
        return path;
    }

    public String getSourceId() {
        return sourceId;
    }
}
