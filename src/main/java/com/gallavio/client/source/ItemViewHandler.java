/*
 * Callbacks that turn a JSON folder item into a playback view or a record update, and bind stored
 * entries to media items.
 */
package com.gallavio.client.source;

import com.gallavio.client.controller.PlaybackInfo;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.media.model.Item;

public interface ItemViewHandler {

    PlaybackInfo createView(StorageRecord entry, StorageRecord parent, JsonFolderItem item);

    void updateItem(StorageRecord entry, StorageRecord entry2, JsonFolderItem item);

    void bindItem(StorageRecord entry, Item item);

}
