/*
 * Receives folder items from the server and writes them into the folders table, turning each
 * FolderItem's FolderInfo into one row. It also acts as the SapiFactory that builds the folder
 * sync task and FolderItem objects, and as a RecordKeyProvider whose lookups give null. addItem,
 * updateItem, deleteItem and getLuid each open the shared table, work on it and close it in a
 * finally block. Any failure in the three write methods becomes a NonBlockingSyncException with
 * code 10. When the sync ends, endSync runs a ParentResolver over the table.
 */
package com.gallavio.client.source;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.storage.RecordCursor;
import com.gallavio.client.storage.FilterCriteria;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.storage.Table;
import org.json.JSONException;
import com.gallavio.sapisync.DefaultSapiSyncTask;
import com.gallavio.sapisync.SapiSyncClient;
import com.gallavio.sapisync.SapiSyncTask;
import com.gallavio.sync.NonBlockingSyncException;
import com.gallavio.sync.SourceConfig;
import com.gallavio.sync.SyncException;
import com.gallavio.sync.SyncItem;
import com.gallavio.sync.client.BaseSyncSource;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

import records.RecordKeyProvider;
import sapi.SapiFactory;
import sapi.SapiItem;

/**
 * Sync source that stores the remote folders into the folders table.
 */
public class FolderSyncSource extends BaseSyncSource implements SapiFactory, RecordKeyProvider {

    private static final String TAG_LOG = "FolderSyncSource";

    /* Table to operate on */
    private final Table table;
    private final FolderTable folderTable;
    private final Controller controller;

    public FolderSyncSource(SourceConfig source, FolderTable folderTable, Controller controller) {
        super(source);
        this.folderTable = folderTable;
        // This is the same table instance that folderTable wraps, so writes made through table are
        // seen by folderTable lookups such as getIdByGuid and by the ParentResolver.
        this.table = folderTable.getTable2();
        this.controller = controller;
    }

    /**
     * Hands folderTable to a ParentResolver, with a config naming the "id" and "parentid" keys and
     * carrying a sync task. The task comes from this class's own createSyncTask, using a client
     * built from the controller's configuration.
     */
    private void resolveUnknownParents() {
        if(Log.isLoggable(3)) {
            Log.debug(TAG_LOG, "resolveUnknownParents");
        }

        // Get which folders have unresolved parents and the corresponding folderUIDs
        ParentResolver resolver = new ParentResolver(folderTable);
        ParentResolver.ParentResolverConfig config = new ParentResolver.ParentResolverConfig("id", "parentid", createSyncTask(new SapiSyncClient(this.controller.getConfiguration())));
        resolver.resolveUnknownParents(folderTable, config);
    }

    /**
     * Returns null when the item has no FolderInfo or, on update, when its key is not numeric;
     * callers then skip the write without raising an error.
     */
    private StorageRecord populateFolderRecord(FolderItem item, boolean updating) {
        StorageRecord record = null;
        FolderInfo folder = item.getFolder();
        if (folder == null) {
            Log.warn(TAG_LOG, "Folder not set");
            return null;
        }

        if (updating) {
            try {
                // The local key must parse as a long. For example, "42" gives a record keyed 42,
                // while "abc" is logged and yields null.
                Long id = Long.valueOf(item.getKey());
                record = table.newRecordWithKey(id);
            } catch (NumberFormatException nfe) {
                Log.error(TAG_LOG, "Invalid format for item key: " + item.getKey(), nfe);
                return null;
            }
        } else {
            record = table.newRecord();
        }

        if (record != null) {
            record.putString(record.getColumnIndex("name"), folder.getName());
            record.putString(record.getColumnIndex("device_name"), folder.getDeviceName());
            record.putString(record.getColumnIndex("media_types"), FolderTable.joinIds(folder.getMediaTypes()));
            record.putString(record.getColumnIndex("status"), folder.getStatus());
            record.putString(record.getColumnIndex("guid"), folder.getRemoteId());
            record.putLong(record.getColumnIndex("last_update"), folder.getDate());
            record.putLong(record.getColumnIndex("type"), folder.getMagic());
            // The row mirrors server state, so it is marked synchronized and cleared of the dirty
            // and deleted flags.
            record.putLong(record.getColumnIndex("synchronized"), 1L);
            record.putLong(record.getColumnIndex("dirty"), 0L);
            record.putLong(record.getColumnIndex("deleted"), 0L);
            // A parent guid not yet in the table makes getIdByGuid return its default of -2, which
            // differs from the -1 stored for folders with no parent.
            if (StringUtils.isNotNullNorEmpty(folder.getParentId())) {
                record.putLong(record.getColumnIndex("parent_id"),
                             folderTable.getIdByGuid(folder.getParentId()));
            } else {
                record.putLong(record.getColumnIndex("parent_id"), -1L);
            }
        }
        return record;
    }

    // -----------------------------------------------------------------------
    // Implement RecordKeyProvider interface
    // -----------------------------------------------------------------------

    @Override
    public String getRemoteKey(StorageRecord record) {
        // Both key lookups give null for every record.
        return null;
    }

    @Override
    public String getRemoteParentKey(StorageRecord record) {
        return null;
    }

