package com.gallavio.client.engine;

import com.gallavio.client.controller.PlaybackInfo;
import com.gallavio.client.storage.StorageRecord;

import java.util.ArrayList;

/**
 * An item metadata refresher. Mock-friendly.
 */
public interface ItemMetadataRefresher {

    /**
     * ItemDownloader uses only refreshItem, passing updateDB false and replacing its item with the
     * returned record.
     */
    StorageRecord resolveItem(final StorageRecord sourceItem);

    /**
     * Gets updated metadata for an item
     *
     * @param item
     * @return updated item
     */
    StorageRecord refreshItem(final StorageRecord item, final boolean updateDB);

    public PlaybackInfo getStatusController(final StorageRecord item);

    ArrayList<String> getAllGuids();

}
