/*
 * Handles the upload status that marks an item as infected. It reads the item's name from the main
 * table, removes the item from the main and secondary tables, and posts an InfectedItemMessage
 * with that name and the sync source. If no record exists for the local id, it only logs a warning
 * and returns.
 */
package com.gallavio.client.engine;

import app.mediametadata.MediaMetadataUtils;

import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.sync.SyncSource;
import com.gallavio.util.LogUtils;

import eventbus.GlobalEventBus;

/**
 * Shares its table and sync source access with the other status handlers through the base class;
 * only the posted message type differs.
 */
public class InfectedItemStatusHandler extends ItemUploadStatusHandler {

    public InfectedItemStatusHandler(Table mainTable, Table secondaryTable, SyncSource syncSource) {
        super(mainTable, secondaryTable, syncSource);
    }

    private static String logUploadStatus(long uploadStatus) {
        return "handleItemUploadStatus: " + uploadStatus;
    }

    private static String infectedItemMessage(String infectedItemName) {
        return "Item " + infectedItemName + " is infected. Removing it from digital life";
    }

    @Override
    public void handleUploadStatus(Long localId, long uploadStatus) {
        LogUtils.traceLazy("ItemUploadInfectedStatusHandler", () -> logUploadStatus(uploadStatus));

        // retrieve item name
        StorageRecord newStorageItem = MediaMetadataUtils.getItemByKey(localId, getMainTable());
        // Returning here means nothing is deleted and no message is posted for an id with no
        // record.
        if (newStorageItem == null) {
            LogUtils.warn("ItemUploadInfectedStatusHandler", "Can't find item with id: " + localId);
            return;
        }
        // Read before removal, since the record no longer exists afterwards.
        int itemNameColumnIndex = newStorageItem.getFieldIndex("name");
        String infectedItemName = newStorageItem.getStringField(itemNameColumnIndex);
        LogUtils.infoLazy("ItemUploadInfectedStatusHandler", () -> infectedItemMessage(infectedItemName));

        // delete from digital life
        MediaMetadataUtils.removeItemById(localId, getMainTable(), getSecondaryTable());

        // notify infected item
        GlobalEventBus.post(new InfectedItemMessage(infectedItemName, getSyncSource()));
    }
}
