/*
 * Keeps a local media metadata table in step with a server during sync and answers single-item
 * refresh and path requests between syncs. beginSync creates the thumbnails and temp directories
 * and, in modes 201 and 205, builds in-memory twin and guid maps; findTwin and getLuid use those
 * maps and otherwise query the table. applyChanges turns received items into batched table
 * operations and then hands the written items to itemsReceived, which writes origin-store rows and
 * renames local files of updated items. endSync drops the maps, resolves parents, runs the
 * per-item pending upload, download, delete or removal step, and, when the server supports it,
 * fetches the uploaded field in batches of 200. The single-item refresh methods ask the server for
 * one guid and write the answer back through the media-type plugin.
 */
package com.gallavio.client.source;

import android.net.Uri;

import app.mediametadata.MediaMetadata;
import app.mediametadata.MediaMetadataUtils;
import app.mediametadata.TranscodingRelation;

import app.platform.FileSystemInfo;
import app.platform.ServiceLocator;

import app.download.CloudDeleteQueue;
import app.download.PendingDownload;
import app.download.PendingDownloadFactory;

import app.media.plugin.MediaTypePluginRegistry;

import origin.OriginRegistry;
import origin.OriginStore;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ServerCaps;
import com.gallavio.client.controller.FeatureEnabledChecker;
import com.gallavio.client.controller.FieldUpdater;
import com.gallavio.client.controller.PlaybackInfo;
import com.gallavio.client.controller.RefreshImportStatusController;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.engine.ItemsDeleteTask;
import com.gallavio.client.engine.ItemMetadataRefresher;
import com.gallavio.client.engine.ItemPreviewDownloader;
import com.gallavio.client.engine.SyncTaskRunner;
import com.gallavio.client.storage.Table;
import com.gallavio.client.storage.FilterCriteria;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.storage.RecordCursor;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.DefaultSapiSyncTask;
import com.gallavio.sapisync.SapiSyncClient;
import com.gallavio.sapisync.SapiSyncTask;
import com.gallavio.storage.LocalItemUpdater;
import com.gallavio.sync.NonBlockingSyncException;
import com.gallavio.sync.SyncException;
import com.gallavio.sync.SyncItem;
import com.gallavio.sync.SyncSource;
import com.gallavio.sync.client.StorageLimitException;
import com.gallavio.sync.client.ChangesTracker;
import com.gallavio.sync.client.SyncConfig;
import com.gallavio.sync.client.BaseSyncSource;
import com.gallavio.sync.SourceConfig;
import com.gallavio.transfer.upload.PendingUpload;
import com.gallavio.transfer.upload.PendingUploadFactory;
import com.gallavio.transfer.upload.PendingUploadRepository;
import com.gallavio.util.StringUtils;
import com.gallavio.util.Folder2;
import com.gallavio.util.TupleUtils;
import com.gallavio.util.RxUtils;
import com.gallavio.util.Log;
import com.gallavio.util.rx.RxTables;

import common.Optional;

import sapi.ResponseParser;
import sapi.SapiFactory;
import sapi.SapiItem;

import app.mediasync.MediaSyncCallbacks;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * This is the SyncSource class for media items.
 */
public class GallavioMediaSyncSource extends BaseSyncSource implements SapiFactory, MediaSyncCallbacks, ItemMetadataRefresher {

    /**
     * Metadata table taken from the MediaMetadata given to the constructor; every item row this
     * class reads or writes lives here.
     */
    protected final Table itemsTable;
    protected final FolderTable contextHelper;
    protected final MediaMetadata storage;
    protected final Configuration configuration;
    protected final Customization customization;
    /**
     * Set from getExcludedTable(); it is passed with itemsTable to removal ops, ItemsDeleteTask
     * and both SyncTaskRunner calls, and applyChanges runs its batch before the metadata batch.
     */
    protected final Table originTable;
    protected final Controller controller;

    /**
     * The constructor's pending Vector, used twice: each entry is expanded into fileExtensions,
     * and the same Vector object is handed to MediaRemoteItemsRetriever through getRemoteItems.
     */
    private Vector pendingKeys;

    private final String sourceUri;
    private final String tempDir;
    private final String thumbnailsDir;

    /**
     * Stays -1 until getAllItemsKeys counts the rows; getItemsCount returns it as it stands.
     */
    private int itemCount = -1;
    /**
     * Deduplicated, lookup order kept; an empty array makes isFileExtensionAllowed accept every
     * name.
     */
    private final String[] fileExtensions;

    /**
     * Taken from controller.getEventBus(); scheduleDownload enqueues only when it is not null.
     */
    private final CloudDeleteQueue downloadQueue;
    /**
     * Taken from controller.getUploadManager(); scheduleUpload inserts only when it is not null.
     */
    private final PendingUploadRepository uploadQueue;
    private LocalItemUpdater syncScheduler;
    /**
     * One runner kept for the whole source and used by setUploadStatus; processPendingItem builds
     * its own runner instead.
     */
    private final SyncTaskRunner receivedHandler;
    private final FieldUpdater uploadStatusUpdater;

    /**
     * May be null; then applyOriginMetadata does nothing and getOrigins returns only "omh".
     */
    private final OriginRegistry extraSources;

    /**
     * Non-null only from a beginSync in mode 201 or 205 until endSync, and only if the build
     * succeeded; keys come from buildTwinKey over name, size and guid.
     */
    private Map<String, TwinInfo> twinDetectionMap = null;
    /**
     * Filled by buildTwinDetectionMap from stored guid to row id, cleared by endSync and by
     * beginSync in other modes; while set, getLuid answers from it without a query.
     */
    private Map<String, String> guidToLuidMap = null;

    private RefreshImportStatusController serverSettings;
    private List<String> excludedNames;

    /**
     * A stored row's id and remote_last_update; a null or non-positive lastUpdate lets any server
     * timestamp match in matchTwin.
     */
    private class TwinInfo {
        public Long luid;
        public Long lastUpdate;

        public TwinInfo(Long luid, Long lastUpdate) {
            this.luid = luid;
            this.lastUpdate = lastUpdate;
        }
    }

    /**
     * The super call runs first; most collaborators are then taken from the controller:
     * configuration, customization, getNavigation as serverSettings, getEventBus as downloadQueue
     * and getUploadManager as uploadQueue.
     */
    public GallavioMediaSyncSource(SourceConfig source,
            ChangesTracker config,
            String defaultThumbDir,
            String tempDir,
            Vector pending,
            String sourceUri,
            MediaMetadata mediaMetadata,
            FolderTable fk,
            OriginRegistry registry,
            LocalItemUpdater scheduler,
            FieldUpdater uploadUpdater,
            Controller controller) {
        super(source, config);
        this.configuration = controller.getConfiguration();
        this.storage = mediaMetadata;
        this.pendingKeys = pending;
        this.sourceUri = sourceUri;
        // The pending Vector is expanded here, so fileExtensions is fixed for the life of the
        // source.
        this.fileExtensions = expandUniqueEntries(pending);
        this.itemsTable = mediaMetadata.getMetadataTable();
        this.originTable = mediaMetadata.getExcludedTable();
        this.contextHelper = fk;
        this.extraSources = registry;
        this.thumbnailsDir = defaultThumbDir;
        this.tempDir = tempDir;
        this.controller = controller;
        this.customization = controller.getCustomization();
        controller.getBandwidthSaver();
        this.receivedHandler = new SyncTaskRunner();

        this.serverSettings = controller.getNavigation();
        this.downloadQueue = controller.getEventBus();
        this.uploadQueue = controller.getUploadManager();
        this.syncScheduler = scheduler;
        this.uploadStatusUpdater = uploadUpdater;
    }

    /**
     * Reports the sync filter as disabled to BaseSyncSource.
     */
    @Override
    protected boolean isSyncFilterEnabled() {
        return false;
    }

    @Override
    protected void prepare() {
    }

    /**
     * Updates through updateItemMetadata with notify set, so table listeners are told of the
     * change.
     */
    @Override
    protected int updateItem(SyncItem item) throws SyncException {
        return updateItemMetadata(item, true);
    }

