/*
 * Uploads one local media item to the server and records the outcome in the item's metadata row.
 * executeUpload registers a DeletionWatcher so a delete of the row on the event bus cancels the
 * work. It then runs performUpload, which first calls saveItemMetadata: for items without a guid
 * this reserves quota, checks for twins and creates the remote item. Afterwards performUpload
 * transfers the content, resuming at the server's partial size when there is one, and retries
 * transient UploadException failures with doubling waits, keeping the outcome in failureCode for
 * canRun, isQuotaExceeded and sendCancelledMessage. The row's guid, sync_status, dirty flags and
 * upload_content_status are written by applySyncStatus, invalidateItem, markItemPartiallyUploaded
 * and saveUploadProgress, and several steps re-read the row rather than reuse an earlier copy.
 */
package com.gallavio.client.engine;

import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import app.analytics.AnalyticsHolder;
import eventbus.BusListener;
import eventbus.GlobalEventBus;
import app.mediametadata.MediaMetadataUtils;
import account.Quota;
import app.sync.refresh.RefreshablePlugin;

import com.gallavio.analytics.constants.Event;
import com.gallavio.client.account.AccountQuotaHandler;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ServerCaps;
import com.gallavio.client.controller.UnknownSapiVersionException;
import com.gallavio.client.controller.UploadActivityMonitor;
import com.gallavio.client.source.MetadataBusMessage;
import com.gallavio.client.source.MetadataMultipleOperationsBusMessage;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.media.model.Item;
import com.gallavio.media.sapi.MediaQueryService;
import com.gallavio.sapi.SAPIException;
import com.gallavio.sapi.exceptions.HttpErrorException;
import com.gallavio.sapi.exceptions.NotAuthorizedCallException;
import com.gallavio.sapi.exceptions.NotSupportedCallException;
import com.gallavio.sapi.exceptions.PaymentRequiredException;
import com.gallavio.sapi.exceptions.ServiceUnavailableException;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.upload.model.ClientProperty;
import com.gallavio.upload.model.ICancelableUpload;
import com.gallavio.upload.model.UploadCanceledException;
import com.gallavio.upload.model.UploadResult;
import com.gallavio.upload.model.UploadStatus;
import com.gallavio.upload.sapi.MediaUploader;
import com.gallavio.upload.sapi.UploadClient;
import com.gallavio.util.Folder2;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtils;
import com.gallavio.util.Version;
import com.gallavio.util.bus.BusMessage;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

/**
 * Encapsulate the upload of an item to the server.
 */
public abstract class ItemUploadTask extends ItemTask implements SapiHandler.Callback {

    /**
     * Log text helpers: the Log calls below reference them through lambdas, and several pairs
     * return the same text for different call sites.
     */
    private static String uploadGotCancelledMessage() { return "Upload got cancelled"; }
    private static String uploadNotNeededNullContentMessage() { return "Upload is not needed, item content is null"; }
    private static String cancellingUploadMessage() { return "Cancelling current upload task"; }
    private static String partiallyUploadedResumingMessage() { return "Item is partially uploaded, resuming it"; }
    private static String completelyUploadedMessage() { return "Item is completely uploaded, no need to resume it"; }
    private static String uploadGotCancelledAfterCheckMessage() { return "Upload got cancelled"; }
    private static String restartFromScratchMessage(long size) { return "Item is not partially uploaded, start from scratch with size:" + size; }
    private static String uploadedFileInCacheMessage() { return "Uploaded file is in cache. Deleting it."; }
    private static String itemWasNotFoundMessage() { return "Item was not found, invalidating"; }
    private static String invalidatedReadErrorMessage() { return "Invalidated item due to reading error"; }
    private static String uploadGivingUpMessage() { return "Cannot upload item, giving up"; }
    private static String uploadGivingUpQuietMessage() { return "Cannot upload item, giving up"; }
    private static String quotaInvalidMessage() { return "quota seems not valid or unlimited, assuming we simply don't have the information"; }
    private static String quotaFromServerErrorMessage() { return "Error getting the account quota from server: going to use the latest saved into configuration"; }
    private static String cannotUpdateItemMetadataMessage() { return "Cannot update item metadata"; }
    private static String updateMetadataFailedMessage() { return "Cannot update item metadata"; }
    private static String cannotResumeMessage() { return "Cannot resume, a complete upload will be performed instead"; }
    private static String performCompleteUploadMessage() { return "Upload cannot be resumed, perform a complete upload"; }
    private static String cannotUploadItemLogMessage() { return "Cannot upload item"; }
    private static String cannotUploadItemMessage() { return "Cannot upload item"; }
    private static String cannotUploadGivingUpMessage() { return "Cannot upload item, giving up"; }
    private static String itemDeletedCancellingMessage() { return "Item has been deleted, cancelling upload"; }
    private static String uploadGotCancelledLogMessage() { return "Upload got cancelled"; }
    private static String noNeedToContinueUploadMessage() { return "No need to continue upload"; }
    private static String userNotLoggedInMessage() { return "User is not logged in, giving up"; }
    private static String nullItemDownloadMessage() { return "null item, cannot proceed with download"; }
    private static String uploadLabel() { return "upload"; }
    private static String saveMetadataFailedMessage() { return "Save metadata failed"; }
    private static String nullItemAfterReloadMessage() { return "null item after reload, cannot proceed with download"; }
    private static String cannotQueryMetadataMessage() { return "Cannot query metadata table"; }
    /**
     * Not static because the text includes this task's itemId.
     */
    private String missingItemInfoMessage() { return "Cannot find all necessary information to upload item " + itemId; }
    private static String itemSizeFromMetadataMessage(long size) { return "Item size from metadata :" + size; }
    private static String itemSizeFromStreamMessage(long size) { return "Item size from stream :" + size; }
    private static String failedToRequireOriginalMessage() { return "Failed to require original item"; }
    private static String localBinaryNotFoundMessage() { return "Cannot find local item binary"; }
    private static String localStreamReadErrorMessage() { return "Cannot read local item stream, probably due to security issues"; }
    private static String creatingCancelledMessage() { return "creating message with error code cancelled"; }
    private static String unknownSapiVersionMessage() { return "Unknown sapi version: isServerBlocksUploadDueToMissingTermsOrEmail returns false"; }
    private static String twinServiceUnavailableMessage() { return "Cannot perform twin detection due to service unavailable, go on with upload"; }
    private static String serverNoSapiCallMessage() { return "Server doesn't support the SAPI call"; }
    private static String twinNotSupportedMessage() { return "Cannot perform twin detection due to not supported call, go on with upload"; }
    private static String paymentUploadFailedMessage() { return "Item upload failed"; }
    private static String itemUploadFailedMessage() { return "Item upload failed"; }
    private static String itemUploadFailedHttpMessage() { return "Item upload failed"; }
    private static String authFailureMessage() { return "Server authentication failure, try to login again"; }
    private static String termsNotAcceptedSaveMessage() { return "Mandatory Terms&Condition not accepted error during upload savemetadata"; }
    private static String emailNotSetSaveMessage() { return "Mandatory Email not set error during upload savemetadata"; }
    private static String badRequestUploadMessage() { return "Bad request on upload"; }
    private static String notRecoverableMessage() { return "Not recoverable error"; }
    private static String termsNotAcceptedUploadMessage() { return "Mandatory Terms&Condition not accepted error during upload"; }
    private static String itemUploadFailedIoMessage() { return "Item upload failed"; }
    private static String emailNotSetUploadMessage() { return "Mandatory email not set error during upload"; }
    private static String itemUploadFailedGenericMessage() { return "Item upload failed"; }
    private static String savingMetadataMessage() { return "Saving item metadata"; }
    private static String notRecoverableErrorMessage() { return "Not recoverable error"; }
    private static String partiallyUploadedNoSaveMessage() { return "Item is partially uploaded and was not changed, no need to save metadata"; }
    private static String guidAlreadyDefinedMessage() { return "GUID is already defined for this item, no need to save metadata"; }
    private static String zeroSizeCancelMessage() { return "Item with 0 size, cancelling upload"; }
    private static String quotaExceededNoSpaceMessage() { return "Quota already exceeded for this item and there is still not enough space, cancelling"; }
    private static String quotaExceededMessage() { return "Quota exceeded"; }
    private static String twinFoundMessage() { return "Twin found on server, cancelling upload"; }
    private static String unknownVersionTwinMessage() { return "Cannot perform twin detection due to unknown SAPI version, aborting upload"; }
    private static String partialSizeErrorMessage() { return "Cannot get item partial upload size"; }
    private static String mediaNotFoundMessage() { return "Unable to retrieve media with given id"; }
    private static String partialUploadSizeFailedMessage() { return "Cannot get item partial upload size"; }
    private static String removingFromDigitalLifeMessage() { return "Removing item from digital life"; }
    private static String removeFromDigitalLifeFailedMessage() { return "Failed to remove item from digital life"; }
    private static String applyStatusFailedMessage() { return "Failed to apply item status"; }
    private static String zeroSizeItemMessage() { return "Cannot upload Item with 0 size"; }
    private static String invalidGuidMessage() { return "Cannot upload without a valid guid, invalidating item"; }
    private static String cannotInvalidateItemMessage() { return "Cannot invalidate item"; }
    private static String fileNameUndefinedMessage() { return "File name is undefined"; }
    private static String serverInternalError500Message() { return "Server internal error on upload"; }
    private static String serverErrorMed1000Message() { return "Server internal error on upload via MED-1000"; }
    private static String itemNotFoundOnServerMessage() { return "Item id not found on server, invalidating item"; }
    private static String paymentRequiredMessage() { return "Payment required"; }
    private static String uploadCancelledMessage() { return "Upload cancelled"; }
    private static String refreshingMetadataMessage() { return "Upload completed, refreshing item metadata"; }
    private static String refreshMetadataFailedMessage() { return "Exception while refreshing item metadata"; }
    private static String setPartiallyUploadedMessage() { return "setItemPartiallyUploaded"; }
    private static String uploadingItemMessage(String itemPath, String itemURI) { return "Uploading item " + itemPath + " uri:" + itemURI; }
    private static String uploadingNewItemMessage(String guid) { return "Uploading a new item with guid " + guid; }
    private static String resumingItemGuidMessage(String guid) { return "Resuming an item with guid " + guid; }
    private static String resumingItemMessage(String itemName) { return "Resuming upload for item: " + itemName; }
    private static String noNeedToResumeMessage(long size) { return "No need to resume item " + size; }
    private static String resumeAtByteMessage(long offset) { return "Upload can be resumed at byte " + offset; }

