/*
 * Builds PendingUpload records from StorageRecord items for the upload queue. Each public method
 * goes through buildUpload, which rejects items over the hard size limit with
 * ItemIsOversizeException. buildUpload then fills the key, date, media type and large-item flag
 * and clears the blocking flags. The caller afterwards sets the manual, low-priority, forced and
 * pause-forced flags, which decide the item's rank in the queue.
 */
package com.gallavio.transfer.upload;

import app.mediametadata.MediaMetadataUtils;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.storage.StorageRecord;

public class PendingUploadFactory {
    public static PendingUpload create(StorageRecord item, int refreshableId) throws ItemIsOversizeException {
        PendingUpload upload = buildUpload(item, refreshableId);
        upload.setManual(false);
        upload.setLowPriority(false);
        upload.setForced(false);
        upload.setPauseForced(false);
        return upload;
    }
    
    private static PendingUpload buildUpload(StorageRecord item, int refreshableId) throws ItemIsOversizeException {
        checkNotOversize(item);
        PendingUpload upload = new PendingUpload();
        // The record key is cast to Long, so a key of any other type throws ClassCastException.
        upload.setItemId((Long) item.getKey());
        upload.setRefreshableId(refreshableId);
        // Two limits apply here. checkNotOversize has already thrown for items past the hard
        // limit, while an item above the bandwidth saver maximum is still queued and only flagged
        // as large. Example: a size of 50 with a maximum of 40 sets the flag. A missing size reads
        // as 0 and never sets it.
        upload.setLargeItem(isOversize(item));
        upload.setDate(getCreationDate(item));
        upload.setMediaType(MediaMetadataUtils.getMediaTypeRaw(item));
        upload.setFailed(false);
        upload.setMandatoryEmailNotSet(false);
        upload.setTermsNotAccepted(false);
        return upload;
    }

    public static PendingUpload createLowPriority(StorageRecord item, int refreshableId) throws ItemIsOversizeException {
        PendingUpload upload = buildUpload(item, refreshableId);
        upload.setManual(false);
        upload.setLowPriority(true);
        upload.setForced(false);
        upload.setPauseForced(false);
        return upload;
    }


    public static PendingUpload createManual(StorageRecord item, int refreshableId, boolean isForced) throws ItemIsOversizeException {
        PendingUpload upload = buildUpload(item, refreshableId);
        // Manual uploads rank above non-manual ones in createUpload's ordering. isForced decides
        // whether the item passes an is_forced filter.
        upload.setManual(true);
        upload.setLowPriority(false);
        upload.setForced(isForced);
        upload.setPauseForced(false);
        return upload;
    }
    
    private static long getMaxItemSize() {
        // Read on each call, so a change to the customization applies to the next upload that is
        // built.
        return Controller.getInstance().getCustomization().getBandwidthSaverMaxFileSize();
    }

    private static long getCreationDate(StorageRecord item) {
        // Passes the current time as the fallback, so a record without a creation date is ordered
        // as if it had just been created.
        return item.getLong(item.getColumnIndex("creation_date"), System.currentTimeMillis());
    }

    private static boolean isOversize(StorageRecord item) {
        return getSize(item) > getMaxItemSize();
    }

    private static long getSize(StorageRecord item) {
        return item.getLong(item.getColumnIndex("size"), 0L);
    }

    private static void checkNotOversize(StorageRecord item) throws ItemIsOversizeException {
        if (MediaMetadataUtils.exceedsSizeLimit(item)) {
            throw new ItemIsOversizeException();
        }
    }
}
