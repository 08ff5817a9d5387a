/*
 * Runs one folder synchronization through a SapiSyncClient and maps failures to result codes.
 * sync() notes whether the folder anchor's end id was zero before syncing. If the sync then moved
 * it above zero and the folder table holds any rows, parent_folder_id is set to -2 in every record
 * of the active table of each visible registered source, one batch per table. cancel() forwards to
 * the client created by the latest sync() and does nothing before the first sync. The source
 * config is saved after every sync attempt, successful or not.
 */
package com.gallavio.client.engine;

import app.sync.anchor.AnchorState;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.AbstractSource;
import com.gallavio.client.source.FoldersPlugin;
import com.gallavio.client.storage.RecordCursor;
import com.gallavio.client.storage.FilterCriteria;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.sapisync.SapiSyncClient;
import com.gallavio.sync.SyncException;
import com.gallavio.sync.SyncSource;
import com.gallavio.util.LogUtils;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * This class encapsulates the information and logic to perform a folder
 * sync
 */
public class FolderSyncTask {

    private final FoldersPlugin source;
    /**
     * Created anew by each sync() call; stays null until the first one, which cancel() checks for.
     */
    private SapiSyncClient folderSyncRunner;
    private final Controller controller;
    /**
     * -1 until a sync fails; reset to -1 at the start of each sync, so it still reads -1 after a
     * successful one.
     */
    private int resultCode = -1;

    public FolderSyncTask(FoldersPlugin source, Controller controller) {
        this.source = source;
        this.controller = controller;
    }

    /**
     * After the first folder sync, if any folder was received, the parent ids
     * in the metadata tables of all visible media sources are reset.
     */
    private void initParentIdsAfterFirstSync() {
        if (LogUtils.isLoggable(3)) {
            LogUtils.trace("FolderSyncTask", "initParentIdsAfterFirstSync");
        }
        RecordCursor items = null;
        // The folder plugin's own table, whose rows are the received folders.
        Table metadataTable = source.getTable();
        try {
            metadataTable.open();
            FilterCriteria filter = metadataTable.newCriteria();
            // Only the key column is fetched, since the check only needs to know whether any row
            // exists.
            filter.setColumns(new String[] {
                                  "_id"
                              });
            items = metadataTable.select(filter);
            // if no folders were received, do nothing
            if (items.hasMoreElements()) {
                if (LogUtils.isLoggable(2)) {
                    LogUtils.debug("FolderSyncTask",
                                    "Some folders have been received in the "+
                                    "first sync, resetting parent ids for all "+
                                    "media sources");
                }
                Enumeration<AbstractSource> sources = controller.getConnector().getRegisteredSources();
                while (sources.hasMoreElements()) {
                    // This local variable shadows the source field; inside the loop it refers to
                    // the registered media source.
                    AbstractSource source = sources.nextElement();
                    // Hidden sources and sources without an active table are left untouched.
                    if (source.isVisible() && source.getActiveTable() != null) {
                        resetParentIdsInMetadataTable(source.getActiveTable());
                    }
                }
            }
        } catch (Exception e) {
            // Failures are logged and swallowed, so sync() still returns 0 after a successful
            // transfer.
            LogUtils.error("FolderSyncTask", "Failed to init parent ids", e);
        } finally {
            if (items != null) {
                items.close();
            }
            // A failure while closing is ignored so it cannot hide the earlier outcome.
            try {
                metadataTable.close();
            } catch (Exception e) {}
        }
    }