    // -----------------------------------------------------------------------
    // Implement SapiFactory
    // -----------------------------------------------------------------------
    @Override
    public SapiSyncTask createSyncTask(SapiSyncClient sapiSyncClient) {
        // Every task this factory creates is a DefaultSapiSyncTask for the "folder" and "folders"
        // names; resolveUnknownParents uses it too.
        return new DefaultSapiSyncTask(sapiSyncClient, "folder", "folders");
    }

    @Override
    public SapiItem createItem(String role, String name, char status, String guid, org.json.JSONObject object, String otherData) throws JSONException {
        return new FolderItem(role, name, status, guid, object, otherData);
    }

    @Override
    public Vector<String> getOrigins() {
        // A new empty vector on each call.
        return new Vector<String>();
    }

    // -----------------------------------------------------------------------
    // Extends BaseSyncSource
    // -----------------------------------------------------------------------
    @Override
    public void endSync() throws SyncException {
        // The base class runs first. Parent resolution then sees every row that addItem and
        // updateItem wrote during this sync.
        super.endSync();
        resolveUnknownParents();
    }

    // -----------------------------------------------------------------------
    // Implement BaseSyncSource hooks
    // -----------------------------------------------------------------------
    @Override
    protected void beforeSending() throws SyncException {
    }

    @Override
    protected void afterSending() throws SyncException {
    }

    @Override
    protected void beforeReceiving() throws SyncException {
    }

    @Override
    protected void afterReceiving() throws SyncException {
    }

    // -----------------------------------------------------------------------
    // Item operations
    // -----------------------------------------------------------------------

    /**
     * Inserts the folder item into the folders table.
     *
     * @param item
     * @throws com.gallavio.sync.SyncException
     * @return 0
     */
    @Override
    public int addItem(SyncItem item)
        throws SyncException {
        // Any exception is wrapped, including a ClassCastException when the item is not a
        // FolderItem.
        try {
            table.open();
            StorageRecord record = populateFolderRecord((FolderItem) item, false);
            if (record != null) {
                table.insert(record);
                // After the insert, the record's key becomes the item's local key, so later
                // updates and deletes can find the row by it.
                item.setKey(record.getKey().toString());
            }
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot update folders table", e);
            throw new NonBlockingSyncException(10, "Cannot update metadata table");
        } finally {
            try {
                // A failed close is ignored, so it cannot replace the result or the exception from
                // the try block.
                table.close();
            } catch (IOException ioe) {
            }
        }
        return 0;
    }

    /**
     * Updates the folder item in the folders table.
     *
     * @param item
     * @throws com.gallavio.sync.SyncException
     * @return 0
     */
    @Override
    public int updateItem(SyncItem item)
        throws SyncException {
        try {
            table.open();
            // The item's key is reused as the row key, so the record replaces the existing row
            // with that id.
            StorageRecord record = populateFolderRecord((FolderItem) item, true);
            if (record != null) {
                table.update(record);
            }
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot update folders table", e);
            throw new NonBlockingSyncException(10, "Cannot update metadata table");
        } finally {
            try {
                table.close();
            } catch (IOException ioe) {
            }
        }
        return 0;
    }

    /**
     * Deletes the folder with the given key from the folders table.
     *
     * @param luid
     * @throws com.gallavio.sync.SyncException
     * @return 0
     */
    @Override
    public int deleteItem(String luid)
        throws SyncException {
        try {
            table.open();
            // A luid that is not a number throws a NumberFormatException. The catch turns it into
            // the same non-blocking error as a storage failure.
            table.delete(Long.valueOf(luid));
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot update folders table", e);
            throw new NonBlockingSyncException(10, "Cannot update metadata table");
        } finally {
            try {
                table.close();
            } catch (IOException ioe) {
            }
        }
        return 0;
    }

    /**
     *
     * @param guid
     * @return the luid of the folder with the given guid, or null
     */
    @Override
    public String getLuid(String guid) {
        // Returns the _id of the first row whose guid matches, as a string. No match or an
        // IOException gives null, and the finally block still closes the cursor and the table.
        String luid = null;
        RecordCursor items = null;
        try {
            table.open();
            FilterCriteria criteria = table.newCriteria();
            criteria.addCondition(table.getColumnIndex("guid"), true, 0, guid);
            criteria.setColumns(new String[]{
                        "_id",
                        "guid"
                    });
            items = table.select(criteria);
            if (items != null && items.hasMoreElements()) {
                StorageRecord record = items.nextElement();
                luid = String.valueOf(record.getKey());
            } else {
                return null;
            }
        } catch (IOException ioe) {
            Log.error(TAG_LOG, "Cannot retrieve item luid", ioe);
            return null;
        } finally {
            if (items != null) {
                items.close();
            }
            try {
                table.close();
            } catch (IOException ioe) {
            }
        }
        return luid;
    }

    @Override
    public Vector<String> getItemKeys() {
        // No local item list or content is offered here; both calls give null.
        return null;
    }

    @Override
    public SyncItem getItemContent(SyncItem item) {
        return null;
    }

    /**
     * Cancelling does nothing.
     */
    @Override
    public void cancel() {
    }

    @Override
    public String getPreviewPath(StorageRecord item) {
        // Folders have no preview or thumbnail path, so both give null.
        return null;
    }

    @Override
    public String getThumbnailPath(StorageRecord item) {
        return null;
    }
}
