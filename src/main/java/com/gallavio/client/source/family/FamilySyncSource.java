/*
 * Mirrors remote family items into the shared metadata table and keeps their local thumbnail and
 * preview files in step. Incoming changes arrive in two ways. applyChanges takes a vector and
 * turns its new, updated and deleted items into one batch of table operations. addItem, updateItem
 * and deleteItem take one change at a time and write it through FamilyItemsMetadata directly. Both
 * paths fill records through fillMetadata, which sets the media fields and then hands the record
 * to a plugin chosen by media type. refreshItem and getStatusController fetch one item by guid
 * from the server and write back the result; added items are announced on the EventBus as
 * FamilyItemAdded.
 */
package com.gallavio.client.source.family;

import eventbus.EventBus;
import app.family.storage.FamilyPropertyNames;
import app.media.plugin.MediaTypePluginRegistry;
import mediametadata.ItemLookup;
import app.mediametadata.TranscodingRelation;
import sapi.ResponseParser;
import sapi.SapiFactory;
import sapi.SapiItem;
import sync.SyncAnchor;
import app.sync.anchor.AnchorState;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.PlaybackInfo;
import com.gallavio.client.engine.ItemMetadataRefresher;
import com.gallavio.client.engine.ItemPreviewDownloader;
import com.gallavio.client.source.JsonFolderItem;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.storage.Table;
import org.json.JSONException;
import com.gallavio.sapisync.SapiSyncClient;
import com.gallavio.sapisync.SapiSyncTask;
import com.gallavio.sync.NonBlockingSyncException;
import com.gallavio.sync.SourceConfig;
import com.gallavio.sync.SyncException;
import com.gallavio.sync.SyncItem;
import com.gallavio.sync.client.BaseSyncSource;
import com.gallavio.util.Folder2;
import com.gallavio.util.LogUtils;
import com.gallavio.util.MediaSourceHandler;
import com.gallavio.util.RemoteUrls;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

/**
 * Synchronizes a table of family items metadata.
 */
public class FamilySyncSource extends BaseSyncSource implements SapiFactory, ItemMetadataRefresher {

    /**
     * Shared metadata wrapper; the table field below is its underlying table, taken once in the
     * constructor.
     */
    private FamilyItemsMetadata metadata;
    private Table table;
    private Configuration configuration;
    private String baseUrl;
    private String rootPath;
    private MediaSourceHandler settings;

    /**
     * Takes the configuration and the media-source settings from the controller once, here.
     */
    public FamilySyncSource(SourceConfig source, FamilyItemsMetadata metadata, String baseUrl, String rootFolder,
                            Controller controller) {
        super(source);

        this.metadata = metadata;
        this.table = metadata.getTable();
        this.configuration = controller.getConfiguration();
        this.baseUrl = baseUrl;
        this.rootPath = rootFolder;
        this.settings = controller.getUtils();
    }

    /**
     * Build the url of the small thumbnail for the item
     */
    private String getSmallThumbUrl(String rowKey) {
        String thumbKey = smallThumbKey(rowKey);
        return joinPath(thumbKey, baseUrl);
    }

    @Override
    public Vector<String> getOrigins() {
        Vector<String> v = new Vector<String>();
        v.add("");
        v.add("facebook");
        v.add("dropbox");
        v.add("instagram");
        return v;
    }

    /**
     * This and the lifecycle hooks below are left empty; this source keeps no per-sync state.
     */
    @Override
    public void cancel() {

    }

    @Override
    protected void beginSync() throws SyncException {

    }

    @Override
    protected void beginReceive() throws SyncException {

    }

    @Override
    protected void endReceive() throws SyncException {

    }

    @Override
    public void endSync() throws SyncException {

    }

