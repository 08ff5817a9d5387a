/*
 * Turns a storage record into a PendingDownload ready to queue. buildPending fills the fields
 * shared by every path: the record's key as item id, the refreshable id, the large-item flag, the
 * creation date, the raw media type, a cleared failed flag and the forced directory. The public
 * creators then set the manual, low-priority, forced and pause flags, and low priority ends up
 * false on all three.
 */
package app.download;

import app.mediametadata.MediaMetadataUtils;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.storage.StorageRecord;

public class PendingDownloadFactory {

    /**
     * Queued without user action: manual and forced are both false, and pause stays at its default
     * of false.
     */
    public static PendingDownload createPending(StorageRecord item, int refreshableId, String forcedDirectory) {
        PendingDownload pendingDownload = buildPending(item, refreshableId, forcedDirectory);
        pendingDownload.setManual(false);
        pendingDownload.setLowPriority(false);
        pendingDownload.setForced(false);
        return pendingDownload;
    }

    private static PendingDownload buildPending(StorageRecord item, int refreshableId, String forcedDirectory) {
        PendingDownload pendingDownload = new PendingDownload();
        // The key is cast to Long and unboxed, so a key of another type throws ClassCastException
        // and a null key throws NullPointerException.
        pendingDownload.setItemId((Long) item.getKey());
        pendingDownload.setRefreshableId(refreshableId);
        pendingDownload.setLargeItem(isLargeItem(item));
        pendingDownload.setDate(getCreationDate(item));
        pendingDownload.setMediaType(MediaMetadataUtils.getMediaTypeRaw(item));
        pendingDownload.setFailed(false);
        pendingDownload.setForcedDirectory(forcedDirectory);
        return pendingDownload;
    }

    /**
     * Marks the download manual, which findNext ranks ahead of every non-manual row.
     */
    public static PendingDownload createWithForced(StorageRecord item, int refreshableId, boolean isForced, String forcedDirectory) {
        PendingDownload pendingDownload = buildPending(item, refreshableId, forcedDirectory);
        pendingDownload.setManual(true);
        pendingDownload.setLowPriority(false);
        pendingDownload.setForced(isForced);
        return pendingDownload;
    }

    public static PendingDownload createWithPause(StorageRecord item, int refreshableId, boolean isForced, String forcedDirectory, boolean isPauseForced) {
        PendingDownload pendingDownload = buildPending(item, refreshableId, forcedDirectory);
        pendingDownload.setManual(true);
        pendingDownload.setLowPriority(false);
        pendingDownload.setForced(isForced);
        pendingDownload.setPauseForced(isPauseForced);
        return pendingDownload;
    }

    private static long getLargeItemThreshold() {
        return Controller.getInstance().getCustomization().getBandwidthSaverMaxFileSize();
    }

    private static long getCreationDate(StorageRecord item) {
        return item.getLong(item.getField("creation_date"), System.currentTimeMillis());
    }

    private static boolean isLargeItem(StorageRecord item) {
        // Strictly greater: with a threshold of 1000 bytes, a 1000-byte item counts as small and a
        // 1001-byte one as large. The threshold is read from the controller on each call.
        return getSize(item) > getLargeItemThreshold();
    }

    private static long getSize(StorageRecord item) {
        return item.getLong(item.getField("size"), 0L);
    }
}
