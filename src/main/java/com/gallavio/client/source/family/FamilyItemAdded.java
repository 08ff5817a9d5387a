/*
 * Bus message carrying the key of a newly stored family item and whether it arrived during a first
 * sync, both fixed at construction.
 */
package com.gallavio.client.source.family;

import com.gallavio.util.bus.BusMessage;

public class FamilyItemAdded extends BusMessage {

    private final long itemId;
    private final boolean firstSync;

    public FamilyItemAdded(long itemId, boolean firstSync) {
        this.itemId = itemId;
        this.firstSync = firstSync;
    }

    public long getItemId() {
        return itemId;
    }

    public boolean isFirstSync() {
        return firstSync;
    }
}
