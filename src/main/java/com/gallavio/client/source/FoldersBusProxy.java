/*
 * Sends change notices for the folders table. It passes a null source to TableBusNotifier and
 * builds FoldersBusMessage objects, which ignore the source argument.
 */
package com.gallavio.client.source;

import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.storage.Table;

import app.sync.refresh.RefreshablePlugin;

public class FoldersBusProxy extends TableBusNotifier {

    public FoldersBusProxy(Table table) {
        super(null, table);
    }

    @Override
    protected SourceMarker createMessage(RefreshablePlugin source, Table table,
                                     int operation, StorageRecord record, Object object) {
        return new FoldersBusMessage(table, operation, record, object);
    }

    @Override
    protected String getLogTag() {
        return "FoldersBusProxy";
    }
}
