/*
 * Fetches the transcoding status and playback URL of the given item ids from the server and writes
 * them into a source's active table as one batch. The request goes through the source's sync
 * source, which must be a SapiFactory, and runs only when the feature flags report a connection.
 * Each returned JSON item is mapped onto a record whose key comes from the source's
 * getLastSyncTimes map. Unsupported calls, bad JSON and I/O errors are logged and rethrown as the
 * matching SapiException subtypes.
 */
package com.gallavio.client.source;

import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.storage.Table;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.gallavio.sapi.exceptions.NotSupportedCallException;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.SapiSyncClient;
import com.gallavio.sapisync.SapiSyncTask;
import com.gallavio.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Vector;

import app.platform.FeatureFlags;
import app.platform.ServiceLocator;

import sapi.SapiFactory;

import app.media.plugin.MediaItemRecordMapper;

public class TranscodingStatusFetcher {

    private Vector<String> itemIds = new Vector();
    private SapiSyncClient sapiCall;

    public TranscodingStatusFetcher(Vector<String> ids, SapiSyncClient sapi) {
        // The constructor replaces the default empty vector, so the ids may be null; fetchStatuses
        // returns early for null or empty ids.
        this.itemIds = ids;
        this.sapiCall = sapi;
    }

    private JSONArray buildIdsRequest() throws UnsupportedEncodingException {
        JSONArray request = new JSONArray();
        for (String itemId : itemIds) {
            // Each id must be numeric text, so ["12", "40"] becomes [12, 40]; a non-numeric id
            // throws NumberFormatException, which none of the handlers here catch.
            request.put(Long.parseLong(itemId));
        }
        return request;
    }

    public void fetchStatuses(AbstractSource source, FeatureFlags featureFlags) throws SapiException {
        if (itemIds == null || itemIds.size() <= 0) {
            return;
        }
        try {
            if (featureFlags.isConnected()) {
                if (Log.isLoggable(3)) {
                    Log.trace("TranscodingStatusFetcher", "Starting to get Transcoding Statuses");
                }

                Vector<Table.TableOperation> operations = new Vector<>();
                Table table = source.getActiveTable();

                JSONArray fieldsToFetch = new JSONArray();
                fieldsToFetch.put("transcodingstatus");
                fieldsToFetch.put("playbackurl");

                SapiSyncTask.Result response;
                try {
                    response = ((SapiFactory) source.getSyncSource()).createSyncTask(sapiCall)
                            .fetchChanges(buildIdsRequest(), fieldsToFetch);
                } catch (SapiException ex) {
                    Log.error("TranscodingStatusFetcher", "Error getting status from server", ex);
                    return;
                }

                JSONArray responseItems = response.itemsPage.items;
                // A null item list means nothing is written and the table is never opened.
                if (responseItems != null) {
                    table.open();
                    MediaItemRecordMapper binder = new MediaItemRecordMapper(null, ServiceLocator.getUtils());
                    HashMap<String,Long> slowSyncTimes = source.getLastSyncTimes();

                    for (int i = 0; i < responseItems.length(); i++) {
                        JSONObject itemObj = responseItems.getJSONObject(i);
                        JsonFolderItem jfi = new JsonFolderItem(itemObj.getString("id"), null, 'N', null, itemObj, null);
                        // The record key is the value that the last-sync-times map holds for the
                        // item's guid.
                        StorageRecord record = table.newRecordWithKey(slowSyncTimes.get(jfi.getGuid()));
                        binder.updateItem(record, null, jfi);
                        operations.add(table.new TableOperation(1, record));
                    }

                    if (!operations.isEmpty()) {
                        if (Log.isLoggable(3)) {
                            Log.trace("TranscodingStatusFetcher", "Updating " + operations.size() + " video transcoding status");
                        }
                        try {
                            // A failed batch is logged but not rethrown, so the caller gets no
                            // exception for it.
                            table.executeBatchOperations(operations);
                        } catch (Table.BulkOperationException e) {
                            Log.error("TranscodingStatusFetcher", "ERROR updating bulk video transcoding status", e);
                        }
                    }
                }
            }
        } catch (NotSupportedCallException ex) {
            Log.error("TranscodingStatusFetcher", "Server doesn't support the SAPI call", ex);
            throw new SapiException.CallNotSupported();
        } catch (JSONException ex) {
            Log.error("TranscodingStatusFetcher", "Server SAPI exception unknown", ex);
            throw new SapiException.Unknown();
        } catch (IOException ex) {
            Log.error("TranscodingStatusFetcher", "Server SAPI no connection", ex);
            throw new SapiException.NoConnection();
        }
    }
}
