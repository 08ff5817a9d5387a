/*
 * A bus message tagged with SourceMarker that keeps only the payload object passed to it; the
 * table, event type and record arguments are accepted but not stored.
 */
package com.gallavio.client.source;

import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.util.bus.BusMessage;

public class FoldersBusMessage extends BusMessage implements SourceMarker {

    private Object payload;

   public FoldersBusMessage(Table eventsTable, int eventType, StorageRecord row, Object payload) {
        super();
        this.payload = payload;
    }
}
