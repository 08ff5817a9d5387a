/*
 * Handles the upload status that marks an item as illicit. The item is looked up by local id in
 * the main table; if it is absent, only a warning is logged and nothing is removed or posted.
 * Otherwise its name is read, the item is removed from the main and secondary tables, and an
 * IllicitItemMessage carrying the name and sync source is posted on the global event bus.
 */
package com.gallavio.client.engine;

import app.mediametadata.MediaMetadataUtils;

import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.util.LogUtils;
import com.gallavio.sync.SyncSource;

import eventbus.GlobalEventBus;

/**
 * When a malicious item status received, the item will be removed
 * from local metadata table and an illicit item message will
 * be posted for the item
 */
public class IllicitItemStatusHandler extends ItemUploadStatusHandler {

    public IllicitItemStatusHandler(
            Table mainTable,
            Table secondaryTable,
            SyncSource syncSource) {
        super(mainTable, secondaryTable, syncSource);
    }

    /**
     * These builders are passed to the lazy log calls, so the strings are only built when that log
     * level is enabled.
     */
    private static String logUploadStatus(long uploadStatus) {
        return "handleItemUploadStatus: " + uploadStatus;
    }

    private static String missingItemMessage(Long localId) {
        return "Can't find item with id: " + localId;
    }

    private static String illicitItemMessage(String illicitItemName) {
        return "Item " + illicitItemName + " is illicit. Removing it from digital life";
    }

    @Override
    public void handleUploadStatus(Long localId, long uploadStatus) {
        LogUtils.traceLazy("ItemUploadIllicitStatusHandler", () -> logUploadStatus(uploadStatus));

        // retrieve item name
        StorageRecord newStorageItem = MediaMetadataUtils.getItemByKey(localId, getMainTable());
        // A missing record stops the handler before removal, so no message is posted for an
        // unknown id.
        if (newStorageItem == null) {
            LogUtils.warnLazy("ItemUploadIllicitStatusHandler", () -> missingItemMessage(localId));
            return;
        }
        // The name is captured before removal because the record is deleted next and the posted
        // message still needs it.
        int itemNameColumnIndex = newStorageItem.getFieldIndex("name");
        String illicitItemName = newStorageItem.getStringField(itemNameColumnIndex);
        LogUtils.infoLazy("ItemUploadIllicitStatusHandler", () -> illicitItemMessage(illicitItemName));

        // delete from digital life
        MediaMetadataUtils.removeItemById(localId, getMainTable(), getSecondaryTable());

        // notify illicit item
        GlobalEventBus.post(new IllicitItemMessage(illicitItemName, getSyncSource()));
    }
}