    /**
     * Binary-data table; this class only passes it on to statusNotifier.runSync after saving
     * upload progress.
     */
    protected Table itemTable;
    /**
     * Outcome code of the current run: executeUpload starts it at 1000 and sets -1 after a
     * successful upload, the failure branches overwrite it with the code for their case, and
     * canRun, isQuotaExceeded and sendCancelledMessage read it.
     */
    protected int failureCode;
    /**
     * Content status carried through a run: read from the row in performUpload, replaced by the
     * branch taken (1 for a fresh upload, 4 when the server already has every byte) or by the
     * server's answer through mapItemStatus, then written by saveUploadProgress and sent as
     * progress in the cancelled message.
     */
    private long contentStatus;
    /**
     * Last update and etag from the most recent finished transfer; saveUploadProgress copies them
     * into the row when they are present.
     */
    private ServerUpdate serverUpdate;
    /**
     * Created once per task; saveUploadProgress calls its runSync after every status write to
     * notify listeners.
     */
    private final SyncTaskRunner statusNotifier;
    protected Controller controller;
    protected Configuration configuration;

    private final MediaUploader uploadClient;
    private final MediaQueryService mediaClient;

    /**
     * Holds the server's last update as text together with its etag; saveUploadProgress parses
     * lastUpdate as a long and only logs a warning if that fails.
     */
    private class ServerUpdate {
        String lastUpdate;
        String etag;

        ServerUpdate(String lastUpdate, String etag) {
            this.lastUpdate = lastUpdate;
            this.etag = etag;
        }
    }

    /**
     * Failure of one upload pass; with dontRetry set to true performUpload gives up at once
     * instead of waiting and trying again.
     */
    private class UploadException extends Exception {
        private boolean dontRetry = false;

        UploadException(String message) {
            this(message, false);
        }

        UploadException(String message, boolean dontRetry) {
            this(message, dontRetry, null);
        }

        UploadException(String message, boolean dontRetry, Throwable throwable) {
            super(message, throwable);
            this.dontRetry = dontRetry;
        }

        boolean getDontRetry() {
            return dontRetry;
        }
    }

    /**
     * The in-flight transfer, set by uploadItemAtOffset so cancelUpload can stop it; it stays null
     * until the first transfer starts.
     */
    private ICancelableUpload activeUpload = null;

    /**
     * Constructs an ItemUploadTask.
     *
     * @param itemId the local item ID
     * @param table the table with item metadata
     * @param itemTable the table with the binary data
     * @param uploadClient the client that initiates and manages the upload
     * @param mediaClient the client used for twin detection
     * @param controller the global controller
     */
    public ItemUploadTask(Long itemId, Table table, Table itemTable, MediaUploader uploadClient, MediaQueryService mediaClient, Controller controller) {
        super(itemId, table);
        this.itemTable = itemTable;
        this.controller = controller;
        configuration = controller.getConfiguration();
        // A new task is not cancelled and has content status 0 until performUpload reads the row's
        // upload_content_status.
        cancelled = false;
        contentStatus = 0;
        statusNotifier = new SyncTaskRunner();
        this.uploadClient = uploadClient;
        this.mediaClient = mediaClient;
    }

    /**
     * Deletes the item file if it is stored in the app cache.
     */
    protected void deleteCachedItemFile() {
        StorageRecord record = getItemMetadata();
        // The column index comes from this task's table, while the record is read fresh, so the
        // path reflects any change made during the upload.
        int itemFilePathIdx = table.getColumnIndex("item_path");

        // Ensure the record is valid
        if (record == null) {
            return;
        }

        // Only a non-null path containing the app cache directory's absolute path is deleted;
        // files anywhere else are left in place.
        String path = record.getString(itemFilePathIdx);

        // Ensure the file is in the app cache
        if (path != null && path.contains(Controller.getInstance().getUtils().getCacheDirectory().getAbsolutePath())) {
            Log.debug("ItemUploadTask", () -> uploadedFileInCacheMessage());
            deleteFileAt(path);
        }
    }

    /**
     * Creates an {@link AccountQuotaHandler}.
     */
    protected AccountQuotaHandler createAccountHelper() {
        // reserveQuota obtains its quota handler only through this method, so a subclass can
        // supply another one.
        return new AccountQuotaHandler(configuration);
    }

    /**
     * Deletes file at the given location. The path can be in the form of an URL (file://*) or a pure path.
     */
    protected void deleteFileAt(String path) {
        if (path.startsWith("file://")) {
            path = path.substring("file://".length());
        }
        File file = new File(path);
        // A failed delete is neither logged nor reported; only a successful one is traced.
        if (file.delete()) {
            if (Log.isLoggable(2)) {
                Log.traceText("ItemUploadTask", "Cache file " + path + " has been deleted.");
            }
        }
    }

    /**
     * Checks if there is account quota available for the item and reserves it.
     * Returns false only if the free quota is known and smaller than the item size,
     * true in all other cases.
     *
     * @param itemSize the item size
     *
     * @return true if the item can be uploaded, false otherwise.
     */
    protected boolean reserveQuota(long itemSize) {
        AccountQuotaHandler accountHelper = createAccountHelper();
        Quota quota = null;

        try {
            // The quota from the server is preferred; on any exception the locally saved quota is
            // used instead.
            quota = accountHelper.refreshQuota();
        } catch (Exception e) {
            Log.error("ItemUploadTask", () -> quotaFromServerErrorMessage(), e);
            // In case we cannot retrieve the quota from the server we will use the saved one
            quota = accountHelper.getLocalQuota();
        }

        if (quota.isUnlimited()) {
            // Account quota disabled
            return true;
        }

        // Check that good values come from the server
        if (quota.getUsed() < 0 || quota.getQuota() < 0) {
            Log.info("ItemUploadTask", () -> quotaInvalidMessage());
            AnalyticsHolder.monitor.logEvent(Event.QUOTA_NOT_VALID);
            return true;
        }

        // Check if there is enough space left.
        long used = quota.getUsed();
        long totalDiskSpace = quota.getQuota();
        // Free space is total minus used: a quota of 1000 with 800 used leaves 200.
        long free = totalDiskSpace - used;

        // An already exceeded quota, such as 800 total with 900 used, returns true without
        // reserving anything.
        if (free < 0) {
            // Quota has been exceeded for this user
            return true;
        }

        // Check if with the reserved items there is still enough space
        if (free >= itemSize) {
            // Reserving means saving a quota whose used value grows by the item size: with 200
            // free and a 150-byte item, used goes from 800 to 950 and true is returned; a 250-byte
            // item skips this and returns false, saving nothing.
            Quota newQuota = new Quota(quota.getQuota(), quota.getUsed() + itemSize, quota.getSoftDeleted(), quota.isUnlimited());
            accountHelper.saveQuota(newQuota);
            return true;
        }

        // Quota will be exceeded
        return false;
    }

    /**
     * Returns the item's size from its metadata, or from its stream when running on an emulator.
     */
    protected long getItemSize(StorageRecord itemMetadata) {
        // The size comes from MediaMetadataUtils.reconcileFileSize on the row; on an emulator with
        // a URI it is replaced by the size read from the content stream, which receives the
        // metadata size as its fallback argument.
        long itemSize = MediaMetadataUtils.reconcileFileSize(itemMetadata, table);

        final long metadataSize = itemSize;
        Log.info("ItemUploadTask", () -> itemSizeFromMetadataMessage(metadataSize));

        if (isRunningOnEmulator() && !itemMetadata.isNull(table.getColumnIndex("item_uri"))) {
            String itemURI = itemMetadata.getString(table.getColumnIndex("item_uri"));
            itemSize = MediaMetadataUtils.readStreamSize(configuration.getContext(), itemURI, itemSize);

            final long streamSize = itemSize;
            Log.info("ItemUploadTask", () -> itemSizeFromStreamMessage(streamSize));
        }

        return itemSize;
    }