    /**
     * Checks if the given file name has an extension which is supported for
     * upload
     * @param fileName the file name to check
     * @return true if the file has a supported extension, false otherwise
     */
    public boolean isFileExtensionAllowed(String fileName) {
        if (fileExtensions == null || fileExtensions.length == 0) {
            return true;
        } else if (fileName == null) {
            return false;
        } else {
            String lowCaseName = fileName.toLowerCase();
            for (String extension : fileExtensions) {
                if (lowCaseName.endsWith(extension.toLowerCase())) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Collects the extensions the registry gives for each entry, keeping first-seen order and
     * dropping repeats: entries with {x, y} and {y, z} give [x, y, z]. A null Vector gives an
     * empty array.
     */
    private String[] expandUniqueEntries(Vector<String> mappings) {
        Vector extensions = new Vector();
        if (mappings != null) {
            Enumeration<String> mapsIter = mappings.elements();
            while (mapsIter.hasMoreElements()) {
                String map = mapsIter.nextElement();
                String[] exts = MediaTypePluginRegistry.getExtensions(map);
                for (String ext : exts) {
                    if (!extensions.contains(ext)) {
                        extensions.add(ext);
                    }
                }
            }
        }
        String[] extArray = new String[extensions.size()];
        extensions.toArray(extArray);
        return extArray;
    }

    /**
     * Origin metadata is written first for every item, whatever its status; after that only
     * status-0 items in state 'U' reach applyItemUpdate. A NonBlockingSyncException does not stop
     * the loop: the last one caught is rethrown once all items are handled.
     */
    protected void itemsReceived(ArrayList<SyncItem> itemsArray) {
        Log.debug("GallavioMediaSyncSource", () -> itemsReceivedName());
        applyOriginMetadata(itemsArray);
        NonBlockingSyncException bse = null;
        for (SyncItem si : itemsArray) {
            // Items that failed earlier, or were marked with status 2, 4 or 9, are skipped here.
            if (si.getStatus() != 0) {
                continue;
            }
            // The key must be numeric; applyOriginMetadata has already parsed it the same way.
            StorageRecord item = findLocalItem(si);
            if (item == null) {
                Log.warn("GallavioMediaSyncSource", () -> receivedItemNotFoundMessage(si));
                continue;
            }
            try {
                char op = si.getState();
                if (op == 'U') {
                    applyItemUpdate(item, si);
                }
            } catch (NonBlockingSyncException nbe) {
                bse = nbe;
            }
        }
        // Rethrown only after every item has been tried, so one failed rename does not block the
        // others.
        if (bse != null) {
            throw bse;
        }
    }

    /**
     * Returns the row for the item's numeric key, or null when it is missing or the read fails. If
     * select threw, the cursor is still null and the empty catch takes the resulting exception
     * from close.
     */
    private StorageRecord findLocalItem(SyncItem si) {
        Long id = Long.valueOf(si.getKey());
        StorageRecord item = null;
        RecordCursor it = null;
        try {
            itemsTable.open();
            it = itemsTable.select(itemsTable.criteriaForKey(id));
            if (it.hasMoreElements()) {
                item = it.nextElement();
            } else {
                Log.info("GallavioMediaSyncSource", () -> missingItemMessage(id));
            }
        } catch (IOException ioe) {
            Log.warn("GallavioMediaSyncSource", () -> findItemErrorMessage(id));
        } finally {
            try {
                it.close();
            } catch (Exception e) {
            }
        }
        return item;
    }

    /**
     * Selects only the id column, so each row is read again in full by getItemByKey before
     * processPendingItem sees it. An error on one item is logged and the next item follows; if
     * checkCancelled throws inside the loop, the outer catch logs it and the pass ends there.
     */
    protected void performPendingOperations() throws SyncException {
        Log.info("GallavioMediaSyncSource", () -> pendingOperationsMessage());
        checkCancelled();
        RecordCursor c = null;
        try {
            itemsTable.open();
            FilterCriteria criteria = new FilterCriteria();
            criteria.setColumns(new String[] {"id"});
            c = itemsTable.select(criteria);
            while (c.hasMoreElements()) {
                final StorageRecord current = MediaMetadataUtils.getItemByKey(c.nextElement().getId(), itemsTable);
                try {
                    processPendingItem(current);
                } catch (Exception ex) {
                    Log.logFailure("GallavioMediaSyncSource", () -> pendingItemErrorMessage(current), ex);
                }
                checkCancelled();
            }
        } catch (Exception ioex) {
            Log.logFailure("GallavioMediaSyncSource", () -> pendingOperationsErrorMessage(), ioex);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Performs the pending operation for the given item, if any.
     * @param item the item to check
     */
    protected void processPendingItem(StorageRecord item) throws Exception {
        if (item == null) {
            return;
        }
        // Row id read from the id column, used for deletion, invalidation and upload status writes
        // below.
        Long itemPk = item.getLong(itemsTable.getColumnIndex("id"));
        // A local item whose remote binary is marked dirty is queued for download before the
        // deleted check, so even a deleted row can queue one.
        if (MediaMetadataUtils.isLocalItem(item)) {
            downloadIfDirty(item);
        }
        // Deleted rows go through ItemsDeleteTask and none of the upload branches run for them.
        if (MediaMetadataUtils.isDeleted(item)) {
            deleteLocalItem(itemPk);
            return;
        }
        Long uploadContentStatus = item.getLong(itemsTable.getColumnIndex("upload_content_status"));
        String guid = item.getString(item.columnIndex("guid"));
        // Holds the media_type column and is passed on as the media type for the server request.
        String dataUrl = item.getString(item.columnIndex("media_type"));
        // Branch order matters. A pending upload state is first checked against the server with
        // download allowed. Next, local items for which isUploadStatusNine holds start a transfer,
        // and a local twin left without a guid is uploaded. Only after that are the dirty flags
        // looked at.
        if (MediaMetadataUtils.hasPendingUploadState(item)) {
            Log.info("GallavioMediaSyncSource", () -> notValidatedMessage());
            refreshItemOnline(item, itemPk, guid, dataUrl, true);
        } else if (MediaMetadataUtils.isLocalItem(item) && MediaMetadataUtils.isUploadStatusNine(item)) {
            // A runner built for this call only, with the upload manager and connector taken from
            // the controller at that moment.
            SyncTaskRunner runner = new SyncTaskRunner();
            runner.startTransfer(itemPk, itemsTable, originTable, this, controller.getUploadManager(), controller.getConnector());
        } else if (MediaMetadataUtils.isLocalItem(item) && uploadContentStatus.longValue() == 2L && !StringUtils.hasText(guid)) {
            // A twin (ItemUploadTask marks its content uploaded, the server holding a copy) that
            // this refresh did not pair with the server's item: that copy is gone, so the item
            // goes back to a pending upload, as a local item not found online does, or, gone from
            // the phone too, is dropped as the last branch drops it.
            if (!isLocallyPresent(item.getText(item.columnIndex("item_path")), item.getString(item.columnIndex("item_uri")))) {
                Log.trace("GallavioMediaSyncSource", () -> pendingNoLocalMessage());
                MediaMetadataUtils.removeItemFromTable(item.getId(), itemsTable);
            } else {
                Log.trace("GallavioMediaSyncSource", () -> rescheduleUploadMessage());
                invalidateItem(itemPk);
                scheduleUpload(item);
            }
        } else {
            // Reached when none of the upload states above apply.
            String itemPath = item.getText(item.columnIndex("item_path"));
            String itemUri = item.getString(item.columnIndex("item_uri"));
            boolean dirty = TupleUtils.isDirty(item);
            boolean dirtyContent = TupleUtils.isDirtyContent(item);
            // Example: dirty 1 and dirty_content 0 marks the upload status; dirty 1, dirty_content
            // 1 and upload_content_status 3 with no file left removes the row; with the file still
            // present nothing happens.
            if (!dirty || dirtyContent) {
                // Only statuses 0, 1 and 3 allow removal; any other value keeps the row even when
                // its file is gone.
                boolean shouldRemove = uploadContentStatus.longValue() == 3L
                        || uploadContentStatus.longValue() == 1L
                        || uploadContentStatus.longValue() == 0L;
                if (shouldRemove && !isLocallyPresent(itemPath, itemUri)) {
                    Log.trace("GallavioMediaSyncSource", () -> pendingNoLocalMessage());
                    MediaMetadataUtils.removeItemFromTable(item.getId(), itemsTable);
                }
            } else {
                markUploadStatus(item);
            }
        }
    }

    /**
     * fileName is used as the path for all three FileSystemInfo queries and is passed to
     * SyncConfig.reserve with the requested length. A StorageLimitException from reserve passes
     * through unchanged; any other Throwable, including one from ServiceLocator or FileSystemInfo,
     * becomes a StorageLimitException for contentLength.
     */
    public void checkStorageSpace(long contentLength, String fileName) throws StorageLimitException {
        SyncConfig syncConfig = customization.getSyncConfig();
        Log.debug("GallavioMediaSyncSource", () -> storageCheckMessage(fileName));
        try {
            FileSystemInfo fileSystemInfo = ServiceLocator.getFileSystemInfo();
            syncConfig.reserve(contentLength, fileName,
                    fileSystemInfo.getAvailableBlocks(fileName),
                    fileSystemInfo.getTotalUsableBlocks(fileName),
                    fileSystemInfo.getBlockSize(fileName));
            Log.info("GallavioMediaSyncSource", () -> enoughStorageMessage());
        } catch (StorageLimitException sle) {
            throw sle;
        } catch (Throwable t) {
            Log.warn("GallavioMediaSyncSource", () -> storageUnknownErrorMessage());
            // On all other exceptions blame it on the device being full
            throw new StorageLimitException(contentLength, syncConfig);
        }
    }

    /**
     * Schedules the download of the item binary if the remote item is dirty.
     * @return true if a download was scheduled
     */
    private boolean downloadIfDirty(StorageRecord item) {
        // Only a stored value of exactly 1 queues a download; null or any other value leaves the
        // item alone.
        Long rdirty = item.getNullableLong(item.columnIndex("item_remote_dirty"));
        if (rdirty != null && rdirty == 1L) {
            Log.info("GallavioMediaSyncSource", () -> remoteDirtyMessage());
            scheduleDownload(item);
            return true;
        }
        return false;
    }

    /**
     * Refreshes the temporary metadata of the given item from the server.
     */
    @Override
    public PlaybackInfo getStatusController(StorageRecord dbItem) {
        Log.debug("GallavioMediaSyncSource", () -> refreshTemporaryMetadataMessage(dbItem));
        PlaybackInfo remoteResult = null;
        String guid = dbItem.getString(itemsTable.getColumnIndex("guid"));
        String mediaType = dbItem.getString(dbItem.columnIndex("media_type"));
        try {
            Long itemRef = (Long) dbItem.getId();
            remoteResult = refreshTemporaryMetadata(dbItem, itemRef, guid, mediaType);
        } catch (Exception jae) {
            Log.logFailure("GallavioMediaSyncSource", () -> failedRefreshMetadataMessage(guid), jae);
            remoteResult = null;
        }
        // Detect transcoding status changes
        TranscodingRelation relation = new TranscodingRelation();
        String cachedStatus = relation.getStatus(guid);
        if (remoteResult != null && cachedStatus != null) {
            String fresh = remoteResult.getStatus();
            if (!cachedStatus.equals(fresh)) {
                relation.saveTranscoding(guid, fresh);
            }
        }
        return remoteResult;
    }

    private int getUploadChunkSize(StorageRecord item) {
        return MediaMetadataUtils.getUploadChunkSize(item);
    }

    /**
     * Retrieves the local id for the item with the given guid, null if the
     * item doesn't exist
     */
    private String findLuidByGuid(String guid) {
        String luid = null;
        String[] columns = new String[]{"id", "guid"};
        RecordCursor c = null;
        try {
            itemsTable.open();
            FilterCriteria criteria = itemsTable.newCriteria();
            criteria.addCondition(itemsTable.getColumnIndex("guid"), true, 0, guid);
            criteria.setColumns(columns);
            c = itemsTable.select(criteria);

            if (c != null && c.hasMoreElements()) {
                luid = String.valueOf(c.nextElement().getId());
            }

        } catch (IOException ioex) {
            Log.logFailure("GallavioMediaSyncSource", () -> retrieveLuidErrorMessage(), ioex);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return luid;
    }

    /**
     * Checks if the file with the given path or uri exists locally
     */
    private boolean isLocallyPresent(final String path, final String uri) {
        // A content URI counts as present when it can be opened. Only FileNotFoundException falls
        // through to the path test (a local path whose file exists); other exceptions reach the
        // caller.
        if (uri != null) {
            Uri contentUri = Uri.parse(uri);
            Log.trace("GallavioMediaSyncSource", () -> existsLocallyMessage(uri));
            InputStream is = null;
            try {
                is = configuration.getContext().getContentResolver().openInputStream(contentUri);
                Log.debug("GallavioMediaSyncSource", () -> fileExistsMessage(path, uri));
                return true;
            } catch (FileNotFoundException ex) {
                Log.warn("GallavioMediaSyncSource", () -> fileMissingMessage());
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException ex) {
                    }
                }
            }
        }
        return path != null && (path.startsWith("file://") || path.startsWith("/"))
                && new File(StringUtils.toFilePath(path)).exists();
    }

    /**
     * Null until setExcludedNames is called; createSyncTask passes whatever is stored to the
     * retriever.
     */
    public List<String> getExcludedNames() {
        return excludedNames;
    }

    /**
     * Returns the constructor's Vector itself, the same one the extensions were built from.
     */
    private Vector<String> getRemoteItems() {
        return pendingKeys;
    }

    /**
     * Example: guid "g1" with thumbnails dir "/t" gives "/t/thumb_preview_g1_v12.jpg".
     */
    public String getPreviewPath(String guid) {
        return joinPath(buildPreviewName(guid), getThumbnailsDir());
    }

    /**
     * The item must be a JsonFolderItem with a numeric key. The plugin for its media type fills a
     * fresh record for that key from the stored row and the server data, and updateNotify writes
     * it; any failure, a bad cast included, becomes NonBlockingSyncException code 10. The item
     * then goes alone through itemsReceived before finishItem gives the result.
     */
    protected int updateItemMetadata(SyncItem item, boolean notify) throws SyncException {
        try {
            JsonFolderItem media = (JsonFolderItem) item;
            long pk = Long.parseLong(item.getKey());
            StorageRecord newRecord = itemsTable.newRecordForKey(pk);
            StorageRecord oldRecord = MediaMetadataUtils.getItemByKey(pk, itemsTable);
            MediaTypePluginRegistry.createSource(media.getItem().getMediaType(), contextHelper,
                    controller.getUtils()).updateItem(newRecord, oldRecord, media);
            itemsTable.updateNotify(newRecord, notify);
        } catch (Exception ex) {
            Log.logFailure("GallavioMediaSyncSource", () -> updateMetadataErrorMessage(), ex);
            throw new NonBlockingSyncException(10, "Cannot update metadata table");
        }
        ArrayList<SyncItem> itemsArray = new ArrayList<>();
        itemsArray.add(0, item);
        itemsReceived(itemsArray);
        return finishItem(item);
    }

    /**
     * Refreshes data for the given StorageRecord
     */
    @Override
    public StorageRecord refreshItem(StorageRecord dbItem, final boolean notify) {
        Object pk = dbItem.getId();
        Log.debug("GallavioMediaSyncSource", () -> refreshItemMetadataMessage(pk));
        String guid = dbItem.getString(dbItem.columnIndex("guid"));
        String mediaType = dbItem.getString(dbItem.columnIndex("media_type"));
        try {
            Long itemRef = (Long) dbItem.getId();
            refreshMetadata(dbItem, itemRef, guid, mediaType, false, notify);
            dbItem = MediaMetadataUtils.getItemByKey(dbItem.getId(), getItemsTable());
        } catch (Exception jae) {
            Log.logFailure("GallavioMediaSyncSource", () -> failedRefreshGuidMessage(guid), jae);
        }
        return dbItem;
    }

    private String buildItemKey(Long id) {
        return LabelUtils.findLabelGuid(MediaMetadataUtils.getItemByKey(id, itemsTable));
    }

    /**
     * Refresh in which download mode is chosen by the caller and table listeners are always
     * notified.
     */
    private SyncItem refreshItemOnline(StorageRecord dbItem, Long pk, String guid, String mediaType, final boolean allowDownload)
            throws JSONException {
        return refreshMetadata(dbItem, pk, guid, mediaType, allowDownload, true);
    }

    /**
     * A null answer from sendItemRequest becomes a JSONException. The returned item carries the
     * guid as its key; it is replaced with the local id so updateItemMetadata writes that row,
     * e.g. key "g1" becomes "42". An IOException from open is only logged and the item is still
     * returned.
     */
    private SyncItem refreshMetadata(StorageRecord dbItem, Long pk, String guid, String mediaType,
            final boolean allowDownload, final boolean notify) throws JSONException {
        Log.debug("GallavioMediaSyncSource", () -> refreshMetadataMessage(guid));
        SyncItem result = sendItemRequest(dbItem, pk, guid, mediaType, allowDownload);
        if (result == null) {
            Log.warn("GallavioMediaSyncSource", () -> metadataRefreshMessage());
            throw new JSONException("No proper JSON response to process");
        }
        try {
            itemsTable.open();
            result.setKey(String.valueOf(pk));
            updateItemMetadata(result, notify);
        } catch (IOException ioe) {
            Log.warn("GallavioMediaSyncSource", () -> refreshMetadataErrorMessage());
        }
        return result;
    }

    /**
     * Same request without download mode, but the answer goes to applyMetadataResponse: the plugin
     * builds a view and the row is updated plainly, with no notification and no itemsReceived
     * pass.
     */
    private PlaybackInfo refreshTemporaryMetadata(StorageRecord dbItem, Long pk, String guid, String mediaType)
            throws JSONException {
        Log.debug("GallavioMediaSyncSource", () -> refreshMetadataTempInfoMessage(guid));
        SyncItem result = sendItemRequest(dbItem, pk, guid, mediaType, false);
        if (result == null) {
            Log.warn("GallavioMediaSyncSource", () -> temporaryMetadataRefreshMessage());
            throw new JSONException("No proper JSON response to process");
        }
        result.setKey(String.valueOf(pk));
        return applyMetadataResponse(result);
    }

    /**
     * Download mode selects a DefaultSapiSyncTask for the media type's collection; otherwise
     * createSyncTask's retriever is used. A SapiException whose code maps to a media status stores
     * that status with the guid; the method then returns null either way.
     */
    private SyncItem sendItemRequest(StorageRecord item, Long pk, String guid, String mediaType, final boolean allowDownload)
            throws JSONException {
        SapiSyncClient client = createSapiDescriptor();
        SapiSyncTask.Result sapiResult;
        try {
            SapiSyncTask batcher = (allowDownload ? createLinkedSapiRequest(client, mediaType) : createSyncTask(client));
            sapiResult = batcher.request(guid, null, null);
        } catch (SapiException se) {
            Long status = MediaMetadataUtils.getMediaIdByCode(se.getCode());
            if (status != null) {
                setUploadStatus(pk, status, guid);
            }
            return null;
        }
        if (sapiResult != null) {
            // In download mode an empty payload means the server lacks the item: a local item is
            // invalidated and queued for upload, and null is returned so the caller stops.
            if (allowDownload && sapiResult.payload == null) {
                if (MediaMetadataUtils.isLocalItem(item)) {
                    Log.trace("GallavioMediaSyncSource", () -> rescheduleUploadMessage());
                    invalidateItem(item.getId());
                    scheduleUpload(item);
                }
                Log.warn("GallavioMediaSyncSource", () -> itemNotFoundOnlineMessage());
                return null;
            } else {
                ResponseParser result = new ResponseParser(sapiResult.payload.body, sapiResult.payload.encoding);
                // Built with the guid as key, state 'U' and no parent; callers replace the key
                // with the local id.
                return new JsonFolderItem(guid, getType(), 'U', null, result);
            }
        }
        return null;
    }

    /**
     * The collection passed to the task is the registry's type label for this media type.
     */
    private SapiSyncTask createLinkedSapiRequest(SapiSyncClient client, String mediaType) {
        String collection = MediaTypePluginRegistry.getTypeLabel(mediaType);
        return new DefaultSapiSyncTask(client, mediaType, collection);
    }

    /**
     * Same steps as updateItemMetadata, but the plugin gets no old record and the record is
     * inserted; the key is then set to the id the insert assigned, so findLocalItem and the origin
     * tables find the row by local id. Failures become NonBlockingSyncException code 10.
     */
    @Override
    protected int addItem(SyncItem item) throws SyncException {
        try {
            JsonFolderItem media = (JsonFolderItem) item;
            StorageRecord newRecord = itemsTable.newRecord();
            MediaTypePluginRegistry.createSource(media.getItem().getMediaType(), contextHelper,
                    controller.getUtils()).updateItem(newRecord, null, media);
            itemsTable.insert(newRecord);
            item.setKey(newRecord.getId().toString());
        } catch (Exception ex) {
            Log.logFailure("GallavioMediaSyncSource", () -> updateMetadataTableMessage(), ex);
            throw new NonBlockingSyncException(10, "Cannot update metadata table");
        }
        ArrayList<SyncItem> itemsArray = new ArrayList<>();
        itemsArray.add(0, item);
        itemsReceived(itemsArray);
        return finishItem(item);
    }

    /**
     * oldRecord stays null when no row has the key. On failure the inner catch closes the cursor
     * before rethrowing, and any Exception is logged and wrapped as NonBlockingSyncException code
     * 10; on success the cursor is closed after the outer try. If the empty result is kept,
     * PlaybackInfo.EMPTY comes back.
     */
    protected PlaybackInfo applyMetadataResponse(SyncItem item) throws SyncException {
        PlaybackInfo playback = PlaybackInfo.EMPTY;
        RecordCursor c = null;
        try {
            JsonFolderItem parsedItem = (JsonFolderItem) item;
            long pk = Long.parseLong(item.getKey());
            c = null;
            try {
                itemsTable.open();
                FilterCriteria criteria = itemsTable.criteriaForKey(pk);
                c = itemsTable.select(criteria);
                StorageRecord oldRecord = null;
                if (c.hasMoreElements()) {
                    oldRecord = c.nextElement();
                }
                StorageRecord newRecord = itemsTable.newRecordForKey(pk);
                playback = MediaTypePluginRegistry.createSource(parsedItem.getItem().getMediaType(), contextHelper,
                        controller.getUtils()).createView(newRecord, oldRecord, parsedItem);
                itemsTable.update(newRecord);
            } catch (Throwable f) {
                try {
                    c.close();
                } catch (Exception bz) {
                }
                throw f;
            }
        } catch (Exception e) {
            Log.logFailure("GallavioMediaSyncSource", () -> applyMetadataErrorMessage(), e);
            throw new NonBlockingSyncException(10, "Cannot update metadata table");
        }
        try {
            c.close();
        } catch (Exception az) {
        }
        return playback;
    }

    public Table getItemsTable() {
        return itemsTable;
    }

    public String[] getFileExtensions() {
        return fileExtensions;
    }

    public final String getTempDir() {
        return tempDir;
    }

    public final String getThumbnailsDir() {
        return thumbnailsDir;
    }

    /**
     * Builds a new client from the configuration on each call; protected, so a subclass can supply
     * its own.
     */
    protected SapiSyncClient createSapiDescriptor() {
        return new SapiSyncClient(configuration);
    }

    /**
     * Deletes the item with the given local id.
     *
     * @param luid the local id of the item
     */
    protected void deleteLocalItem(Long luid) {
        Vector<Long> items = new Vector<Long>(1);
        items.add(luid);
        new ItemsDeleteTask(items, itemsTable, originTable, controller).execute();
    }

    /**
     * Writes only upload_content_status into a record keyed by the phone item id; a non-null guid
     * also stores the guid and sets synchronized to 1. receivedHandler.runSync runs even when the
     * table write failed.
     */
    private void setUploadStatus(final Long phoneItemId, final long uploadStatus, final String guid) {
        Log.debug("GallavioMediaSyncSource", () -> updateUploadStatusMessage(uploadStatus));
        try {
            itemsTable.open();
            StorageRecord to = itemsTable.newRecordWithKey(phoneItemId);
            to.setLong(itemsTable.getColumnIndex("upload_content_status"), uploadStatus);
            if (guid != null) {
                to.setString(itemsTable.getColumnIndex("guid"), guid);
                to.setLong(itemsTable.getColumnIndex("synchronized"), 1L);
            }
            itemsTable.update(to);
        } catch (Exception ioe) {
            Log.logFailure("GallavioMediaSyncSource", () -> uploadStatusErrorMessage(), ioe);
        }
        receivedHandler.runSync(phoneItemId, uploadStatus, itemsTable, originTable, this);
    }

    @Override
    public int getItemsCount() throws SyncException {
        return itemCount;
    }

    @Override
    public Enumeration getAllItemsKeys() throws SyncException {
        Log.debug("GallavioMediaSyncSource", () -> getAllItemsKeysName());
        itemCount = 0;
        Vector allKeys = new Vector();
        String[] columns = new String[] {"id"};
        RecordCursor c = null;
        try {
            itemsTable.open();
            FilterCriteria criteria = new FilterCriteria();
            criteria.setColumns(columns);
            int pkIdx = itemsTable.getColumnIndex("id");
            c = itemsTable.select(criteria);
            while (c.hasMoreElements()) {
                allKeys.addElement(String.valueOf(c.nextElement().getLong(pkIdx)));
                ++itemCount;
            }
        } catch (Exception ioex) {
            Log.logFailure("GallavioMediaSyncSource", () -> getAllItemsErrorMessage(), ioex);
            throw new SyncException(10, "Cannot get items from metadata table");
        }
        finally {
            if (c != null) {
                try {
                    c.close();
                } catch (Exception e) {
                }
            }
        }
        return allKeys.elements();
    }

    /**
     * Example: guid "g1" gives "thumb_preview_g1_v12.jpg".
     */
    public String buildPreviewName(final String guid) {
        return "thumb_preview_" + guid + "_v12.jpg";
    }

    /**
     * No extension is added: guid "g1" gives "thumb_small_g1_v12".
     */
    public String buildSmallThumbName(final String guid) {
        return "thumb_small_" + guid + "_v12";
    }

    /**
     * The child comes first and the parent second; a slash is added only when the parent lacks
     * one, so ("a.jpg", "/t") and ("a.jpg", "/t/") both give "/t/a.jpg".
     */
    public String joinPath(String value, final String parentPath) {
        StringBuilder pathBuilder = new StringBuilder();
        pathBuilder.append(parentPath);
        if (!parentPath.endsWith("/")) {
            pathBuilder.append("/");
        }
        pathBuilder.append(value);
        return pathBuilder.toString();
    }

    public String getSmallThumbPath(String guid) {
        return joinPath(buildSmallThumbName(guid), getThumbnailsDir());
    }

    /**
     * Passes the row id where the String overload takes a guid: row 42 gives
     * ".../thumb_preview_42_v12.jpg".
     */
    @Override
    public String getPreviewPath(StorageRecord item) {
        return getPreviewPath(item.getId().toString());
    }

    /**
     * Also keyed by the row id: row 42 gives ".../thumb_small_42_v12".
     */
    @Override
    public String getThumbnailPath(final StorageRecord item) {
        return getSmallThumbPath(item.getId().toString());
    }

    /**
     * Hands the item with the table, temp and thumbnails directories and this source to
     * ItemPreviewDownloader.
     */
    public ItemPreviewDownloader createFileTask(StorageRecord item) {
        return new ItemPreviewDownloader(item, getItemsTable(), tempDir, thumbnailsDir, this);
    }

    @Override
    public boolean hasSameContent(String itemId, boolean ignoreMetadata) {
        // Both branches return the base class answer unchanged.
        boolean result = super.hasSameContent(itemId, ignoreMetadata);
        if (result) {
            return result;
        }
        return false;
    }

    /**
     * Sets the names of the items to be excluded.
     *
     * @param excludedFiles a list of file names
     */
    @Override
    public void setExcludedNames(List<String> excludedFiles) {
        excludedNames = excludedFiles;
    }

    /**
     * Factory used by the SAPI layer; the casts to JsonFolderItem elsewhere in this class depend
     * on items arriving through it.
     */
    @Override
    public SapiItem createItem(String key, String type, char operation, String parent, JSONObject json, String extra)
            throws JSONException {
        return new JsonFolderItem(key, type, operation, parent, json, extra);
    }

    /**
     * Tries the key built with the server guid, then the key without a guid, which matches rows
     * stored with a null or empty guid. Example: row "a.jpg", 2048, no guid, lastUpdate 0; server
     * "a.jpg", 2048, "g1" misses on "a.jpg2048g1", hits "a.jpg2048", and gets the row id as key. A
     * match returns the same item, rekeyed; no match gives null.
     */
    private SyncItem matchTwin(SyncItem newItem, Map<String, TwinInfo> twins) {
        JsonFolderItem media = (JsonFolderItem) newItem;
        ResponseParser item = media.getItem();
        String name = item.getName();
        long size = item.getSize();
        String guid = item.getGuid();
        String key = buildTwinKey(name, size, guid);
        TwinInfo result = twins.get(key);
        if (result == null) {
            result = twins.get(buildTwinKey(name, size, null));
        }
        if (result != null) {
            Long rdown = result.lastUpdate;
            Long luid = result.luid;
            if (rdown == null || rdown <= 0) {
                newItem.setKey(luid.toString());
                return newItem;
            } else {
                long download = item.getRemoteLastUpdate();
                // Long against long unboxes, so values are compared numerically: a stored 1500
                // matches only a server timestamp of 1500.
                if (rdown == download) {
                    newItem.setKey(luid.toString());
                    return newItem;
                }
            }
        }
        return null;
    }

    /**
     * Parts are concatenated with no separator and null parts are skipped. For example, name
     * "a.jpg", size 2048 and guid "g1" give "a.jpg2048g1". The map is built from stored guids and
     * looked up with the server guid, then without a guid for stored rows that have none.
     */
    private String buildTwinKey(String name, Long size, String guid) {
        StringBuilder result = new StringBuilder();
        if (name != null) {
            result.append(name);
        }
        if (size != null) {
            result.append(size);
        }
        if (guid != null) {
            result.append(guid);
        }
        return result.toString();
    }

    private TwinInfo createTwinInfo(Long luid, Long lastUpdate) {
        return new TwinInfo(luid, lastUpdate);
    }

    /**
     * Table fallback for findTwin: only the first row with the same name and size is looked at. A
     * stored guid that differs from the server's rejects the match; otherwise the
     * remote_last_update rule of matchTwin applies. An IOException is logged and means no twin.
     */
    private SyncItem matchLocalItem(SyncItem newItem) {
        JsonFolderItem media = (JsonFolderItem) newItem;
        ResponseParser item = media.getItem();
        String name = item.getName();
        long size = item.getSize();
        long remoteUpdate = item.getRemoteLastUpdate();
        RecordCursor c = null;
        try {
            itemsTable.open();
            FilterCriteria criteria = itemsTable.newCriteria();
            criteria.addCondition(itemsTable.getColumnIndex("name"), true, 0, name);
            criteria.addCondition(itemsTable.getColumnIndex("size"), true, 0, size);
            String[] columns = {"id", "name", "size", "remote_last_update", "guid"};
            criteria.setColumns(columns);
            c = itemsTable.select(criteria);
            if (c != null && c.hasMoreElements()) {
                StorageRecord item1 = c.nextElement();
                Long luid = item1.getLong(item1.columnIndex("id"));
                Long rdown = item1.getNullableLong(item1.columnIndex("remote_last_update"));
                String localGuid = item1.getString(item1.columnIndex("guid"));
                String serverGuid = item.getGuid();
                // A twin with a different guid on client and server is not valid
                if (!(StringUtils.hasText(localGuid) && !localGuid.equals(serverGuid))) {
                    if (rdown == null || rdown <= 0) {
                        newItem.setKey(luid.toString());
                        return newItem;
                    } else {
                        if (rdown == remoteUpdate) {
                            newItem.setKey(luid.toString());
                            return newItem;
                        }
                    }
                }
            }
        } catch (IOException ioex) {
            Log.logFailure("GallavioMediaSyncSource", () -> checkTwinsErrorMessage(), ioex);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return null;
    }

    @Override
    public void beginSync(int syncMode) throws SyncException {
        try {
            // A missing thumbnails directory is created, the sync anchor reset and the metadata
            // table emptied, so the next exchange starts from nothing; errors are only logged and
            // the sync continues.
            Folder2 tf = new Folder2(thumbnailsDir);
            if (!tf.exists()) {
                Log.trace("GallavioMediaSyncSource", () -> missingThumbsDirMessage());
                tf.create();
                getConfig().getSyncAnchor().reset();
                try {
                    itemsTable.open();
                    itemsTable.clearTable();
                } finally {
                    try {
                        itemsTable.close();
                    } catch (IOException unused) {
                    }
                }
            }
            tf.close();
        } catch (Exception e) {
            Log.logError("GallavioMediaSyncSource", "Cannot create thumbnails directory: " + thumbnailsDir, e);
        }

        try {
            // The temp directory is created if missing; a failure is logged and does not stop
            // beginSync.
            Folder2 tf = new Folder2(tempDir);
            if (!tf.exists()) {
                tf.create();
            }
            tf.close();
        } catch (Exception e) {
            Log.logFailure("GallavioMediaSyncSource", () -> tempDirErrorMessage(), e);
        }

        // The base class starts only after both directories are in place.
        super.beginSync(syncMode);
        if (syncMode == 201 || syncMode == 205) {
            // The build returns null on failure, and then findTwin falls back to per-item queries.
            twinDetectionMap = buildTwinDetectionMap();
        } else {
            // Only modes 201 and 205 build the in-memory twin and guid maps. Any other mode clears
            // them.
            twinDetectionMap = null;
            guidToLuidMap = null;
        }
    }

    @Override
    public void endSync() throws SyncException {
        // The base class finishes first; the maps are then emptied and dropped, so getLuid and
        // findTwin go back to table queries for the steps that follow.
        super.endSync();
        Map<String, TwinInfo> twins = twinDetectionMap;
        if (twins != null) {
            twins.clear();
            twinDetectionMap = null;
        }
        Map<String, String> guids = guidToLuidMap;
        if (guids != null) {
            guids.clear();
            guidToLuidMap = null;
        }
        // Parents are resolved, then pending operations run, then the uploaded field is refreshed,
        // in this order.
        resolveParents();
        performPendingOperations();
        refreshUploadedField();
    }

    /**
     * One entry per row keyed by name, size and guid; rows with the same key keep the last id
     * read. guidToLuidMap is created before the read and filled row by row with each stored guid,
     * null or empty ones too, so rows without a guid share a single entry. On a read failure null
     * is returned.
     */
    private Map<String, TwinInfo> buildTwinDetectionMap() {
        Log.debug("GallavioMediaSyncSource", () -> buildTwinMapName());
        Map<String, TwinInfo> map = new HashMap<>();
        guidToLuidMap = new HashMap<>();
        RecordCursor c = null;
        try {
            itemsTable.open();
            FilterCriteria criteria = new FilterCriteria();
            String[] columns = new String[]{
                    "id",
                    "name",
                    "size",
                    "remote_last_update",
                    "guid"
            };
            criteria.setColumns(columns);
            c = itemsTable.select(criteria);
            while (c.hasMoreElements()) {
                StorageRecord item = c.nextElement();
                String name = item.getString(item.columnIndex("name"));
                Long size = item.getNullableLong(item.columnIndex("size"));
                Long remoteUpdate = item.getNullableLong(item.columnIndex("remote_last_update"));
                String guid = item.getString(item.columnIndex("guid"));
                String key = buildTwinKey(name, size, guid);
                map.put(key, createTwinInfo((Long) item.getId(), remoteUpdate));
                guidToLuidMap.put(guid, String.valueOf(item.getId()));
            }
        } catch (Exception ex) {
            Log.logFailure("GallavioMediaSyncSource", () -> buildTwinMapErrorMessage(), ex);
            map = null;
        } finally {
            if (c != null) {
                try {
                    c.close();
                } catch (Exception e) {
                }
            }
        }
        return map;
    }

    /**
     * For each item, 'N' builds an insert, 'U' an update and any other state the removal ops. Ops
     * are only collected here; the excluded batch runs first, then the metadata batch, and each
     * batch's failure is only logged.
     */
    @Override
    public void applyChanges(Vector<SyncItem> items) throws SyncException {
        try {
            itemsTable.open();
            originTable.open();
            Vector<Table.TableOperation> metaOps = new Vector<>();
            Vector<Table.TableOperation> excludeOps = new Vector<>();
            Vector<SyncItem> opItems = new Vector<>();
            for (SyncItem it : items) {
                int status = -1;
                checkCancelled();
                char op = it.getState();
                try {
                    if (op == 'N') {
                        createItemFromRemote(it, metaOps);
                    } else if (op == 'U') {
                        applyUpdatedItemChange(it, metaOps);
                    } else {
                        applyItemChange(it, metaOps, excludeOps);
                    }
                } catch (NonBlockingSyncException e) {
                    // Code 419 marks the item with status 4 and leaves the method at once, so
                    // neither batch runs.
                    if (e.getCode() == 419) {
                        it.setStatus(4);
                        throw e;
                    }
                    Log.logFailure("GallavioMediaSyncSource", () -> nonBlockingErrorMessage(), e);
                } catch (Exception e) {
                    Log.logFailure("GallavioMediaSyncSource", () -> nonBlockingErrorMessageAlt(), e);
                    // Other failures mark status 1; a NonBlockingSyncException without code 419
                    // keeps the default -1.
                    status = 1;
                }
                it.setStatus(status);
                // Pads opItems with this item until it matches metaOps, so position i names the
                // item that added op i. Example: A adds one op, B none, C two, giving [A, C, C].
                while (opItems.size() < metaOps.size()) {
                    opItems.add(it);
                }
            }
            try {
                originTable.executeBatchOperations(excludeOps);
            } catch (Exception e) {
                Log.logFailure("GallavioMediaSyncSource", () -> excludedOperationsErrorMessage(), e);
            }
            try {
                itemsTable.executeBatchOperations(metaOps);
            } catch (Exception e) {
                Log.logFailure("GallavioMediaSyncSource", () -> failedToApplyOperationsMessage(), e);
            } finally {
                ArrayList<SyncItem> received = new ArrayList<>();
                // Each metadata operation is paired with the item that added it, and an item that
                // added several operations is reported once. For new
                // items the key is replaced by the id the insert assigned, so itemsReceived and
                // the origin tables see local ids. This runs in finally, so every paired item is
                // reported with status 0 even when the batch itself failed.
                for (int i = 0; i < metaOps.size(); ++i) {
                    Table.TableOperation op = metaOps.elementAt(i);
                    SyncItem it = opItems.elementAt(i);
                    // One item's ops are contiguous, so comparing with the last reported item is
                    // enough; in [A, C, C] C is reported once. An item that added no metadata op
                    // is never reported.
                    if (!received.isEmpty() && received.get(received.size() - 1) == it) {
                        continue;
                    }
                    StorageRecord item = op.getRecord();
                    if (it.getState() == 'N') {
                        it.setKey(item.getId().toString());
                    }
                    it.setStatus(0);
                    received.add(it);
                }
                itemsReceived(received);
            }
        } catch (IOException ex) {
            Log.logFailure("GallavioMediaSyncSource", () -> metadataTableAccessMessage(), ex);
        }
    }

    @Override
    public SapiSyncTask createSyncTask(SapiSyncClient client) {
        return new MediaRemoteItemsRetriever(client, getRemoteItems(), getOrigins(), getExcludedNames(), sourceUri,
                controller.getServices(), serverSettings);
    }

    @Override
    public Vector<String> getOrigins() {
        Vector<String> names = new Vector<>();
        names.add("omh");
        if (extraSources != null) {
            names.addAll(extraSources.getNames());
        }
        return names;
    }

    /**
     * Adds the removal ops for the row with this key; an unknown key adds none, and a non-numeric
     * key is logged and adds none.
     */
    private void applyItemChange(SyncItem si, Vector<Table.TableOperation> metaOps, Vector<Table.TableOperation> excludeOps) {
        try {
            StorageRecord item = MediaMetadataUtils.getItemByKey(Long.parseLong(si.getKey()), itemsTable);
            if (item != null) {
                MediaMetadataUtils.collectRemovalOps(item, itemsTable, originTable, metaOps, excludeOps);
            }
        } catch (NumberFormatException nfe) {
            Log.logFailure("GallavioMediaSyncSource", () -> invalidKeyForRemoteMessage(si), nfe);
        }
    }

    private void applyItemUpdate(StorageRecord item, SyncItem si) {
        Log.debug("GallavioMediaSyncSource", () -> handleUpdatedItemName());
        String path = item.getString(itemsTable.getColumnIndex("item_path"));
        if (path != null && path.startsWith("file://")) {
            Log.info("GallavioMediaSyncSource", () -> storedLocallyMessage());

            path = path.substring(7);
            try {
                Folder2 f = new Folder2(path);
                String fileName = f.getName();
                String newFileName = item.getText(itemsTable.getColumnIndex("name"));
                if (!fileName.equals(newFileName) && isPlainFileName(newFileName)) {
                    Log.info("GallavioMediaSyncSource", () -> renamedItemMessage());
                    // The item name changed, rename the local file accordingly
                    String newPath = path.substring(0, path.lastIndexOf(Folder2.separator()));
                    StringBuffer updatedPath = new StringBuffer();
                    updatedPath.append(newPath);
                    updatedPath.append(Folder2.separator());
                    updatedPath.append(newFileName);
                    StorageRecord toUpdate = itemsTable.newRecordWithKey(item.getId());
                    toUpdate.setString(itemsTable.getColumnIndex("item_path"),
                            "file://" + updatedPath.toString());
                    try {
                        itemsTable.open();
                        itemsTable.update(toUpdate);
                    } catch (Exception ex) {
                        Log.warn("GallavioMediaSyncSource", () -> clearItemPathsMessage(fileName));
                    }
                    if (!f.renameTo(updatedPath.toString())) {
                        si.setStatus(9);
                        MediaMetadataUtils.clearItemPaths(item, itemsTable);
                        throw new NonBlockingSyncException(9, "Local storage error");
                    }
                    // The media provider is refreshed for both the old and the new path after a
                    // successful rename.
                    controller.getUtils().refreshMediaProvider(path);
                    controller.getUtils().refreshMediaProvider(updatedPath.toString());
                }
                // Runs whether or not a rename happened, so a dirty remote binary is queued for
                // the current path.
                downloadIfDirty(item);
            } catch (IOException ioe) {
                Log.logFailure("GallavioMediaSyncSource", () -> errorWhileHandlingItemUpdate(), ioe);
                si.setStatus(2);
            }
        }
    }

    /**
     * Accepts only a single path part: "b.jpg" passes, while null, empty, ".", "..", "x/y" or
     * "x\\y" are refused, as is any name containing the platform separator.
     */
    private static boolean isPlainFileName(String name) {
        return name != null && !name.isEmpty() && !".".equals(name) && !"..".equals(name)
                && name.indexOf('/') < 0 && name.indexOf('\\') < 0
                && name.indexOf(Folder2.separator()) < 0;
    }

    /**
     * Builds an op of type 1 on a record keyed by the local id, filled by the media-type plugin
     * from the stored row and the server data; a non-numeric key is logged and adds no op, so that
     * item is never reported.
     */
    private void applyUpdatedItemChange(SyncItem item, Vector<Table.TableOperation> metaOps) {
        JsonFolderItem media = (JsonFolderItem) item;
        try {
            Long luid = Long.parseLong(item.getKey());
            StorageRecord newRecord = itemsTable.newRecordWithKey(luid);
            StorageRecord oldRecord = MediaMetadataUtils.getItemByKey(luid, itemsTable);
            MediaTypePluginRegistry.createSource(media.getItem().getMediaType(), contextHelper,
                    controller.getUtils()).updateItem(newRecord, oldRecord, media);
            metaOps.addElement(itemsTable.new TableOperation(1, newRecord));
        } catch (NumberFormatException nfe) {
            Log.logFailure("GallavioMediaSyncSource", () -> invalidKeyForUpdateMessage(item), nfe);
        }
    }

    /**
     * Every key must be numeric, or Long.valueOf throws and no origin ops run. 'N' items add an op
     * of type 0 with a new origin record, 'U' items an op of type 1 on the existing origin row,
     * others an op of type 2 with the row id of the store found by findOrigin. Items without an
     * update listener are skipped for 'N' and 'U'.
     */
    private void applyOriginMetadata(ArrayList<SyncItem> items) {
        Log.trace("GallavioMediaSyncSource", () -> originMetadataMessage());
        if (extraSources != null) {
            Map<OriginStore, Vector<Table.TableOperation>> ops = new HashMap<>();
            for (SyncItem si : items) {
                Long pk = Long.valueOf(si.getKey());
                if (si.getState() == 'N') {
                    ResponseParser i = ((JsonFolderItem) si).getItem();
                    final ResponseParser.ItemUpdateListener l = i.getUpdateListener();
                    if (l == null) {
                        continue;
                    }
                    OriginStore origin = extraSources.getOrigin(i.getOrigin());
                    if (origin != null) {
                        Table itemTable = origin.getTable();
                        StorageRecord item = itemTable.newRecord();
                        origin.updateItem(item, l, pk);
                        groupByOwner(itemTable.new TableOperation(0, item), origin, ops);
                    }
                } else if (si.getState() == 'U') {
                    ResponseParser i = ((JsonFolderItem) si).getItem();
                    final ResponseParser.ItemUpdateListener l = i.getUpdateListener();
                    if (l == null) {
                        continue;
                    }
                    OriginStore origin = extraSources.getOrigin(i.getOrigin());
                    if (origin != null) {
                        StorageRecord item = origin.findItem(pk);
                        if (item != null) {
                            origin.updateItem(item, l, pk);
                            groupByOwner(origin.getTable().new TableOperation(1, item), origin, ops);
                        }
                    }
                } else {
                    OriginStore origin = extraSources.findOrigin(pk);
                    if (origin != null) {
                        StorageRecord item = origin.findItem(pk);
                        if (item != null) {
                            groupByOwner(origin.getTable().new TableOperation(2, item.getId()), origin, ops);
                        }
                    }
                }
            }
            // Each store runs its own batch and is closed afterwards; a failure in one store is
            // logged and the others still run.
            for (OriginStore reg : ops.keySet()) {
                try {
                    reg.getTable().open();
                    reg.getTable().executeBatchOperations(ops.get(reg));
                } catch (Exception ex) {
                    Log.logFailure("GallavioMediaSyncSource", () -> originTableErrorMessage(), ex);
                } finally {
                    try {
                        reg.getTable().close();
                    } catch (IOException iOException) {
                    }
                }
            }
        }
    }

    /**
     * Keeps one Vector per store and adds ops in the order the items were seen.
     */
    private void groupByOwner(Table.TableOperation op, OriginStore origin,
            Map<OriginStore, Vector<Table.TableOperation>> ops) {
        if (!ops.containsKey(origin)) {
            ops.put(origin, new Vector<>());
        }
        ops.get(origin).add(op);
    }

    @Override
    public ArrayList<String> getAllGuids() {
        return MediaMetadataUtils.listAllGuids(itemsTable);
    }

    @Override
    public SyncItem findTwin(SyncItem newItem) {
        if (twinDetectionMap != null) {
            return matchTwin(newItem, twinDetectionMap);
        } else {
            return matchLocalItem(newItem);
        }
    }

    @Override
    public StorageRecord resolveItem(StorageRecord item) {
        return refreshItem(item, true);
    }

    /**
     * Retrieves the local id corresponding to the item with the given guid,
     * through the in memory map when available
     */
    @Override
    public String getLuid(String guid) {
        // While the map exists, an unknown guid returns null without querying the table.
        if (guidToLuidMap != null) {
            return lookupLuidInMap(guid, guidToLuidMap);
        } else {
            return findLuidByGuid(guid);
        }
    }

    private String lookupLuidInMap(String guid, Map<String, String> idsMap) {
        return idsMap.get(guid);
    }

    @Override
    public int deleteItem(String key) throws SyncException {
        // The key is used twice: first as a Folder2 path whose file is deleted, then parsed as a
        // numeric row id. File errors are logged and the row is still removed; a non-numeric key
        // throws NumberFormatException at removeItemById. A bare SyncItem for the key then goes
        // through itemsReceived before the base class result is returned.
        Log.info("GallavioMediaSyncSource", () -> deleteItemMessage(key));
        Folder2 file = null;
        try {
            file = new Folder2(key);
            if (file.exists()) {
                file.delete();
            }
        } catch (Exception e) {
            Log.logFailure("GallavioMediaSyncSource", () -> deleteErrorMessage(), e);
        } finally {
            if (file != null) {
                try {
                    file.close();
                } catch (Exception e) {
                }
            }
        }
        MediaMetadataUtils.removeItemById(Long.valueOf(key), itemsTable, originTable);
        ArrayList<SyncItem> itemsArray = new ArrayList<>();
        itemsArray.add(0, new SyncItem(key));
        itemsReceived(itemsArray);
        return super.deleteItem(key);
    }

    /**
     * The plugin fills a record with no old row; the scheduler is told of the record before
     * applyChanges runs the insert batch that holds it.
     */
    private void createItemFromRemote(SyncItem item, Vector<Table.TableOperation> metaOps) {
        JsonFolderItem media = (JsonFolderItem) item;
        StorageRecord newRecord = itemsTable.newRecord();
        MediaTypePluginRegistry.createSource(media.getItem().getMediaType(), contextHelper,
                controller.getUtils()).updateItem(newRecord, null, media);
        notifyItemChanged(newRecord);
        metaOps.addElement(itemsTable.new TableOperation(0, newRecord));
    }

    /**
     * Marks the row dirty in both flags, unsynchronized, with upload_content_status 3 and an empty
     * guid. At the next pending pass it takes the last branch of processPendingItem and is removed
     * only if its file is gone. Failures are logged.
     */
    private void invalidateItem(Object pk) {
        try {
            itemsTable.open();
            StorageRecord to = itemsTable.newRecordWithKey(pk);
            to.setLong(itemsTable.getColumnIndex("dirty"), 1L);
            to.setLong(itemsTable.getColumnIndex("dirty_content"), 1L);
            to.setLong(itemsTable.getColumnIndex("synchronized"), 0L);
            to.setLong(itemsTable.getColumnIndex("upload_content_status"), 3L);
            to.setString(itemsTable.getColumnIndex("guid"), "");
            itemsTable.update(to);
        } catch (Exception ioe) {
            Log.logFailure("GallavioMediaSyncSource", () -> invalidateErrorMessage(), ioe);
        }
    }

    private void scheduleDownload(StorageRecord item) {
        // Nothing is queued when the item's local file does not exist; otherwise the download
        // targets that file's directory with the item's chunk size.
        String itemLocalPath = MediaMetadataUtils.getItemLocalPath(item);
        File file = new File(itemLocalPath);
        if (!file.exists()) {
            return;
        }
        String directory = file.getParent();
        PendingDownload download = PendingDownloadFactory.createPending(item,
                getUploadChunkSize(item), directory);
        if (downloadQueue != null) {
            downloadQueue.enqueue(download);
        }
    }

    private void notifyItemChanged(StorageRecord item) {
        // Subscribes without waiting for the result; errors go to RxUtils.LOG_ERROR.
        if (syncScheduler != null) {
            syncScheduler.updateTuple(item).subscribe(RxUtils.EMPTY_ACTION, RxUtils.LOG_ERROR);
        }
    }

    private void scheduleUpload(StorageRecord item) {
        // Only local items can be uploaded
        if (MediaMetadataUtils.isLocalItem(item)) {
            try {
                // A failure to build or insert the upload is logged; the row keeps the values
                // already written.
                PendingUpload upload = PendingUploadFactory.create(item, getUploadChunkSize(item));
                if (uploadQueue != null) {
                    uploadQueue.insert(upload);
                }
            } catch (Exception ex) {
                Log.logFailure("GallavioMediaSyncSource", () -> scheduleUploadFailedMessage(), ex);
            }
        }
    }

    private void markUploadStatus(final StorageRecord item) {
        // Hands the id, FieldUpdater.FIELD_NAMES and the chunk size to the FieldUpdater given to
        // the constructor.
        uploadStatusUpdater.applyUpdate((Long) item.getId(), FieldUpdater.FIELD_NAMES,
                getUploadChunkSize(item));
    }

    private void resolveParents() {
        Log.debug("GallavioMediaSyncSource", () -> resolveParentsName());
        // The resolver works on the "id" and "folder" columns and asks the server through a
        // retriever built from a new client.
        ParentResolver resolver = new ParentResolver(contextHelper);
        ParentResolver.ParentResolverConfig resolverConfig = new ParentResolver.ParentResolverConfig("id",
                "folder", createSyncTask(createSapiDescriptor()));
        resolver.resolveUnknownParents(storage, resolverConfig);
    }

    private void refreshUploadedField() {
        // Nothing is fetched unless the server reports the uploaded-field feature.
        if (!FeatureEnabledChecker.isFeatureEnabled(ServerCaps.Feature.UPLOADED_FIELD_ON_SERVER)) {
            Log.info("GallavioMediaSyncSource", () -> uploadedUnsupportedMessage());
            return;
        }
        Log.info("GallavioMediaSyncSource", () -> uploadedRefreshMessage());
        checkCancelled();

        try {
            itemsTable.open();
            FilterCriteria c = new FilterCriteria();
            c.setColumns(new String[] {"guid"});
            // Selects only the guid column of rows matched by this condition on the uploaded
            // column.
            c.addCondition(itemsTable.getColumnIndex("uploaded"), false, 8, "NULL");
            // Rows are grouped 200 per request; checkCancelled runs before each group and any
            // error ends the stream into RxUtils.LOG_ERROR. Exceptions thrown while setting the
            // stream up are logged by the catch.
            RxTables.toObservable(itemsTable.select(c))
                    .buffer(200)
                    .doOnNext(i -> checkInterrupted(i))
                    .flatMap(items -> buildUploadedDatesRequest(items))
                    .subscribe(this::handleUploadedDates, RxUtils.LOG_ERROR);
        } catch (Exception ex) {
            Log.logFailure("GallavioMediaSyncSource", () -> uploadedRefreshErrorMessage(), ex);
        }
    }

    private void checkInterrupted(final List items) throws Exception {
        checkCancelled();
    }

    /**
     * Items without a guid are left out of the key list, so a batch of 200 may request fewer keys.
     * The request is deferred with fromCallable, so it runs only when the stream subscribes to it.
     */
    private io.reactivex.ObservableSource<Optional<SapiSyncClient.ItemsPage>> buildUploadedDatesRequest(
            List<StorageRecord> items) {
        JSONArray attributes = new JSONArray();
        attributes.put("uploaded");
        Log.info("GallavioMediaSyncSource", () -> retrievingUploadedDatesMessage());

        JSONArray keys = new JSONArray();
        for (StorageRecord item : items) {
            String guid = MediaMetadataUtils.getGuid(item);
            if (!StringUtils.hasText(guid)) {
                continue;
            }
            keys.put(guid);
        }
        return io.reactivex.Observable.fromCallable(() -> fetchSapiResponse(keys, attributes));
    }

    private Optional<SapiSyncClient.ItemsPage> fetchSapiResponse(JSONArray keys, JSONArray attributes)
            throws Exception {
        return executeSapiCall(keys, attributes);
    }

    private Optional<SapiSyncClient.ItemsPage> executeSapiCall(JSONArray keys, JSONArray attributes)
            throws SapiException {
        // Each batch builds a new client and retriever and asks only for the uploaded attribute of
        // the given keys.
        return Optional.of(createSyncTask(createSapiDescriptor()).fetchChanges(keys, attributes).itemsPage);
    }

    private void handleUploadedDates(Optional<SapiSyncClient.ItemsPage> receivedItems) {
        final GallavioMediaSyncSource self = this;
        // An empty Optional is ignored.
        receivedItems.ifPresent(self::applyUploadedDates);
    }

    /**
     * Each returned object gives its "id" as a guid and its "uploaded" as a long; unknown guids
     * are skipped and the rest are written in one batch. Any exception drops the whole page and is
     * printed to the stack trace, not to Log.
     */
    private void applyUploadedDates(SapiSyncClient.ItemsPage response) {
        try {
            Log.info("GallavioMediaSyncSource", () -> applyUploadedDatesMessage());
            Vector<Table.TableOperation> ops = new Vector<>();
            for (int i = 0; i < response.items.length(); ++i) {
                JSONObject next = (JSONObject) response.items.get(i);
                String guid = next.getString("id");
                long uploaded = next.getLong("uploaded");
                StorageRecord item = MediaMetadataUtils.findItemByGuid(guid, itemsTable);
                if (item != null) {
                    item.setLong(item.columnIndex("uploaded"), uploaded);
                    ops.add(itemsTable.new TableOperation(1, item));
                }
            }
            itemsTable.open();
            itemsTable.executeBatchOperations(ops);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Helpers below each build one log line; callers pass them in lambdas to Log. This one names
     * the row id of an item whose pending step failed.
     */
    private static String pendingItemErrorMessage(final StorageRecord current) {
        return "Error while performing pending operation for item: " + current.getId();
    }

    /**
     * Includes the key exactly as deleteItem received it, which serves as a path there.
     */
    private static String deleteItemMessage(String path) {
        return "deleteItem " + path;
    }

    private static String deleteErrorMessage() {
        return "Cannot delete item";
    }

    private static String itemsReceivedName() {
        return "itemsReceived";
    }

    private static String receivedItemNotFoundMessage(SyncItem si) {
        return "Cannot find received item: " + si.getKey();
    }

    private static String uploadedUnsupportedMessage() {
        return "uploaded field not supported on this version";
    }

    /**
     * fileName is the path checked by checkStorageSpace.
     */
    private static String storageCheckMessage(String fileName) {
        return "Checking storage space before downloading item to directory " + fileName;
    }

    private static String enoughStorageMessage() {
        return "Enough storage space";
    }

    private static String storageUnknownErrorMessage() {
        return "Unknown error while checking storage space: device may be full";
    }

    private static String pendingOperationsMessage() {
        return "Perform pending operations";
    }

    private static String pendingOperationsErrorMessage() {
        return "Error while performing pending operations";
    }

    /**
     * Same text as nonBlockingErrorMessageAlt; the two catches in applyChanges log the same line.
     */
    private static String nonBlockingErrorMessage() {
        return "Non blocking exception while applying change";
    }

    private static String nonBlockingErrorMessageAlt() {
        return "Non blocking exception while applying change";
    }

    private static String metadataTableAccessMessage() {
        return "Cannot access metadata table";
    }

    private static String failedToApplyOperationsMessage() {
        return "Failed to apply operations";
    }

    private static String excludedOperationsErrorMessage() {
        return "Failed to apply operations on excluded metadata";
    }

    private static String refreshTemporaryMetadataMessage(StorageRecord dbItem) {
        return "refreshItemTemporaryMetadata " + dbItem.getId();
    }

    private static String failedRefreshMetadataMessage(String guid) {
        return "Failed to refresh metadata for guid: " + guid;
    }

    /**
     * Includes the row id, which refreshItem takes as an Object.
     */
    private static String refreshItemMetadataMessage(Object pk) {
        return "refreshItemMetadata " + pk;
    }

    private static String failedRefreshGuidMessage(String guid) {
        return "Failed to refresh metadata for guid: " + guid;
    }

    private static String refreshMetadataMessage(String guid) {
        return "refreshMetadata " + guid;
    }

    private static String refreshMetadataTempInfoMessage(String guid) {
        return "refreshMetadataTemporaryInfo " + guid;
    }

    private static String refreshMetadataErrorMessage() {
        return "Cannot refresh metadata";
    }

    private static String missingItemMessage(Long id) {
        return "Cannot find item with id: " + id;
    }

    private static String findItemErrorMessage(Long id) {
        return "Failed to retrieve item with id: " + id;
    }

    private static String itemNotFoundOnlineMessage() {
        return "Item not found online";
    }

    /**
     * Logged both by processPendingItem for unpaired twins and by sendItemRequest when the server
     * lacks the item.
     */
    private static String rescheduleUploadMessage() {
        return "Local item not found online, rescheduling upload";
    }

    private static String invalidateErrorMessage() {
        return "Cannot invalidate item";
    }

    private static String metadataRefreshMessage() {
        return "Metadata cannot be refreshed";
    }

    private static String temporaryMetadataRefreshMessage() {
        return "Metadata cannot be refreshed";
    }

    private static String uploadStatusErrorMessage() {
        return "Cannot update upload status";
    }

    private static String updateUploadStatusMessage(long uploadStatus) {
        return "updateItemUploadStatus: " + uploadStatus;
    }

    private static String remoteDirtyMessage() {
        return "Remote item binary is dirty, starting download";
    }

    private static String notValidatedMessage() {
        return "Item is not yet validated. Check from server";
    }

    private static String pendingNoLocalMessage() {
        // Logged from two removal branches of processPendingItem.
        return "Item is pending upload but there is no local file, removing from digital life";
    }

    private static String retrieveLuidErrorMessage() {
        return "Cannot retrieve item luid";
    }

    private static String resolveParentsName() {
        return "resolveUnknownParents";
    }

    private static String uploadedRefreshMessage() {
        return "Performing 'uploaded' field refresh";
    }

    private static String uploadedRefreshErrorMessage() {
        return "Error while performing 'uploaded' field refresh";
    }

    private static String retrievingUploadedDatesMessage() {
        return "Retrieving uploaded dates from server";
    }

    private static String applyUploadedDatesMessage() {
        return "Applying uploaded dates to client";
    }

    private static String missingThumbsDirMessage() {
        return "Missing thumbnails directory, create it and force a full sync";
    }

    /**
     * Not static, because it reads the tempDir field.
     */
    private String tempDirErrorMessage() {
        return "Cannot create temporary directory to sync: " + tempDir;
    }

    private static String buildTwinMapName() {
        return "buildTwinDetectionMap";
    }

    private static String buildTwinMapErrorMessage() {
        return "Cannot build twin detection map";
    }

    private static String updateMetadataTableMessage() {
        return "Cannot update metadata table";
    }

    private static String updateMetadataErrorMessage() {
        return "Cannot update metadata table";
    }

    private static String applyMetadataErrorMessage() {
        return "Cannot update metadata table";
    }

    /**
     * Logs the URI string as stored in the row.
     */
    private static String existsLocallyMessage(String uri) {
        return "Checking if " + uri + " exists locally";
    }

    private static String fileMissingMessage() {
        return "File does not exist locally";
    }

    /**
     * path may be null when only the URI was checked; it is then logged as "null".
     */
    private static String fileExistsMessage(String path, String uri) {
        return "File exists locally path:" + path + " Uri:" + uri;
    }

    private static String handleUpdatedItemName() {
        return "handleUpdatedItem";
    }

    private static String storedLocallyMessage() {
        return "The item is stored locally";
    }

    private static String renamedItemMessage() {
        return "The item has been renamed. Renaming local file";
    }

    /**
     * Named after the file's current name, logged when writing the new item_path fails.
     */
    private static String clearItemPathsMessage(String fileName) {
        return "Error while updating path for item: " + fileName;
    }

    private static String errorWhileHandlingItemUpdate() {
        return "Error while handling item update";
    }

    /**
     * Logs the key that failed to parse in applyUpdatedItemChange.
     */
    private static String invalidKeyForUpdateMessage(SyncItem item) {
        return "Invalid format for item key: " + item.getKey();
    }

    /**
     * Logs the key that failed to parse in applyItemChange.
     */
    private static String invalidKeyForRemoteMessage(SyncItem item) {
        return "Invalid format for item key: " + item.getKey();
    }

    private static String originMetadataMessage() {
        return "Updating origin metadata for received items";
    }

    private static String originTableErrorMessage() {
        return "Failed to update origin metadata table";
    }

    private static String checkTwinsErrorMessage() {
        return "Cannot check for twins";
    }

    private static String scheduleUploadFailedMessage() {
        return "Failed to schedule item upload";
    }

    private static String getAllItemsKeysName() {
        return "getAllItemsKeys";
    }

    /**
     * Logged before getAllItemsKeys throws SyncException code 10.
     */
    private static String getAllItemsErrorMessage() {
        return "Cannot get all items from table";
    }
}
