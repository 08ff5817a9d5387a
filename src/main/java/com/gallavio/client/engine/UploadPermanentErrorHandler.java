/*
 * Counts permanent upload failures per item in the upload_permanent_errors column of the source's
 * active table. Once the count reaches 3, the item is moved with MediaMetadataUtils.removeItem
 * into the source's plugin table, used as the blacklist, and a BlackListedItemMessage is posted on
 * the event bus. handleUploadError adds one failure, while passing true to
 * incrementPermanentErrors blacklists at once. The result tells whether the item was blacklisted;
 * a missing row or any exception yields false.
 */
package com.gallavio.client.engine;

import app.mediametadata.MediaMetadataUtils;
import app.sync.refresh.RefreshablePlugin;

import com.gallavio.client.storage.RecordCursor;
import com.gallavio.client.storage.FilterCriteria;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.util.LogUtils;

import eventbus.EventBus;

public class UploadPermanentErrorHandler {
    private final Long localId;
    private final RefreshablePlugin syncSource;
    /**
     * Both tables are taken from the sync source when the handler is built.
     */
    private final Table itemTable;
    private final Table blackListTable;

    public UploadPermanentErrorHandler(Long localId,
                                       RefreshablePlugin syncSource) {
        this.localId = localId;
        this.syncSource = syncSource;
        this.itemTable = syncSource.getActiveTable();
        this.blackListTable = syncSource.getTable();
    }

    @SuppressWarnings("deprecation")
    private void postBlackListedEvent(StorageRecord storageItem) {
        LogUtils.traceLazy("UploadPermanentErrorHandler", () -> blackListedEventName());
        BlackListedItemMessage blackListEvent = new BlackListedItemMessage(
                storageItem,
                syncSource.getSyncSource());
        EventBus.getInstance().post(blackListEvent);
    }

    private static String blackListedEventName() {
        return "generateBlackListedItemEvent";
    }

    private static String incrementFailureMessage() {
        return "Cannot increment upload permanent errors";
    }

    private static String maxErrorsMessage(StorageRecord storageItem) {
        return "An item has reached max upload errors " + MediaMetadataUtils.getItemDescription(storageItem);
    }

    public boolean handleUploadError() {
        return incrementPermanentErrors(false);
    }

    /**
     * Example: a stored count of 2 becomes 3, is written back, and the item is then blacklisted.
     */
    public boolean incrementPermanentErrors(boolean reachedMaxUploadPermanentErrors) {
        boolean itemBlacklisted = false;
        RecordCursor cur = null;
        try {
            itemTable.open();
            FilterCriteria filter = itemTable.criteriaForKey(localId);
            cur = itemTable.select(filter);

            int index = itemTable.getColumnIndex("upload_permanent_errors");

            // No row for the key means nothing is written and false is returned.
            if (cur.hasMoreElements()) {
                StorageRecord storageItem = cur.nextElement();
                // A null count is treated as 0, so the first failure stores 1.
                long permanentErrors = storageItem.isFieldNull(index) ? 0 : storageItem.getLongField(index);
                // get new record for changes
                StorageRecord updatedItem = itemTable.newRecordWithKey(localId);
                // forcing the maximum value blacklists the item at once
                permanentErrors = reachedMaxUploadPermanentErrors ? Long.MAX_VALUE : permanentErrors + 1;
                updatedItem.setLongField(index, permanentErrors);
                // The new count is written before the threshold check, so it is stored even when
                // the item is removed right after.
                itemTable.update(updatedItem);
                //if max upload permanent errors has reached, move item to blacklist
                if (permanentErrors >= 3L) {
                    LogUtils.infoLazy("UploadPermanentErrorHandler", () -> maxErrorsMessage(storageItem));
                    MediaMetadataUtils.removeItem(storageItem, itemTable,
                            blackListTable);

                    postBlackListedEvent(storageItem);

                    itemBlacklisted = true;
                }
            }
        } catch (Exception e) {
            // Any failure is logged and the method reports false.
            LogUtils.errorLazy("UploadPermanentErrorHandler", () -> incrementFailureMessage(), e);
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return itemBlacklisted;
    }
}