    /**
     * Retrieve the item to be uploaded.
     */
    protected StorageRecord getItemMetadata() {
        return MediaMetadataUtils.getItemByKey(itemId, table);
    }

    @Override
    public boolean isCompleted() {
        // A cancelled task counts as completed; saveItemMetadata checks this to stop before and
        // after the remote save.
        return cancelled;
    }

    @Override
    public boolean canRun() {
        // Returns false only once failureCode is -1, which executeUpload sets after a successful
        // performUpload, so a failed or cancelled task stays runnable.
        return failureCode != -1;
    }

    /**
     * Opens the item's bytes, trying the content URI first and the file path second. Any exception
     * on the URI side, including a URI that cannot be parsed or opened, is only logged before
     * moving on to the path. When the path does not exist, or opening it throws
     * FileNotFoundException, the item's row is deleted, the task cancelled and null returned;
     * every Throwable from opening the file is reported to Crashlytics and any other type is
     * rethrown.
     */
    protected InputStream openItemStream(String itemPath, String itemURI) throws IOException {

        // Try with the URI first, then fall back to the path
        try {
            if (Log.isLoggable(1)) {
                Log.debugText("ItemUploadTask", "Loading stream from uri " + itemURI + " or path:" + itemPath + " " + configuration.getContext());
            }

            Uri uri = Uri.parse(itemURI);

            // MediaStore.setRequireOriginal is only called from API 29 on, so older versions open
            // the URI unchanged; a failure of that call is logged and the plain URI is used.
            if (Build.VERSION.SDK_INT >= 29) {
                // Require the original asset when the item needs it
                if (MediaMetadataUtils.requiresOriginal(getItemMetadata())) {
                    try {
                        uri = MediaStore.setRequireOriginal(uri);
                    } catch (Throwable t) {
                        Log.error("ItemUploadTask", () -> failedToRequireOriginalMessage(), t);
                    }
                }
            }

            return configuration.getContext().getContentResolver().openInputStream(uri);
        } catch (Exception e) {
            if (Log.isLoggable(1)) {
                Log.debugError("ItemUploadTask", "Loading stream from uri failed, fallback to path " + itemPath, e);
            }
        }

        if (itemPath.startsWith("file://")) {
            itemPath = itemPath.substring("file://".length());
        }

        Folder2 f = new Folder2(itemPath);
        if (f.exists()) {
            try {
                return f.openInputStream();
            } catch (Throwable t) {
                FirebaseCrashlytics.getInstance().recordException(t);
                if (!(t instanceof FileNotFoundException)) {
                    throw t;
                }
                Log.warn("ItemUploadTask", () -> localStreamReadErrorMessage());
                // The item cannot be read, so it is removed and the upload cancelled
                removeItemRemotely();
                cancelUpload();
                return null;
            }
        } else {
            Log.info("ItemUploadTask", () -> localBinaryNotFoundMessage());
            removeItemRemotely();
            cancelUpload();
            return null;
        }
    }

    public void sendCancelledMessage() {
        // Type 3 message carrying the item id, the current failureCode and contentStatus as
        // progress; the upload activity monitor is told about the task right after the post.
        UploadTaskMessage msg = new UploadTaskMessage(3, this);
        msg.setLocalId(itemId);
        msg.setResultCode(failureCode);
        if (failureCode == 1004) {
            Log.debug("ItemUploadTask", () -> creatingCancelledMessage());
        }
        msg.setUploadProgress(contentStatus);
        GlobalEventBus.post(msg);
        UploadActivityMonitor.getInstance().onTaskUpdated(this);
    }

    /**
     * Sends a task message for this item.
     */
    public void sendTaskMessage() {
        // Posts a type 1 message with only the local id set, carrying neither failure code nor
        // progress.
        ItemTaskMessage msg = new UploadTaskMessage(1, this);
        msg.setLocalId(itemId);
        GlobalEventBus.post(msg);
    }

    /**
     * Called by DeletionWatcher when the watched row is deleted or flagged as deleted.
     */
    private interface DeletionCallback {
        void onDeleted();
    }

    /**
     * Event-bus listener that fires its callback only for the row whose key equals owner, in a
     * table with the same name as table.
     */
    private static class DeletionWatcher implements BusListener {

        private final Object owner;
        private final Table table;
        private final DeletionCallback callback;

        public DeletionWatcher(Object owner, Table table, DeletionCallback callback) {
            this.owner = owner;
            this.table = table;
            this.callback = callback;
        }

        /**
         * A single-row message matches only when its key equals the owner and its table name
         * equals the watched table's name; a null message, key or table rejects it.
         */
        private boolean matchesItem(MetadataBusMessage m) {
            return m != null
                    && m.getKey() != null
                    && m.getKey().equals(owner)
                    && m.getTable() != null
                    &&  table != null
                    && m.getTable().getTableName().equals(table.getTableName());
        }

        /**
         * A batch matches by table name alone; each message inside is then checked by onMessage as
         * a single-row message.
         */
        private boolean matchesMultipleItems(MetadataMultipleOperationsBusMessage m) {
            return m != null
                    && m.getTable() != null
                    && table != null
                    && m.getTable().getTableName().equals(table.getTableName());
        }

        private void notifyDeleted() {
            callback.onDeleted();
        }

        private void notifyIfDeleted(StorageRecord record) {
            if (record == null) {
                return;
            }
            // An update counts as a delete when the record's deleted field is 1; a missing record
            // or a null field is ignored.
            Long isDeleted = record.getLongOrNull(record.getFieldIndex("deleted"));
            if (isDeleted != null && isDeleted == 1) {
                notifyDeleted();
            }
        }

        @Override
        public void onMessage(BusMessage msg) {
            if (msg instanceof MetadataBusMessage) {
                MetadataBusMessage m = (MetadataBusMessage) msg;
                if (!matchesItem(m)) {
                    return;
                }

                // 2 is a delete, 1 an update
                if (m.getOperationType() == 2) {
                    notifyDeleted();
                } else if (m.getOperationType() == 1) {
                    notifyIfDeleted(m.getRecord());
                }
            } else if (msg instanceof MetadataMultipleOperationsBusMessage) {
                MetadataMultipleOperationsBusMessage m = (MetadataMultipleOperationsBusMessage) msg;
                if (!matchesMultipleItems(m)) {
                    return;
                }

                // Recursion into onMessage applies the single-row key check to every message in
                // the batch, so one batch can trigger the callback several times.
                for (MetadataBusMessage mm: m.getMessages()) {
                    onMessage(mm);
                }
            }
        }

        public boolean runsOnUiThread() {
            return false;
        }

        /**
         * Registers for both single and batch metadata messages; unregister removes both, as
         * executeUpload does in its finally block.
         */
        public void register() {
            GlobalEventBus.register(MetadataBusMessage.class, this);
            GlobalEventBus.register(MetadataMultipleOperationsBusMessage.class, this);
        }

        public void unregister() {
            GlobalEventBus.unregister(MetadataBusMessage.class, this);
            GlobalEventBus.unregister(MetadataMultipleOperationsBusMessage.class, this);
        }
    }

    /**
     * Cancels the upload when the item gets deleted.
     */
    private void cancelOnItemDeleted() {
        Log.info("ItemUploadTask", () -> itemDeletedCancellingMessage());
        cancelUpload();
    }

    /**
     * Executes the upload
     */
    public void executeUpload() {
        // Starts from the generic failure code so every early false return from performUpload
        // leaves a code; only success replaces it with -1.
        failureCode = 1000;
        boolean result = false;

        // Cancel the upload if the item gets deleted meanwhile
        DeletionWatcher deletionWatcher = new DeletionWatcher(getItemId(), table, this::cancelOnItemDeleted);
        // register runs inside the try and unregister in finally, so the watcher is removed even
        // when performUpload throws.
        try {
            deletionWatcher.register();
            result = performUpload();
        } catch (Exception e) {
            Log.error("ItemUploadTask", () -> cannotUploadItemLogMessage(), e);
        } finally {
            deletionWatcher.unregister();
        }


        // -1 is the value canRun treats as done.
        if (result) {
            // Upload is completed
            failureCode = -1;
        }

        // After that, refresh item metadata
        try {
            // Runs after success and failure alike; only a source that is an ItemMetadataRefresher
            // refreshes the item, and only when the row exists, is synchronized and has no local
            // changes, passing it a freshly reloaded row.
            if (getSyncSource() instanceof ItemMetadataRefresher) {
                Log.info("ItemUploadTask", () -> refreshingMetadataMessage());

                StorageRecord itemMetadata = getItemMetadata();
                if (itemMetadata != null && MediaMetadataUtils.isSynchronized(itemMetadata)) {
                    if (!MediaMetadataUtils.hasLocalChanges(itemMetadata)) {
                        ((ItemMetadataRefresher)getSyncSource()).resolveItem(getItemMetadata());
                    }
                }
            }
        } catch (Exception e) {
            Log.error("ItemUploadTask", () -> refreshMetadataFailedMessage(), e);
        }
    }

