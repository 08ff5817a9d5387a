/*
 * Base for handlers that react to an item's upload status. It holds the main table, a secondary
 * table and the sync source that subclasses use when removing an item and posting a notification
 * about it.
 */
package com.gallavio.client.engine;

import com.gallavio.client.storage.Table;
import com.gallavio.sync.SyncSource;

public abstract class ItemUploadStatusHandler {
    private final Table mainTable;
    private final Table secondaryTable;
    private final SyncSource syncSource;

    public ItemUploadStatusHandler(Table mainTable, Table secondaryTable, SyncSource syncSource) {
        this.mainTable = mainTable;
        this.secondaryTable = secondaryTable;
        this.syncSource = syncSource;
    }

    protected Table getSecondaryTable() {
        return secondaryTable;
    }

    protected Table getMainTable() {
        return mainTable;
    }

    protected SyncSource getSyncSource() {
        return syncSource;
    }

    /**
     * Called with the item's local key and the status value received for its upload.
     */
    public abstract void handleUploadStatus(Long localId, long uploadStatus);
}
