/*
 * Fills in the local parent id of rows whose parent is still marked -2. resolveUnknownParents
 * scans the descriptor's table and maps each row's remote id to its local id. In chunks of at most
 * 100, resolveParents asks the server for those items through fetchWithIds and reads each item's
 * parent remote id. It maps that id to a local id through FolderTable.getIdByGuid and writes every
 * result in one batch. Parents still unknown stay at -2 and are picked up again on a later call;
 * errors are logged, not thrown.
 */
package com.gallavio.client.source;

import com.gallavio.client.storage.RecordCursor;
import com.gallavio.client.storage.FilterCriteria;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.storage.Table;
import org.json.JSONArray;
import org.json.JSONObject;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.SapiSyncTask;
import com.gallavio.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Vector;

public class ParentResolver {


    /**
     * idField and parentField name the JSON fields of each server item that hold its own remote id
     * and its parent's remote id; sapiSource performs the fetch.
     */
    public static class ParentResolverConfig {
        public String idField;
        public String parentField;
        public SapiSyncTask sapiSource;

        public ParentResolverConfig(String idField, String parentField, SapiSyncTask sapiSource) {
            this.idField = idField;
            this.parentField = parentField;
            this.sapiSource = sapiSource;
        }
    }

    private final FolderTable holder;

    /**
     * Pairs a local row id with the remote id of that row's parent.
     */
    private class ParentEntry {

        public Long local;
        public String remoteParent;

        ParentEntry (Long local, String remote, String remoteParent) {
            this.local = local;
            this.remoteParent = remoteParent;
        }
    }

    public ParentResolver(FolderTable holder) {
        this.holder = holder;
    }

    /**
     * Sends every key of the map in one request and keeps only response items whose idField
     * matches a key. A missing parentField yields an empty string from optString.
     */
    private Vector<ParentEntry>
        fetchParentIds(HashMap<String, Long> currentItems, ParentResolverConfig config)
            throws SapiException {
        JSONArray itemList = new JSONArray();

        // The map is keyed by remote id with local ids as values, so its keys are the ids sent.
        for (String remote : currentItems.keySet()) {
            itemList.put(remote);
        }

        SapiSyncTask.Result response = config.sapiSource.fetchWithIds(itemList);

        Vector<ParentEntry> parentIds = new Vector<ParentEntry>();

        JSONArray arrayResponse = response.itemsPage.items;

        for (int i = 0; i < arrayResponse.length(); ++i) {
            JSONObject item = arrayResponse.optJSONObject(i);
            // Entries in the response that are not JSON objects are skipped.
            if (item != null) {
                String remoteId = item.optString(config.idField);
                Long localId = currentItems.get(remoteId);
                boolean found = (localId != null);
                if (found) {
                    String parentRemoteId = item.optString(config.parentField);
                    parentIds.add(new ParentEntry(localId, remoteId, parentRemoteId));
                }
            }
        }

        return parentIds;
    }


    private void resolveParents(HashMap<String, Long> local2RemoteId,
                                Table dataTable,
                                int localParentIdIndex,
                                ParentResolverConfig config) throws SapiException {

        if (Log.isLoggable(2)) Log.debug("ParentResolver", "Resolving unknown parent for items: " + local2RemoteId.size());        
        Vector<ParentEntry> parentEntries = fetchParentIds(local2RemoteId, config);

        Vector<Table.TableOperation> operations = new Vector<Table.TableOperation>();

        for(ParentEntry pe : parentEntries) {
            // A parent that has itself not been resolved yet maps to -2 and leaves the child
            // pending.
            long parentId = holder.getIdByGuid(pe.remoteParent);

            // -2 means that the parent is not known locally yet
            if (parentId != -2L) {
                if (Log.isLoggable(2)) Log.debug("ParentResolver", "Found parent id: " + parentId);
                // The record keyed by the local id carries only the parent column, and it is
                // queued so that all updates go in a single batch.
                StorageRecord newRecord = dataTable.newRecordWithKey(pe.local);
                newRecord.setLong(localParentIdIndex, parentId);
                operations.add(dataTable.new TableOperation(1, newRecord));
            } else {
                if (Log.isLoggable(2)) Log.debug("ParentResolver", "Parent is still unknown");
            }
        }

        if (!operations.isEmpty()) {
            try {
                // A batch failure is only logged; those rows keep -2 and are selected again on the
                // next call.
                dataTable.executeBatchOperations(operations);
            } catch (Exception e) {
                Log.error("ParentResolver", "Failed to apply bulk operations", e);
            }
        }
    }

    public void resolveUnknownParents(SourceDescriptor sourceDescriptor, ParentResolverConfig config) {
        if (Log.isLoggable(2)) Log.debug("ParentResolver", "Resolving unknown parents");

        Table dataTable = sourceDescriptor.getTable();
        RecordCursor cursor = null;

        try {
            dataTable.open();
            // The descriptor gives the names of the local id, remote id and local parent id
            // columns.
            int localIdIndex = dataTable.getColumnIndex(sourceDescriptor.getLocalIdColumn());
            int remoteIdIndex = dataTable.getColumnIndex(sourceDescriptor.getRemoteIdColumn());
            int localParentIdIndex = dataTable.getColumnIndex(sourceDescriptor.getLocalParentIdColumn());

            // Select the items whose parent is not known yet (-2)
            FilterCriteria select = new FilterCriteria();
            // Only rows whose local parent column equals -2 are selected.
            select.addCondition(localParentIdIndex, true,
                                0,
                                -2L);

            cursor = dataTable.select(select);

            HashMap<String, Long> local2RemoteId = new HashMap<String, Long>();
            while (cursor.hasMoreElements()) {
                StorageRecord mediaItem = cursor.nextElement();
                // Rows lacking a local or remote id are skipped and keep -2. Rows with the same
                // remote id overwrite each other in the map.
                Long id = mediaItem.getLongOrNull(localIdIndex);
                String remoteFolderId = mediaItem.getString(remoteIdIndex);

                boolean itemsComplete = ((id != null) && (remoteFolderId != null));
                if (itemsComplete) {
                    local2RemoteId.put(remoteFolderId, id);
                }

                // Let's send a partial bulk operation
                if (local2RemoteId.size() >= 100) {
                    // Flushing at 100 caps each server request: 250 usable rows become requests of
                    // 100 and 100 inside the loop, then 50 after it.
                    resolveParents(local2RemoteId, dataTable, localParentIdIndex, config);
                    // Clearing after each flush makes the next chunk start empty, so no id is sent
                    // twice.
                    local2RemoteId.clear();
                }
            }

            // One last operation for any data left
            if (!local2RemoteId.isEmpty()) {
                resolveParents(local2RemoteId, dataTable, localParentIdIndex, config);
            }

        } catch(Exception e) {
            // Any exception, including a SapiException from the fetch, stops the scan; chunks
            // already written stay written.
            Log.error("ParentResolver", "Error while resolving unknown parents", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }

            try {
                dataTable.close();
            } catch (IOException ignore) {}
        }
    }
}