    /**
     * Saves the item metadata and uploads its content, retrying on transient errors.
     *
     * @return true if the item was uploaded or no upload was needed, false otherwise
     */
    private boolean performUpload() {
        Log.trace("ItemUploadTask", () -> uploadLabel());
        // A task cancelled before it starts returns with 1004 and never contacts the server.
        if (cancelled) {
            Log.info("ItemUploadTask", () -> uploadGotCancelledMessage());
            failureCode = 1004;
            return false;
        }
        // While a credential check is pending nothing is sent, and failureCode stays at the 1000
        // set by executeUpload.
        if (configuration.isCredCheckPending()) {
            Log.info("ItemUploadTask", () -> userNotLoggedInMessage());
            return false;
        }

        String itemPath;
        String itemURI;
        String itemGuid;
        long itemSize;
        String itemName;
        String itemMime;
        String itemMediaType;
        try {
            StorageRecord itemMetadata = getItemMetadata();
            if (itemMetadata == null) {
                Log.info("ItemUploadTask", () -> nullItemDownloadMessage());
                return false;
            }
            // NO_UPLOAD means only metadata needed saving, which counts as success; KO returns
            // false with the failure code saveItemMetadata left.
            SaveMetadataResult saveResult = saveItemMetadata(itemMetadata);
            if (saveResult.equals(SaveMetadataResult.NO_UPLOAD)) {
                Log.trace("ItemUploadTask", () -> noNeedToContinueUploadMessage());
                return true;
            }
            if (saveResult.equals(SaveMetadataResult.KO)) {
                Log.trace("ItemUploadTask", () -> saveMetadataFailedMessage());
                return false;
            }

            // Reload the item since saving the metadata updated it
            StorageRecord record = getItemMetadata();
            // The row is re-read because saveItemMetadata may have written a new guid and status
            // through applySyncStatus; it is null when the row was deleted meanwhile.
            if (record == null) {
                Log.info("ItemUploadTask", () -> nullItemAfterReloadMessage());
                return false;
            }
            // Content cannot be sent without a guid: invalidateItem marks the row dirty with an
            // empty guid so a later run saves it from scratch, and 1005 is reported.
            itemGuid = record.getStringOrNull(record.getFieldIndex("guid"));
            if (StringUtils.isNullOrEmpty(itemGuid)) {
                Log.warn("ItemUploadTask", () -> invalidGuidMessage());
                invalidateItem();
                failureCode = 1005;
                return false;
            }

            int nameIdx = table.getColumnIndex("name");
            int mediaTypeIdx = table.getColumnIndex("media_type");
            int pathIdx = table.getColumnIndex("item_path");
            int uriIdx = table.getColumnIndex("item_uri");
            int contentStatusIdx = table.getColumnIndex("upload_content_status");

            boolean valid;
            // The row needs a name and at least one of path or URI, so a row with only a URI
            // passes this check.
            if (!record.isNull(nameIdx)) {
                if (!record.isNull(pathIdx) || !record.isNull(uriIdx)) {
                    valid = true;
                } else {
                    Log.warnText("ItemUploadTask",
                            "Item path or uri is undefined uri:" + record.isNull(uriIdx) + " path:" + record.isNull(pathIdx));
                    valid = false;
                }
            } else {
                Log.warn("ItemUploadTask", () -> fileNameUndefinedMessage());
                valid = false;
            }
            if (!valid) {
                Log.warn("ItemUploadTask", () -> missingItemInfoMessage());
                return false;
            }

            // A zero size ends the task as it does in saveItemMetadata: the row is deleted, the
            // task cancelled and 1015 reported.
            itemSize = getItemSize(record);
            if (itemSize == 0) {
                Log.info("ItemUploadTask", () -> zeroSizeItemMessage());
                failureCode = 1015;
                removeItemRemotely();
                cancelUpload();
                return false;
            }

            // contentStatus starts from the row's stored value; a null mime falls back to
            // application/octet-stream and the URI may stay null.
            contentStatus = record.getLong(contentStatusIdx);
            itemMime = !record.isNull(table.getColumnIndex("mime"))
                    ? record.getString(table.getColumnIndex("mime"))
                    : "application/octet-stream";
            itemName = record.getString(nameIdx);
            itemPath = record.getString(pathIdx);
            itemURI = !record.isNull(uriIdx) ? record.getString(uriIdx) : null;
            itemMediaType = record.getString(mediaTypeIdx);
        } catch (Exception e) {
            Log.error("ItemUploadTask", () -> cannotQueryMetadataMessage(), e);
            return false;
        }

        // Checked again because the metadata save involves server calls and the deletion watcher
        // or another caller may have cancelled the task meanwhile.
        if (cancelled) {
            Log.info("ItemUploadTask", () -> uploadGotCancelledAfterCheckMessage());
            failureCode = 1004;
            return false;
        }

        // Retry state: after a retryable UploadException the loop waits delay seconds, doubles it
        // and counts the attempt, so the first two failures wait 1 s and then 2 s and the third
        // one gives up.
        int retry = 0;
        int delay = 1;
        boolean done = false;
        boolean success = false;
        while (true) {
            try {
                long uploadedSize;
                try {
                    // The server's uploaded byte count decides what is sent; getPartialUploadSize
                    // returns 0 on every error except a missing item, which leads to a full
                    // upload.
                    uploadedSize = getPartialUploadSize(itemMediaType, itemGuid, itemSize, itemName, itemMime);
                } catch (SapiHandler.ItemNotFoundException e) {
                    Log.warn("ItemUploadTask", () -> itemWasNotFoundMessage());
                    invalidateItem();
                    failureCode = 1005;
                    return false;
                }

                // Example for a 1000-byte item: 400 already uploaded resumes at byte 400; 1000
                // sends nothing and keeps status 4; 0, or any count above 1000, restarts from byte
                // 0.
                if (uploadedSize > 0 && uploadedSize < itemSize) {
                    Log.debug("ItemUploadTask", () -> partiallyUploadedResumingMessage());
                    serverUpdate = resumeOrUploadItem(itemPath, itemURI, itemGuid, itemSize, itemName, itemMime, uploadedSize, itemMediaType);
                } else if (uploadedSize == itemSize) {
                    Log.debug("ItemUploadTask", () -> completelyUploadedMessage());
                    contentStatus = 4;
                } else {
                    Log.debug("ItemUploadTask", () -> restartFromScratchMessage(itemSize));
                    // The row is marked as partially uploaded before the full transfer, so an
                    // interrupted upload is seen as partial by saveItemMetadata on the next run.
                    markItemPartiallyUploaded();
                    contentStatus = 1;
                    serverUpdate = uploadItem(itemPath, itemURI, itemGuid, itemSize, itemName, itemMime, itemMediaType);
                    AnalyticsHolder.monitor.logEvent(Event.USER_ACTIVITY);
                }
                // Reached only when the branch above did not throw; the cached copy of the file is
                // then deleted inside the same try, so an exception there counts as an upload
                // failure.
                done = true;
                success = true;
                cleanupAfterUpload();
            } catch (UploadException e) {
                Log.error("ItemUploadTask", () -> cannotUploadItemMessage(), e);
                // Non-retryable exceptions and the third failure go to the give-up branch; a retry
                // returns to the top of the loop and asks the server again for the uploaded size.
                if (retry < 2 && !e.getDontRetry()) {
                    // Wait before retrying, doubling the delay each time
                    try {
                        // An interrupt during the wait is swallowed and the loop continues.
                        Thread.sleep(delay * 1000);
                    } catch (Exception ignored) {
                    }
                    delay *= 2;
                } else {
                    Log.error("ItemUploadTask", () -> cannotUploadGivingUpMessage(), e);
                    // 1010 and 1005, set by toUploadException or by invalidation, are kept; any
                    // other code becomes 1001, and an HttpErrorException cause can then replace it
                    // with 1013, 1012 or 1016.
                    if (failureCode != 1010 && failureCode != 1005) {
                        failureCode = 1001;
                    }
                    if (e.getCause() != null && e.getCause() instanceof HttpErrorException) {
                        HttpErrorException cause = (HttpErrorException) e.getCause();
                        if (cause.isMandatoryTermsAndConditionNotAcceptedError()) {
                            failureCode = 1013;
                        } else if (cause.isMandatoryEMailNotSetError()) {
                            failureCode = 1012;
                        } else if (cause.getCode() == 500) {
                            failureCode = 1016;
                        }
                    }
                    return false;
                }
            } catch (UploadCanceledException e) {
                Log.error("ItemUploadTask", () -> uploadCancelledMessage(), e);
                failureCode = 1004;
                return false;
            } catch (PaymentRequiredException e) {
                Log.error("ItemUploadTask", () -> paymentRequiredMessage(), e);
                failureCode = 1003;
                return false;
            } catch (IOException e) {
                Log.error("ItemUploadTask", () -> uploadGivingUpMessage(), e);
                // Only an IOException whose text contains the EIO read failure invalidates the row
                // with 1005; other IOExceptions report 1001.
                if (e.getMessage() != null && e.getMessage().contains("read failed: EIO (I/O error)")) {
                    Log.warn("ItemUploadTask", () -> invalidatedReadErrorMessage());
                    invalidateItem();
                    failureCode = 1005;
                } else {
                    failureCode = 1001;
                }
                return false;
            } catch (Throwable e) {
                // Any other Throwable, such as an authorization failure or an unknown server item
                // status, gives up and keeps the current failureCode.
                Log.error("ItemUploadTask", () -> uploadGivingUpQuietMessage(), e);
                return false;
            } finally {
                // A break inside finally overrides the pending return of the try or a catch, so
                // whenever the task was cancelled the loop ends with 1004 and the method returns
                // false, even after a successful pass, and no progress is saved.
                if (cancelled) {
                    if (Log.isLoggable(1)) {
                        Log.info("ItemUploadTask", () -> uploadGotCancelledLogMessage());
                    }
                    failureCode = 1004;
                    break;
                }
            }
            // retry counts every pass; done is set only after a pass without exception, together
            // with success.
            retry++;
            if (done) {
                if (success) {
                    // Persists the final content status together with any server etag and last
                    // update.
                    saveUploadProgress(contentStatus);
                }
                return success;
            }
        }
        // Reached only through the cancellation break.
        return false;
    }

