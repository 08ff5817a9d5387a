/*
 * Handles a failed upload status for one item. It checks that the item exists and is local, writes
 * the status into "upload_content_status", and then lets UploadPermanentErrorHandler decide. If
 * that handler does not take the error, the item is queued again as a pending upload.
 */
package com.gallavio.client.engine;

import app.mediametadata.MediaMetadataUtils;
import app.sync.refresh.SourceRegistry;

import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.sync.SyncSource;
import com.gallavio.transfer.upload.ItemIsOversizeException;
import com.gallavio.transfer.upload.PendingUploadFactory;
import com.gallavio.transfer.upload.PendingUploadRepository;
import com.gallavio.util.Log;

public class ItemUploadFailStatusHandler extends ItemUploadStatusHandler {

    private final PendingUploadRepository uploader;
    private final SourceRegistry settings;

    public ItemUploadFailStatusHandler(
            final Table mainTable,
            final Table previewTable,
            final SyncSource syncSource,
            final PendingUploadRepository uploader,
            final SourceRegistry settings
    ) {
        super(mainTable, previewTable, syncSource);
        this.uploader = uploader;
        this.settings = settings;
    }

    @Override
    public void handleUploadStatus(Long itemId, long status) {
        Log.trace(LOG_TAG, () -> statusMessage(status));

        // A missing record is logged, and nothing is written or queued.
        StorageRecord record = MediaMetadataUtils.getItemByKey(itemId, getMainTable());
        if (record == null) {
            Log.error(LOG_TAG, () -> itemNotFoundMessage(itemId));
            return;
        }

        // Only local items can be re-uploaded; remote ones stop here with the status unchanged.
        if (!MediaMetadataUtils.isLocalItem(record)) {
            Log.error(LOG_TAG, () -> cannotReuploadMessage(itemId));
            return;
        }

        // The status is written before the retry decision, and a failed write does not stop the
        // handling.
        updateUploadStatus(record, status);
        // The source id is read with getUploadChunkSize, and the same value is used for the
        // settings lookup and the new pending upload.
        int sourceId = MediaMetadataUtils.getUploadChunkSize(record);
        UploadPermanentErrorHandler uploadPermanentErrorHandler =
                new UploadPermanentErrorHandler(itemId, this.settings.getSourceById(sourceId));
        // A true result means the error was handled as permanent, so the item is not rescheduled.
        if (!uploadPermanentErrorHandler.handleUploadError()) {
            Log.info(LOG_TAG, () -> rescheduleMessage(itemId));
            try {
                uploader.insert(PendingUploadFactory.create(record, sourceId));
            } catch (ItemIsOversizeException e) {
                // An oversize item is only logged, which leaves it out of the queue.
                Log.error(LOG_TAG, () -> oversizeMessage());
            }
        }
    }

    private static String oversizeMessage() {
        return "Item will be skipped due to it's size";
    }

    private void updateUploadStatus(StorageRecord record, long status) {
        try {
            getMainTable().open();
            // Builds a record with only the key and the status column, so the update touches no
            // other field.
            StorageRecord tmp = getMainTable().newRecordWithKey(record.getKey());
            tmp.setLong(
                    getMainTable().getColumnIndex("upload_content_status"),
                    status
            );
            getMainTable().update(tmp);
        } catch (Exception e) {
            Log.errorWithCause(LOG_TAG, () -> updateMetadataFailedMessage(), e);
        }
    }

    private static final String LOG_TAG = "ItemUploadFailStatusHandler";

    private static String statusMessage(long status) {
        return "handleItemUploadStatus: " + status;
    }

    private static String itemNotFoundMessage(Long itemId) {
        return "Can't find item with id: " + itemId;
    }

    private static String cannotReuploadMessage(Long itemId) {
        return String.format("Cannot re-upload the item %s because the item is not local", itemId);
    }

    private static String updateMetadataFailedMessage() {
        return "Cannot update item metadata";
    }

    private static String rescheduleMessage(Long itemId) {
        return String.format(
                "Going to reschedule item %s for upload since the async upload failed",
                itemId
        );
    }

}