    @Override
    @SuppressWarnings("unchecked")
    public void applyChanges(Vector items) throws SyncException {
        try {
            // Opened here and closed in the outer finally, whether or not the batch runs.
            table.open();
            // Prepare the collection to be used in the batch operation
            Vector<Table.TableOperation> ops = new Vector<Table.TableOperation>();
            Vector<SyncItem> opItems = new Vector<SyncItem>();
            for (int i = 0; i < items.size(); ++i) {
                SyncItem syncItem = (SyncItem) items.elementAt(i);
                // A failing item is logged and skipped so the rest of the vector is still applied.
                try {
                    if (syncItem.getState() == 'N') {
                        addNewItem(syncItem, ops);
                    } else if (syncItem.getState() == 'U') {
                        applyUpdate(syncItem, ops);
                    } else {
                        addDeletedKey(syncItem.getKey(), ops);
                        StorageRecord libraryItemToDelete = metadata.getItem(Long.valueOf(syncItem.getKey()));
                        deleteThumbnailFiles(libraryItemToDelete);
                    }
                } catch (Exception e) {
                    LogUtils.error("FamilySyncSource", "Non blocking exception while applying change", e);
                }
                // Keeps opItems parallel to ops by recording an item only if its handler queued an
                // operation. Example: N succeeds, U throws before queuing, D succeeds; that gives
                // two ops and opItems [N item, D item], so index i matches in the loop below. The
                // check sits outside the try, so a delete whose file cleanup throws after queuing
                // is still recorded.
                if (opItems.size() < ops.size()) {
                    opItems.addElement(syncItem);
                }
            }
            // apply updates to the db
            try {
                table.executeBatchOperations(ops);
            } catch (Exception e) {
                LogUtils.error("FamilySyncSource", "Failed to apply operations", e);
            } finally {
                // update the syncItem with the new key for the insertion case and mark the items that added an operation as done
                for (int i = 0; i < ops.size(); ++i) {
                    // Runs whether or not the batch succeeded. New items take the key now held by
                    // their record and are announced, and every item that queued an operation gets
                    // status 0.
                    Table.TableOperation op = ops.elementAt(i);
                    SyncItem newItem = opItems.elementAt(i);
                    StorageRecord r = op.getRecord();
                    if (newItem.getState() == 'N') {
                        String newKey = r.getKey().toString();
                        newItem.setKey(newKey);
                        postItemAdded(r);
                    }
                    newItem.setStatus(0);
                }
            }
        } catch (IOException e) {
            LogUtils.error("FamilySyncSource", "Cannot access metadata table", e);
        } finally {
            try {
                table.close();
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Builds a fresh record and passes null as the existing record, so the media plugin sees no
     * previous state.
     */
    private void addNewItem(SyncItem item, Vector<Table.TableOperation> ops) {
        StorageRecord newItem = metadata.createItem();
        fillMetadata(newItem, null, (JsonFolderItem) item);

        ops.addElement(table.new TableOperation(0, newItem));
    }

    private void addDeletedKey(String key, Vector<Table.TableOperation> ops) {
        try {
            // A key the operation constructor rejects with NumberFormatException is logged and
            // nothing is queued, so this item gets no status update in applyChanges.
            ops.addElement(table.new TableOperation(2, key));
        } catch (NumberFormatException e) {
            LogUtils.error("FamilySyncSource", "Invalid format for item key: " + key, e);
        }
    }

    private void applyUpdate(SyncItem item, Vector<Table.TableOperation> ops) {
        try {
            // Looks up the same key twice: the first result is filled and queued, and the second
            // is passed to the plugin as the existing record.
            Long key = Long.parseLong(item.getKey());
            StorageRecord updatedItem = metadata.getItem(key);
            fillMetadata(updatedItem, metadata.getItem(key), (JsonFolderItem) item);
            ops.addElement(table.new TableOperation(1, updatedItem));
        } catch (NumberFormatException e) {
            LogUtils.error("FamilySyncSource", "Invalid format for item key: " + item.getKey(), e);

            // Since this method declares no throws, NonBlockingSyncException is unchecked here and
            // is caught by the per-item catch in applyChanges.
            throw new NonBlockingSyncException(10,
                    "Cannot update metadata table");
        }
    }

    private void deleteFile(String path) {
        if (LogUtils.isLoggable(2)) {
            LogUtils.debug("FamilySyncSource", "deleteFile: " + path);
        }

        String actualPath = stripFilePrefix(path);
        if (actualPath != null) {
            try {
                new Folder2(actualPath).remove();
            } catch (IOException e) {
                LogUtils.error("FamilySyncSource", "Cannot remove file " + actualPath, e);
            }
        }
    }


    private String stripFilePrefix(String path) {
        if (path == null || !path.startsWith("file://")) {
            return path;
        } else {
            return path.substring(7);
        }
    }

    /**
     * Removes a file only when its path column is not null; the remote URL columns are not
     * touched.
     */
    private void deleteThumbnailFiles(StorageRecord record) {
        int thumbColumnIndex = record.getColumnIndex("thumbnail_path");
        if (!record.isNull(thumbColumnIndex)) {
            deleteFile(record.getString(thumbColumnIndex));
        }

        int previewColumnIndex = record.getColumnIndex("preview_path");
        if (!record.isNull(previewColumnIndex)) {
            deleteFile(record.getString(previewColumnIndex));
        }
    }

    /**
     * True only when the sync anchor is an AnchorState whose end id is 0; any other anchor type
     * counts as not a first sync.
     */
    private boolean isNewItem() {
        SyncAnchor anchor = getSyncAnchor();
        return (anchor instanceof AnchorState)
                && (((AnchorState) anchor).getEndId() == 0);
    }

    private void postItemAdded(StorageRecord r) {
        // The key is cast to Long, so records of this table must carry Long keys.
        EventBus.getInstance().post(new FamilyItemAdded((Long) r.getKey(), isNewItem()));
    }

    @Override
    public StorageRecord resolveItem(StorageRecord record) {
        // Resolving is a refresh with events enabled.
        return refreshItem(record, true);
    }

    /**
     * Refresh metadata for an item
     */
    @Override
    public StorageRecord refreshItem(StorageRecord item, boolean withEvents) {
        // Requests the item from the server by its guid. If a body comes back, it is rebuilt as an
        // update item and written through updateMetadata. On any failure or empty payload, the
        // record passed in is returned unchanged.
        if(LogUtils.isLoggable(3)) {
            LogUtils.trace("FamilySyncSource", "refreshItemMetadata " + item.getKey());
        }
        String guid = item.getString(table.getColumnIndex("guid"));
        try {
            SapiSyncClient sapiSyncClient = createSapiClient(this.configuration);
            SapiSyncTask task = this.createSyncTask(sapiSyncClient);
            SapiSyncTask.Result result = task.request(guid, null, null);
            if (result != null && result.payload != null && result.payload.body != null) {
                SapiSyncClient.Payload itemInfo = result.payload;
                // Uses the local key as the item key and getType() as the change token argument,
                // with change type 'U'.
                SapiItem sapiItem = createItem(String.valueOf(item.getKey()), this.getType(),
                        'U', null, itemInfo.body, itemInfo.encoding);
                item = updateMetadata(sapiItem, withEvents);
            }
        } catch (Exception e) {
            LogUtils.lazyError("FamilySyncSource", () -> refreshMetadataMessage(guid), e);
        }
        return item;
    }

    @Override
    public ArrayList<String> getAllGuids() {
        return ItemLookup.listAllGuids(metadata.getTable());
    }

    @Override
    public SapiSyncTask createSyncTask(SapiSyncClient sapiSyncClient) {
        // Each call builds a new task from the given client, the four origins and the current sync
        // filter.
        FamilyPropertyNames payloadTask = new FamilyPropertyNames(sapiSyncClient, getOrigins(), getSyncFilter());
        return payloadTask;
    }

    @Override
    public SapiItem createItem(String itemKey, String serverChangeToken, char changeType,
                      String mediaSourceToken, org.json.JSONObject jsonItem, String itemEtag)
            throws JSONException {
        return new JsonFolderItem(itemKey, serverChangeToken, changeType,
                mediaSourceToken, jsonItem, itemEtag);
    }

    private static String refreshMetadataMessage(String guid) {
        return "Failed to refresh metadata for guid: " + guid;
    }

    private void setMediaFields(StorageRecord r, JsonFolderItem jsonItem) {
        ResponseParser item = jsonItem.getItem();
        r.setValue(r.getColumnIndex("media_type"), item.getMediaType());
        r.setValue(r.getColumnIndex("owner"), item.getOwner());
        r.setValue(r.getColumnIndex("posting_date"), item.getPostingDate());
    }

    /**
     * Media type, owner and posting date are set before the plugin runs, so the plugin chosen by
     * media type finds them already on the record.
     */
    private void fillMetadata(StorageRecord r, StorageRecord existing, JsonFolderItem jsonItem) {
        setMediaFields(r, jsonItem);
        applyFilters(r, existing, jsonItem);
    }

    private void setRemoteUrls(StorageRecord r, JsonFolderItem jsonItem) {
        ResponseParser item = jsonItem.getItem();
        // The first entry from buildUrls goes to the thumbnail column and the second to the
        // preview column; the item URL comes straight from the parser.
        String[] urls = RemoteUrls.buildUrls(item.getUrlRoot(), item.getItemPath());
        r.setValue(r.getColumnIndex("item_remote_url"), item.getRemoteUrl());
        r.setValue(r.getColumnIndex("thumbnail_remote_url"), urls[0]);
        r.setValue(r.getColumnIndex("preview_remote_url"), urls[1]);
    }

    private void applyFilters(StorageRecord r, StorageRecord existing, JsonFolderItem jsonItem) {
        String mediaType = jsonItem.getItem().getMediaType();
        MediaTypePluginRegistry.createSource(mediaType, null, settings).updateItem(r, existing, jsonItem);
    }

    private StorageRecord saveMetadata(SyncItem item) throws SyncException {
        return updateMetadata(item, true);
    }

    /**
     * Follows the same lookup-and-fill steps as applyUpdate but saves at once instead of batching;
     * a non-numeric key ends in NonBlockingSyncException.
     */
    private StorageRecord updateMetadata(SyncItem item, boolean withEvents) throws SyncException {
        try {
            Long key = Long.parseLong(item.getKey());
            StorageRecord updatedItem = metadata.getItem(key);
            fillMetadata(updatedItem, metadata.getItem(key), (JsonFolderItem) item);
            metadata.saveItemWithFlag(updatedItem, withEvents);
            return updatedItem;
        } catch (NumberFormatException e) {
            LogUtils.error("FamilySyncSource", "Invalid format for item key: " + item.getKey(), e);

            throw new NonBlockingSyncException(10, "Cannot update metadata table");
        }
    }

    /**
     * Changes only the three remote URL columns and saves with events on, then builds PlaybackInfo
     * from the same server item.
     */
    private PlaybackInfo updateRemoteUrlsAndSave(SyncItem item) throws SyncException {
        try {
            Long key = Long.parseLong(item.getKey());
            StorageRecord updatedItem = metadata.getItem(key);
            setRemoteUrls(updatedItem, (JsonFolderItem) item);
            metadata.saveItem(updatedItem);
            return PlaybackInfo.fromSource((JsonFolderItem) item);
        } catch (NumberFormatException e) {
            LogUtils.error("FamilySyncSource", "Invalid format for item key: " + item.getKey(), e);

            throw new NonBlockingSyncException(10, "Cannot update metadata table");
        }
    }

    /**
     * Concatenation of two path components
     */
    public String joinPath(String name, String path) {
        StringBuffer sb = new StringBuffer();
        sb.append(path);
        if (!path.endsWith("/")) {
            sb.append("/");
        }
        sb.append(name);
        return sb.toString();
    }

    public String previewThumbKey(String localId) {
        return thumbKey("preview", localId);
    }

    /**
     * Build the url of the preview
     */
    public String previewUrl(String rowKey) {
        String thumbKey = previewThumbKey(rowKey);
        return joinPath(thumbKey, baseUrl);
    }

    protected String thumbKey(String thumbPrefix, Object localId) {
        // Example: thumbKey("preview", "7") returns "thumb_preview_712".
        StringBuffer sb = new StringBuffer();
        sb.append("thumb_").append(thumbPrefix).append("_").append(localId).append("");
        sb.append("");
        sb.append(12);
        return sb.toString();
    }

    @Override
    public String getPreviewPath(StorageRecord item) {
        return previewUrl(item.getKey().toString());
    }

    public String smallThumbKey(String localId) {
        return thumbKey("small", localId);
    }

    @Override
    public String getThumbnailPath(StorageRecord item) {
        return getSmallThumbUrl(item.getKey().toString());
    }

    @Override
    public int addItem(SyncItem item) throws SyncException {
        StorageRecord dbItem = metadata.createItem();
        fillMetadata(dbItem, null, (JsonFolderItem) item);
        metadata.addItem(dbItem);
        postItemAdded(dbItem);
        return 0;
    }

    @Override
    public int updateItem(SyncItem item) throws SyncException {
        StorageRecord storageRecord = saveMetadata(item);
        if (storageRecord != null) {
            return 0;
        }
        return 2;
    }

    @Override
    public int deleteItem(String itemKey) throws SyncException {
        // The local thumbnail and preview files are removed before the row; a non-numeric key is
        // logged and rethrown as NonBlockingSyncException.
        try {
            StorageRecord item = metadata.getItem(Long.valueOf(itemKey));
            deleteThumbnailFiles(item);
            metadata.removeItem(Long.valueOf(itemKey));
        } catch (NumberFormatException e) {
            LogUtils.error("FamilySyncSource", "Invalid format for item key: " + itemKey, e);

            throw new NonBlockingSyncException(10,
                    "Cannot update metadata table");
        }
        return 0;
    }

    @Override
    public String getLuid(String guid) {
        StorageRecord item = metadata.getItemByGuid(guid);
        if (item != null) {
            return String.valueOf(item.getKey());
        }
        return null;
    }

    /**
     * Protected, so a subclass can return a different client for refreshItem and
     * getStatusController.
     */
    protected SapiSyncClient createSapiClient(Configuration configuration) {
        return new SapiSyncClient(configuration);
    }

    public ItemPreviewDownloader createItemSource(StorageRecord item) {
        // Builds a new downloader for each item, handing it the shared table, root folder, base
        // URL and this source.
        return new ItemPreviewDownloader(item, table, rootPath, baseUrl, this);
    }

    @Override
    public PlaybackInfo getStatusController(StorageRecord item) {
        // Makes the same server request as refreshItem but updates only the remote URLs; the
        // returned PlaybackInfo is null when the request fails or brings no body.
        if(LogUtils.isLoggable(3)) {
            LogUtils.trace("FamilySyncSource", "refreshItemMetadata " + item.getKey());
        }
        String guid = item.getString(table.getColumnIndex("guid"));
        JsonFolderItem folderItem = null;
        PlaybackInfo newStatus=null;
        try {
            SapiSyncClient sapiSyncClient = createSapiClient(this.configuration);
            SapiSyncTask task = this.createSyncTask(sapiSyncClient);
            SapiSyncTask.Result result = task.request(guid, null, null);
            if (result != null && result.payload != null && result.payload.body != null) {
                SapiSyncClient.Payload itemInfo = result.payload;
                SapiItem sapiItem = createItem(String.valueOf(item.getKey()), this.getType(),
                        'U', null, itemInfo.body, itemInfo.encoding);
                folderItem = (JsonFolderItem)sapiItem;
                updateRemoteUrlsAndSave(folderItem);
                newStatus = PlaybackInfo.fromSource(folderItem);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.lazyError("FamilySyncSource", () -> refreshFailureMessage(guid), e);
        }
        // Populate the map for the transcoding status
        TranscodingRelation goingStatus = new TranscodingRelation();
        String oldStatus = goingStatus.getStatus(guid);
        if (newStatus != null && oldStatus != null) {
            String response = newStatus.getStatus();
            if (!oldStatus.equals(response)) {
                goingStatus.saveTranscoding(guid, response);
            }

        }
        return newStatus;
    }

    private static String refreshFailureMessage(String guid) {
        return "Failed to refresh metadata for guid: " + guid;
    }
}