    /**
     * 1002 is set when quota reservation fails or when the server answers MED-1007 while the
     * metadata is saved.
     */
    public boolean isQuotaExceeded() {
        return failureCode == 1002;
    }

    /**
     * Result of saveItemMetadata: OK goes on to the content, KO makes performUpload return false,
     * NO_UPLOAD makes it return true without sending content.
     */
    private enum SaveMetadataResult { OK, KO, NO_UPLOAD }

    /**
     * Checks if the app runs on an emulator.
     */
    public static boolean isRunningOnEmulator() {
        // Returns true when the fingerprint starts with generic or unknown, or when any of the
        // model, manufacturer or product markers match; brand and device count only when both
        // start with generic. Returns false only when none match.
        String fingerprint = Build.FINGERPRINT;
        if (!fingerprint.startsWith("generic") && !fingerprint.startsWith("unknown")) {
            String model = Build.MODEL;
            if (!model.contains("google_sdk") && !model.contains("Emulator") && !model.contains("Android SDK built for x86")
                    && !Build.MANUFACTURER.contains("Genymotion")
                    && (!Build.BRAND.startsWith("generic") || !Build.DEVICE.startsWith("generic"))
                    && !"google_sdk".equals(Build.PRODUCT)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Helper that checks if the item is partially uploaded.
     *
     * @param itemMetadata the metadata record
     * @return true if the item content is partially uploaded, false otherwise
     */
    private boolean isPartiallyUploaded(StorageRecord itemMetadata) {
        // 1 is the value markItemPartiallyUploaded writes before a full transfer; a missing value
        // reads as 0.
        return getUploadContentStatus(itemMetadata) == 1L;
    }

    /**
     * Helper that saves the item metadata remotely: if the content of the item
     * is already on the server then only metadata are updated.
     */
    private SaveMetadataResult saveItemMetadata(StorageRecord itemMetadata) {
        try {
            // When isSapiVersionBlockingUpload returns false, including for an unknown version,
            // unaccepted terms or a pending email request stop the save locally with KO; when it
            // returns true this local check is skipped and the save goes to the server.
            if (!isSapiVersionBlockingUpload()) {
                if (isUploadBlocked()) {
                    return SaveMetadataResult.KO;
                }
            }

            // Cancellation before the save is reported as KO without contacting the server.
            if (isCompleted()) {
                return SaveMetadataResult.KO;
            }

            if (itemMetadata == null) {
                return SaveMetadataResult.KO;
            }

            Log.info("ItemUploadTask", () -> savingMetadataMessage());

            // dirty and dirty_content count as set only when equal to 1; the guid decides between
            // the existing-item and new-item paths.
            String itemGuid = MediaMetadataUtils.getStringField("guid", itemMetadata);
            boolean dirty = (itemMetadata.getLong(itemMetadata.getFieldIndex("dirty")) == 1);
            boolean dirtyContent = (itemMetadata.getLong(itemMetadata.getFieldIndex("dirty_content")) == 1);
            boolean twinDetectionEnabled;

            if (StringUtils.isNotEmpty(itemGuid)) {
                // With a guid, a partially uploaded row whose metadata is clean returns OK without
                // saving, so performUpload goes straight to the content and resumes it.
                if (isPartiallyUploaded(itemMetadata) && !dirty) {
                    Log.info("ItemUploadTask", () -> partiallyUploadedNoSaveMessage());
                    return SaveMetadataResult.OK;
                }
                // Also OK without saving: performUpload still asks the server for the uploaded
                // size, so content that is complete there is not sent again.
                if (!dirty && !dirtyContent) {
                    // The metadata were not modified, no need to go on
                    Log.info("ItemUploadTask", () -> guidAlreadyDefinedMessage());
                    return SaveMetadataResult.OK;
                }
                // An existing item is never checked for twins or quota; its content is sent again
                // only when dirty_content is 1.
                twinDetectionEnabled = false;
            } else {
                // No guid associated so twin detection is needed, then the upload is
                // necessary
                twinDetectionEnabled = true;
                // dirtyContent is cleared for new items, whose content is sent anyway through
                // twinDetectionEnabled.
                dirtyContent = false;
            }

            long itemSize = getItemSize(itemMetadata);

            // Size 0 cannot be uploaded: the row is deleted, the task cancelled and KO returned
            // with 1015.
            if (itemSize == 0) {
                Log.info("ItemUploadTask", () -> zeroSizeCancelMessage());
                failureCode = 1015;
                removeItemRemotely();
                cancelUpload();
                return SaveMetadataResult.KO;
            }

            // The quota is checked only for items without a guid
            if (twinDetectionEnabled) {
                // Check if there is enough space
                if (!reserveQuota(itemSize)) {
                    // Quota will be exceeded for this item
                    Long syncStatus = itemMetadata.getLongOrNull(itemMetadata.getFieldIndex("sync_status"));
                    // A row already at sync status 2 from an earlier quota failure is cancelled
                    // this time; otherwise the row is set to status 2 and the task only fails, so
                    // the following attempt, if still short of space, cancels.
                    if (syncStatus != null && syncStatus == 2) {
                        Log.info("ItemUploadTask", () -> quotaExceededNoSpaceMessage());
                        cancelUpload();
                        failureCode = 1002;
                        return SaveMetadataResult.KO;
                    } else {
                        Log.info("ItemUploadTask", () -> quotaExceededMessage());
                        failureCode = 1002;
                        // applySyncStatus with a status other than 0 writes only sync_status; the
                        // needsContent flag has no effect then.
                        applySyncStatus(2, null, true);
                        return SaveMetadataResult.KO;
                    }
                }
            }

            String itemName = itemMetadata.getString(itemMetadata.getFieldIndex("name"));
            String itemMediaType = itemMetadata.getString(itemMetadata.getFieldIndex("media_type"));

            // A missing mime falls back to application/octet-stream, as in performUpload.
            String itemMime = "application/octet-stream";
            int mimeCol = itemMetadata.getFieldIndex("mime");
            if (!itemMetadata.isNull(mimeCol)) {
                itemMime = itemMetadata.getString(mimeCol);
            }

            long creationDate = itemMetadata.getLong(itemMetadata.getFieldIndex("creation_date"));
            long modifiedDate = itemMetadata.getLong(itemMetadata.getFieldIndex("modification_date"));
            // Favorite is true only for a stored 1; a null value reads as 0.
            boolean isFavorite = itemMetadata.getLongOrDefault(itemMetadata.getFieldIndex("favorite"), 0L) == 1L;

            // twin detection?
            if (twinDetectionEnabled) {
                try {
                    // Twin detection runs only when the server reports the feature; with
                    // TWIN_DETECTION_V2 the getTwins query is used, otherwise getTwinsCompat, and
                    // either call blocks until it answers.
                    if (getServerCaps().isSupported(ServerCaps.Feature.TWIN_DETECTION)) {
                        List<Long> twins;
                        if (getServerCaps().isSupported(ServerCaps.Feature.TWIN_DETECTION_V2)) {
                            twins = mediaClient.getTwins(itemSize, itemName, itemMediaType).blockingGet();
                        } else {
                            twins = mediaClient.getTwinsCompat(itemSize, itemName, itemMediaType).blockingGet();
                        }


                        // We have found the twin for this item
                        if (!twins.isEmpty()) {
                            Log.info("ItemUploadTask", () -> twinFoundMessage());
                            // A twin cancels with failure code 1014 and keeps the local row,
                            // its content marked uploaded (the server holds it), so the upload
                            // ends without a failure and the next refresh pairs the row with the
                            // server's item (findTwin), or, that item gone, uploads the row again
                            // (GallavioMediaSyncSource.processPendingItem). The KO result makes
                            // performUpload stop without sending content.
                            failureCode = 1014;
                            saveUploadProgress(2L);
                            cancelUpload();
                            return SaveMetadataResult.KO;
                        }
                    }
                } catch (UnknownSapiVersionException e) {
                    // Without a known server version the save is aborted as KO and failureCode
                    // keeps its value.
                    Log.error("ItemUploadTask", () -> unknownVersionTwinMessage(), e);
                    return SaveMetadataResult.KO;
                } catch (Throwable e) {
                    // If the service is unavailable or the call is not supported
                    // the upload goes on without twin detection.
                    if (e.getCause() instanceof ServiceUnavailableException) {
                        Log.info("ItemUploadTask", () -> twinServiceUnavailableMessage());
                    } else if (e.getCause() instanceof NotSupportedCallException) {
                        Log.info("ItemUploadTask", () -> twinNotSupportedMessage());
                    } else if (e.getCause() instanceof IOException) {
                        // The call's own failure (refused, no connection) is told apart as the
                        // metadata save's is.
                        throw (IOException) e.getCause();
                    } else {
                        // Other failures reach the outer catch clauses, which map payment, SAPI
                        // and HTTP errors to their codes.
                        throw e;
                    }
                }
            }

            // Client properties are parsed from the stored text when present; otherwise the item
            // is built with an empty list.
            ClientProperty[] fileProperties = {};

            int cpColumn = itemMetadata.getFieldIndex("client_properties");
            if (!itemMetadata.isNull(cpColumn)) {
                String cp = itemMetadata.getString(cpColumn);
                fileProperties = ClientPropertyParser.parse(cp);
            }

            // The same item fields as buildItem, taken from this record rather than a reloaded
            // one; the guid is added below only when one exists.
            Item item = UploadClient.Companion.createItem(
                    Item.MediaType.from(itemMediaType),
                    itemName,
                    creationDate,
                    modifiedDate,
                    itemMime,
                    itemSize,
                    -1L,
                    isFavorite,
                    Arrays.asList(fileProperties),
                    null
            );

            // If there is already a guid then assign it
            if (StringUtils.isNotEmpty(itemGuid)) {
                // Long.parseLong expects a numeric guid; a non-numeric one throws, which the final
                // catch turns into 1000.
                item.setGuid(Long.parseLong(itemGuid));
            }

            // A null result, or a cancellation during the call, ends with KO and 1004; otherwise
            // the returned number becomes the item's guid.
            Long updatedGuid = saveItemRemotely(item);
            if (isCompleted() || updatedGuid == null) {
                failureCode = 1004;
                return SaveMetadataResult.KO;
            }
            // The content must be uploaded for new items or when it has changed
            boolean infoMissing = twinDetectionEnabled || dirtyContent;
            // Status 0 stores the guid, clears dirty and sets synchronized; when content must
            // follow, upload_content_status is set to 3 as well.
            applySyncStatus(0, String.valueOf(updatedGuid), infoMissing);
            // Example: an existing item with dirty 1 and dirty_content 0 is saved and returns
            // NO_UPLOAD, so performUpload succeeds without sending bytes; a new item always
            // returns OK.
            return (infoMissing) ? SaveMetadataResult.OK : SaveMetadataResult.NO_UPLOAD;

        } catch (PaymentRequiredException e) {
            Log.error("ItemUploadTask", () -> paymentUploadFailedMessage(), e);
            failureCode = 1003;
        } catch (SAPIException e) {
            Log.error("ItemUploadTask", () -> itemUploadFailedMessage(), e);
            // SAPI codes are mapped by handleSapiItemError, which may invalidate the row or mark
            // it as over quota.
            handleSapiItemError(e);
        } catch (HttpErrorException e) {
            Log.error("ItemUploadTask", () -> itemUploadFailedHttpMessage(), e);
            // Order matters: a 400 becomes 1001 before the terms and email flags are looked at,
            // and a code matching none of these branches keeps the failureCode it had.
            if (("NO_CONNECTION".equals(String.valueOf(e.getCode())) ||
                    e.getCode() == 400)) {
                failureCode = 1001;
            } else if (e.isMandatoryTermsAndConditionNotAcceptedError()) {
                Log.warn("ItemUploadTask", () -> termsNotAcceptedSaveMessage());
                failureCode = 1013;
            } else if (e.isMandatoryEMailNotSetError()) {
                Log.warn("ItemUploadTask", () -> emailNotSetSaveMessage());
                failureCode = 1012;
            } else if (e.getCode() == 500) {
                Log.warn("ItemUploadTask", () -> notRecoverableMessage());
                failureCode = 1016;
            }
        } catch (IOException e) {
            Log.error("ItemUploadTask", () -> itemUploadFailedIoMessage(), e);
            failureCode = 1001;
        } catch (Throwable e) {
            Log.error("ItemUploadTask", () -> itemUploadFailedGenericMessage(), e);
            // A wrapped HTTP 500 is reported as 1016; anything else, including a malformed guid,
            // as 1000.
            if (e.getCause() instanceof HttpErrorException && ((HttpErrorException) e.getCause()).getCode() == 500) {
                Log.error("ItemUploadTask", () -> notRecoverableErrorMessage(), e.getCause());
                failureCode = 1016;
            } else {
                failureCode = 1000;
            }
        }
        return SaveMetadataResult.KO;
    }

    private boolean isUploadBlocked() {
        // Blocked while the local configuration has the terms not accepted or an email request
        // pending.
        return !configuration.isTermsAccepted() || configuration.isEmailRequestPending();
    }

    private ServerCaps getServerCaps() {
        // Capabilities are rebuilt from the controller on every call.
        return ServerCaps.fromController(controller);
    }

    /**
     * Checks if the version of the server is between 24.0.0.18 and 25.0.0 or at least 25.0.0.7.
     * @return true if the server version is in those ranges, false otherwise
     */
    private boolean isSapiVersionBlockingUpload() {
        try {
            Version sapiVersion = getServerCaps().getSapiVersion();
            // Example: 24.5.0 and 26.0.0 return true, 23.0.0 returns false; an unknown version is
            // logged and returns false, which makes saveItemMetadata apply the local terms and
            // email check.
            if (sapiVersion.compareTo(Version.parse("24.0.0.18")) >= 0 && sapiVersion.compareTo(Version.parse("25.0.0")) < 0) {
                return true;
            } else if (sapiVersion.compareTo(Version.parse("25.0.0.7")) >= 0) {
                return true;
            }
        } catch (UnknownSapiVersionException e) {
            Log.warn("ItemUploadTask", () -> unknownSapiVersionMessage());
        }
        return false;

    }

    /**
     * Helper called to set the item content status as partially uploaded.
     */
    private void markItemPartiallyUploaded() {
        Log.trace("ItemUploadTask", () -> setPartiallyUploadedMessage());

        try {
            table.open();

            // Now we have to update the upload_content_status column
            StorageRecord record = table.newRecordWithKey(itemId);
            // Only the key and this column are set on the record; isPartiallyUploaded reads the
            // value on a later saveItemMetadata. A failure is only logged and the upload goes
            // ahead.
            record.setLong(table.getColumnIndex("upload_content_status"), 1L);
            table.update(record);
        } catch (Exception e) {
            Log.error("ItemUploadTask", () -> cannotUpdateItemMetadataMessage(), e);
        }
    }

    /**
     * Writes the final content status, clears dirty_content and stores the server's last update
     * and etag; listeners are notified through statusNotifier even when the table write failed.
     */
    private void saveUploadProgress(long progress) {
        Log.trace("ItemUploadTask", () -> updateItemUploadStatusMessage(progress));

        try {
            table.open();

            // Now we have to update the upload_content_status column
            StorageRecord record = table.newRecordWithKey(itemId);
            record.setLong(table.getColumnIndex("upload_content_status"), progress);
            // Resetting dirty_content means a later saveItemMetadata for this row does not
            // schedule the content again unless the flag is set anew.
            record.setLong(table.getColumnIndex("dirty_content"), 0);

            // Store the last update and etag returned by the server
            if (serverUpdate != null) {
                if (serverUpdate.lastUpdate != null) {
                    try {
                        // The same server timestamp fills both remote_last_update and
                        // last_modified; text that is not a long, such as the text null, is only
                        // logged and the etag is still written.
                        record.setValue(table.getColumnIndex("remote_last_update"), Long.valueOf(serverUpdate.lastUpdate));
                        record.setValue(table.getColumnIndex("last_modified"), Long.valueOf(serverUpdate.lastUpdate));
                    } catch (Exception e) {
                        Log.warnText("ItemUploadTask", "Failed to convert last update: " + serverUpdate.lastUpdate);
                    }
                }
                if (serverUpdate.etag != null) {
                    record.setValue(table.getColumnIndex("item_etag"), serverUpdate.etag);
                }
            }

            table.update(record);
        } catch (Exception e) {
            Log.error("ItemUploadTask", () -> updateMetadataFailedMessage(), e);
        }

        // Notify listeners
        statusNotifier.runSync(itemId, progress, table, itemTable, syncSource);
    }

    /**
     * Called for each emission of the transfer: an IN_PROGRESS result with a byte count goes to
     * onProgress, one without a count is skipped, and any other status triggers onComplete.
     */
    private void onUploadProgress(UploadResult uploadResult) throws Exception {
        if (uploadResult.getCurrentUploadStatus() == UploadStatus.IN_PROGRESS) {
            if (uploadResult.getBytesWritten() != null)
                onProgress(uploadResult.getBytesWritten());
        } else {
            onComplete();
        }
    }

    private static String updateItemUploadStatusMessage(long progress) {
        return "updateItemUploadStatus: " + progress;
    }

    /**
     * Error handler for the transfer stream: keeps the Throwable in the carrier and returns an
     * empty result so blockingLast finishes normally and the caller can rethrow the stored error
     * with its own type.
     */
    private UploadResult recordErrorAsEmptyResult(Throwable[] carrier, Throwable e) throws Exception {
        carrier[0] = e;
        return UploadResult.Companion.createEmptyResult();
    }

    /**
     * Rebuilds the server item from the reloaded row plus the values passed in; the guid must
     * parse as a long, and performUpload has already rejected an empty one.
     */
    private Item buildItem(String itemGuid, long itemSize, String itemName, String itemMime, String itemMediaType) {
        StorageRecord record = getItemMetadata();
        long creationDate = record.getLong(record.getFieldIndex("creation_date"));
        long modifiedDate = record.getLong(record.getFieldIndex("modification_date"));
        boolean isFavorite = record.getLongOrDefault(record.getFieldIndex("favorite"), 0L) == 1L;
        ClientProperty[] fileProperties = {};
        int cpColumn = record.getFieldIndex("client_properties");
        if (!record.isNull(cpColumn)) {
            String cp = record.getString(cpColumn);
            fileProperties = ClientPropertyParser.parse(cp);
        }
        Item item = UploadClient.Companion.createItem(
                Item.MediaType.from(itemMediaType),
                itemName,
                creationDate,
                modifiedDate,
                itemMime,
                itemSize,
                -1L,
                isFavorite,
                Arrays.asList(fileProperties),
                null);

        item.setGuid(Long.parseLong(itemGuid));

        return item;
    }

    private long getUploadContentStatus(StorageRecord record) {
        return record.getLongOrDefault(record.getFieldIndex("upload_content_status"), 0L);
    }

    /**
     * Maps the server's one-letter item status to the stored content status: null, empty and U
     * give 2, V gives 4, I 5, C 6 and A 8; any other text throws IllegalArgumentException, which
     * performUpload's last catch turns into a plain failure.
     */
    private long mapItemStatus(String status) {
        if (StringUtils.isNullOrEmpty(status)) return 2L;
        switch (status) {
            case "A": return 8L;
            case "C": return 6L;
            case "I": return 5L;
            case "U": return 2L;
            case "V": return 4L;
            default: throw new IllegalArgumentException("Unknown status: " + status);
        }
    }

    /**
     * Same carrier pattern as recordErrorAsEmptyResult, with 0 and -1 as placeholders for
     * getPartialUploadSize and saveItemRemotely; both callers rethrow the stored error before
     * using the placeholder.
     */
    private Long recordErrorAsZero(Throwable[] carrier, Throwable e) throws Exception {
        carrier[0] = e;
        return 0L;
    }

    private Long recordErrorAsMinusOne(Throwable[] carrier, Throwable e) throws Exception {
        carrier[0] = e;
        return -1L;
    }

    /**
     * Asks the server how many bytes of the item it holds. Only MED-1005 is passed on, as
     * ItemNotFoundException; any other SAPI error or other failure is logged and returns 0, so the
     * caller uploads from the start.
     */
    private long getPartialUploadSize(String mediaType, String guid, long itemSize, String itemName, String mime) throws SapiHandler.ItemNotFoundException {
        Item item = buildItem(guid, itemSize, itemName, mime, mediaType);

        Throwable[] carrier = new Throwable[1];
        carrier[0] = null;

        try {
            long uploadSize = uploadClient.getUploadedSize(item)
                    .onErrorReturn(e1 -> recordErrorAsZero(carrier, e1))
                    .blockingGet();
            if (carrier[0] != null) {
                throw carrier[0];
            }
            return uploadSize;
        } catch (SAPIException e) {
            Log.error("ItemUploadTask", () -> partialSizeErrorMessage(), e);
            if ("MED-1005".equals(e.getCode())) {
                Log.info("ItemUploadTask", () -> mediaNotFoundMessage());
                throw new SapiHandler.ItemNotFoundException();
            }
            return 0L;
        } catch (Throwable e) {
            Log.error("ItemUploadTask", () -> partialUploadSizeFailedMessage(), e);
            return 0L;
        }
    }

    /**
     * Handles a SAPI error got while saving the item metadata.
     */
    private void handleSapiItemError(SAPIException e) {
        // MED-1007 is handled like a failed quota reservation, with 1002 and sync status 2 on the
        // row; MED-1005 invalidates the row with 1005; any other code gives 1000.
        if ("MED-1007".equals(e.getCode())) {
            failureCode = 1002;
            try {
                // A failure to write the status is only logged and 1002 stays.
                applySyncStatus(2, null, true);
            } catch (IOException e1) {
                Log.error("ItemUploadTask", () -> applyStatusFailedMessage(), e1);
            }
        } else if ("MED-1005".equals(e.getCode())) {
            Log.warn("ItemUploadTask", () -> itemNotFoundOnServerMessage());
            invalidateItem();
            failureCode = 1005;
        } else {
            failureCode = 1000;
        }
    }

    /**
     * Removes the item from the local table.
     */
    private void removeItemRemotely() {
        // The row is deleted from this task's table; only an IOException is caught and logged.
        Log.info("ItemUploadTask", () -> removingFromDigitalLifeMessage());
        try {
            table.open();
            table.delete(itemId);
        } catch (IOException e) {
            Log.error("ItemUploadTask", () -> removeFromDigitalLifeFailedMessage(), e);
        }
    }

    /**
     * Writes sync_status and, only for status 0, the guid, a cleared dirty flag, synchronized 1
     * and, when needsContent is true, upload_content_status 3. A constraint violation is reported
     * as an IOException naming the field index, and the table is closed in every case once opened.
     */
    protected void applySyncStatus(int appStatus, String guid, boolean needsContent) throws IOException {
        Log.trace("ItemUploadTask", () -> applyItemStatusMessage(appStatus));

        StorageRecord newRecord = table.newRecordWithKey(getItemId());
        newRecord.setLong(table.getColumnIndex("sync_status"), appStatus);
        if (appStatus == 0) {
            newRecord.setValue(table.getColumnIndex("guid"), guid);
            newRecord.setLong(table.getColumnIndex("dirty"), 0);
            newRecord.setLong(table.getColumnIndex("synchronized"), 1);
            if (needsContent) {
                newRecord.setLong(table.getColumnIndex("upload_content_status"), 3L);
            }
        }
        table.open();
        try {
            table.update(newRecord);
        } catch (Table.ConstraintViolationException e) {
            throw new IOException("Constraint violation on field " + e.getFieldIdx());
        } finally {
            table.close();
        }
    }

    private String applyItemStatusMessage(int appStatus) {
        return "applyItemStatus: " + appStatus;
    }

    /**
     * Invalidates the current item because impossible to upload for some reasons:
     * the item is marked dirty and its guid is cleared.
     */
    private void invalidateItem() {
        // Puts the row back into an unsaved state: dirty flags set, not synchronized,
        // upload_content_status 3 and an empty guid, so the next saveItemMetadata treats it as a
        // new item with twin detection and quota. Errors are only logged and the table is closed
        // in finally.
        try {
            table.open();

            StorageRecord newRecord = table.newRecordWithKey(itemId);

            newRecord.setLong(table.getColumnIndex("dirty"), 1);
            newRecord.setLong(table.getColumnIndex("dirty_content"), 1);
            newRecord.setLong(table.getColumnIndex("synchronized"), 0);
            newRecord.setLong(table.getColumnIndex("upload_content_status"), 3L);
            newRecord.setValue(table.getColumnIndex("guid"), "");
            table.update(newRecord);
        } catch (Exception e) {
            Log.error("ItemUploadTask", () -> cannotInvalidateItemMessage(), e);
        } finally {
            try {
                table.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Helper called to upload the whole content.
     */
    private ServerUpdate uploadItem(String path, String metadata, String guid, long itemSize, String itemName, String itemMime, String itemMediaType)
            throws Throwable {
        // A full upload is a resume at offset 0.
        return uploadItemAtOffset(path, metadata, guid, itemSize, itemName, itemMime, itemMediaType, 0);
    }

    /**
     * Helper called to upload the content attempting a resume if necessary.
     */
    private ServerUpdate resumeOrUploadItem(String path, String metadata, String guid, long itemSize, String itemName, String itemMime, long uploadedSize, String itemMediaType)
            throws Throwable {
        // Within this class the only call comes from performUpload with 0 < uploadedSize <
        // itemSize, so the resume branch is the one taken; a null guid only logs a warning.
        Log.info("ItemUploadTask", () -> resumingItemMessage(itemName));

        if (guid == null) {
            Log.warn("ItemUploadTask", () -> cannotResumeMessage());
        }

        // Partially uploaded: resume needed
        if (uploadedSize > 0) {
            if (itemSize == uploadedSize) {
                Log.info("ItemUploadTask", () -> noNeedToResumeMessage(itemSize));
                return null;
            } else {
                Log.info("ItemUploadTask", () -> resumeAtByteMessage(uploadedSize));
                return uploadItemAtOffset(path, metadata, guid, itemSize, itemName, itemMime, itemMediaType, uploadedSize);
            }
        } else {
            Log.info("ItemUploadTask", () -> performCompleteUploadMessage());
            return uploadItem(path, metadata, guid, itemSize, itemName, itemMime, itemMediaType);
        }
    }

    private ServerUpdate uploadItemAtOffset(String itemPath, String itemURI, String itemGuid, long itemSize, String itemName, String itemMime, String itemMediaType, long offset)
            throws Throwable {
        // Opens the stream, sends the bytes from offset and returns the server's last update and
        // etag, or null when nothing was sent. SAPI errors go through toUploadException; HTTP 500,
        // terms and email errors become non-retryable UploadExceptions; other HTTP and
        // unsupported-call errors become retryable ones.
        Log.info("ItemUploadTask", () -> uploadingItemMessage(itemPath, itemURI));

        InputStream itemInputStream = null;

        try {
            itemInputStream = openItemStream(itemPath, itemURI);

            // The input stream is null if the local item cannot be read, then nothing is uploaded
            if (itemInputStream == null) {
                // When openItemStream gave up on the item it has already deleted the row and
                // cancelled the task, so performUpload's finally ends the loop.
                Log.debug("ItemUploadTask", () -> uploadNotNeededNullContentMessage());
                return null;
            }

            if (offset == 0) {
                Log.debug("ItemUploadTask", () -> uploadingNewItemMessage(itemGuid));
            } else {
                Log.debug("ItemUploadTask", () -> resumingItemGuidMessage(itemGuid));
            }

            Item item = buildItem(itemGuid, itemSize, itemName, itemMime, itemMediaType);
            setProgress(itemSize);

            final Throwable[] carrier = new Throwable[1];
            carrier[0] = null;
            // Stored so cancelUpload can stop the transfer while blockingLast below is waiting.
            activeUpload = uploadClient.startUpload(item, itemInputStream, true, offset);
            // blockingLast waits for the final emission; each emission goes to onUploadProgress,
            // and any error becomes an empty result with the Throwable kept in carrier.
            UploadResult uploadResult = activeUpload.startUpload()
                .doOnNext(this::onUploadProgress)
                .onErrorReturn((throwable) -> recordErrorAsEmptyResult(carrier, throwable))
                .blockingLast();
            // Rethrowing the stored error lets the catch clauses below match it by type.
            if (carrier[0] != null) {
                throw carrier[0];
            }
            if (uploadResult.getServerResponse() == null) {
                throw new Exception("Null response from server");
            }
            // The server's item status becomes contentStatus, which performUpload saves after the
            // pass; the last update is kept as text.
            contentStatus = mapItemStatus(uploadResult.getServerResponse().getItemStatus());
            String etag = uploadResult.getServerResponse().getETag();
            String lastUpdate = String.valueOf(uploadResult.getServerResponse().getLastUpdate());
            return new ServerUpdate(lastUpdate, etag);
        } catch (SAPIException e) {
            UploadException userError = toUploadException(e);
            // MED-1021 yields no exception, so the method falls through to return null and
            // performUpload treats the pass as successful with content status 7.
            if (userError != null) throw userError;
        } catch (NotSupportedCallException e) {
            Log.error("ItemUploadTask", () -> serverNoSapiCallMessage(), e);
            // An unsupported call is retryable.
            throw new UploadException("Unsupported SAPI call");
        } catch (NotAuthorizedCallException e) {
            Log.error("ItemUploadTask", () -> authFailureMessage(), e);
            // An authorization failure leaves failureCode unchanged, and performUpload's last
            // catch gives up without retrying.
            throw e;
        } catch (HttpErrorException e) {
            // HTTP 500 counts a permanent error needing no user action and is not retried.
            if (e.getCode() == 500) {
                Log.info("ItemUploadTask", () -> serverInternalError500Message());
                updateRemoteItemState(false);
                throw new UploadException("HTTP error " + e.getCode(), true, e);
            } else if (e.getCode() == 400) {
                Log.info("ItemUploadTask", () -> badRequestUploadMessage());
                updateRemoteItemState(false);
            }

            // A 400 is counted as well and is then still checked for the terms and email flags;
            // when neither is set it becomes a retryable error below.
            if (e.isMandatoryTermsAndConditionNotAcceptedError()) {
                Log.warn("ItemUploadTask", () -> termsNotAcceptedUploadMessage());
                updateRemoteItemState(false);
                throw new UploadException("HTTP error " + e.getCode(), true, e);
            } else if (e.isMandatoryEMailNotSetError()) {
                Log.warn("ItemUploadTask", () -> emailNotSetUploadMessage());
                updateRemoteItemState(false);
                throw new UploadException("HTTP error " + e.getCode(), true, e);
            }

            throw new UploadException("HTTP error " + e.getCode());
        } finally {
            // The stream is closed whatever happened; a failed close is ignored.
            if (itemInputStream != null) {
                try {
                    itemInputStream.close();
                } catch (IOException ignored) {
                }
            }
        }

        // Reached only after a SAPIException that toUploadException turned into null.
        return null;
    }

    private UploadException toUploadException(SAPIException e) throws UploadException {
        final boolean userHasToIntervene;
        // userHasToIntervene is also the dontRetry flag. MED-1000 counts a permanent error without
        // user action and stays retryable; MED-1005 and COM-1020 invalidate the row with 1005,
        // MED-1001 and MED-1002 with 1010, none of them retried; MED-1021 returns null with status
        // 7; other codes are retryable.
        if ("MED-1000".equals(e.getCode())) {
            userHasToIntervene = false;
            Log.info("ItemUploadTask", () -> serverErrorMed1000Message());
            updateRemoteItemState(userHasToIntervene);
        } else if ("MED-1005".equals(e.getCode())) {
            // The provided guid is not valid,
            // invalidating
            userHasToIntervene = true;
            invalidateItem();
            failureCode = 1005;
        } else if ("COM-1020".equals(e.getCode())) {
            userHasToIntervene = true;
            invalidateItem();
            failureCode = 1005;

        } else if ("MED-1001".equals(e.getCode()) || "MED-1002".equals(e.getCode())) {
            userHasToIntervene = true;
            invalidateItem();
            failureCode = 1010;
        } else if ("MED-1021".equals(e.getCode())) {
            contentStatus = 7L;
            return null;
        } else {
            userHasToIntervene = false;
        }

        return new UploadException("SAPI error while uploading item, response from server is " + e, userHasToIntervene);
    }

    private void updateRemoteItemState(boolean userHasToIntervene) {
        // Looks up the sync source for the item's plugin id and calls incrementPermanentErrors on
        // a handler for this item, passing whether the user has to act.
        StorageRecord itemRecord = getItemMetadata();
        RefreshablePlugin plugin = controller.getConnector().getSourceById(MediaMetadataUtils.getPluginId(itemRecord));
        UploadPermanentErrorHandler uh = new UploadPermanentErrorHandler(itemId, plugin);
        uh.incrementPermanentErrors(userHasToIntervene);
    }

    /**
     * Deletes the cached item file once the upload is done.
     */
    private void cleanupAfterUpload() {
        // Runs after each pass that finished without an exception.
        deleteCachedItemFile();
    }

    /**
     * Cancels the item upload.
     */
    public void cancelUpload() {
        // Repeated calls return at once. The flag is set before the lock is taken, so
        // performUpload's checks see it even while another caller holds the lock; under the lock
        // the active transfer, if any, is cancelled.
        if (cancelled) {
            return;
        }
        cancelled = true;
        synchronized (lock) {
            Log.debug("ItemUploadTask", () -> cancellingUploadMessage());
            if (activeUpload != null) {
                activeUpload.cancelUpload();
            }
        }
    }

    private Long saveItemRemotely(Item item) throws Throwable {
        Throwable[] carrier = new Throwable[1];
        // saveItemMetadata uses the returned Long as the item's guid; an error is kept in carrier
        // and rethrown with its own type instead of returning the -1 placeholder.
        Long result = uploadClient.estimateUploadSize(item)
            .onErrorReturn(e -> recordErrorAsMinusOne(carrier, e))
            .blockingGet();
        if (carrier[0] != null) {
            throw carrier[0];
        }
        return result;
    }
}
