/*
 * Bus message that pairs a black-listed storage record with its sync source; both are set once in
 * the constructor and afterwards only read through the getters.
 */
package com.gallavio.client.engine;

import com.gallavio.client.storage.StorageRecord;
import com.gallavio.sync.SyncSource;
import com.gallavio.util.bus.BusMessage;

/**
 * Message about a black-listed item
 */
public class BlackListedItemMessage extends BusMessage {

    private StorageRecord item;
    private SyncSource syncItem;

    public BlackListedItemMessage(StorageRecord item, SyncSource syncItem) {
        this.item = item;
        this.syncItem = syncItem;
    }

    public StorageRecord getItem() {
        return item;
    }

    public SyncSource getSyncItem() {
        return syncItem;
    }
}