    private void resetParentIdsInMetadataTable(Table table) {
        if (LogUtils.isLoggable(3)) {
            LogUtils.trace("FolderSyncTask",
                           "resetParentIdsInMetadataTable: " + table.getTableName());
        }
        RecordCursor items = null;
        try {
            table.open();
            items = table.selectAll();
            int parentIdIndex = table.getColumnIndex("parent_folder_id");

            Vector<Table.TableOperation> transactionalBatch = new Vector<Table.TableOperation>();
            while (items.hasMoreElements()) {
                StorageRecord item = items.nextElement();
                // The new record carries only the original key and the parent id, so the batch
                // writes the parent column per item instead of copying whole records.
                StorageRecord newItem = table.newRecordWithKey(item.getKey());
                newItem.setLongField(parentIdIndex, -2L);
                transactionalBatch.addElement(
                    table.new TableOperation(1, newItem));
            }
            // An empty table produces no batch call at all.
            if (transactionalBatch.size() > 0) {
                table.executeBatchOperations(transactionalBatch);
            }
        } catch (Exception e) {
            if (LogUtils.isLoggable(0)) {
                LogUtils.error("FolderSyncTask", "Cannot reset parent ids for table "
                               + table.getTableName(), e);
            }
        } finally {
            if (items != null) {
                items.close();
            }
            try {
                table.close();
            } catch (Exception e) {}
        }
    }

    /**
     * Cancel the sync task
     */
    public void cancel() {
        if (LogUtils.isLoggable(3)) {
            LogUtils.trace("FolderSyncTask", "cancel");
        }
        // Before the first sync there is no client to cancel.
        if (folderSyncRunner != null) {
            folderSyncRunner.cancel();
        }
    }

    /**
     * Create the SapiSyncClient used to run the synchronization
     * @return The SapiSyncClient to run the synchronization
     */
    protected SapiSyncClient createSyncTask() {
        // sync() calls this on every run, so each sync uses a fresh client; subclasses can supply
        // their own.
        Configuration configuration = controller.getConfiguration();
        return new SapiSyncClient(configuration.createContactsSyncConfig(),
                                      configuration.getDeviceIdStore(),
                                      configuration);
    }

    public int getResultCode() {
        return resultCode;
    }

    /**
     * Synchronize the folders
     */
    public int sync() {
        if (LogUtils.isLoggable(3)) {
            LogUtils.trace("FolderSyncTask", "sync");
        }
        resultCode = -1;
        try {
            SyncSource src = source.getSource();
            AnchorState anchor = (AnchorState) src.getConfig().getSyncAnchor();
            // Read before syncing because the sync advances the anchor; the check after the sync
            // re-reads the same anchor object.
            boolean firstSync = anchor.getEndId() == 0 ? true : false;
            folderSyncRunner = createSyncTask();
            folderSyncRunner.sync(src, src.getSyncMode(), false);
            // if the client had no previous anchor (first sync), set all parent ids to
            // the predefined value
            if (firstSync && anchor.getEndId() > 0) {
                initParentIdsAfterFirstSync();
            }
            // Success returns 0 and leaves resultCode at -1.
            return 0;
        } catch (Exception e) {
            LogUtils.error("FolderSyncTask",
                           "Exception caught during folders synchronization", e);
            // Default for any failure not mapped below; every failing path returns -1 and callers
            // read the detail from getResultCode().
            resultCode = 1000;
            if (e instanceof SyncException) {
                SyncException se = (SyncException) e;
                // Sync error codes map as 5 to 1004, 6 to 1003, 402 to 1002, 406 to 1001 and 403
                // to 1005. Other codes keep 1000, and an IOException also gives 1001.
                if (se.getCode() == 5) {
                    resultCode = 1004;
                    return -1;
                } else if (se.getCode() == 6) {
                    resultCode = 1003;
                    return -1;
                } else if (se.getCode() == 402) {
                    resultCode = 1002;
                    return -1;
                } else if (se.getCode() == 406) {
                    resultCode = 1001;
                    return -1;
                } else if (se.getCode() == 403) {
                    resultCode = 1005;
                }
                return -1;
            } else if (e instanceof IOException) {
                resultCode = 1001;
                return -1;
            }
            return -1;
        } finally {
            // Runs on success and on every failure path, so anchor changes made by the client are
            // persisted either way.
            source.saveConfig();
        }
    }
}
