/*
 * Deletes a list of local media items on the server and then removes them from local storage.
 * deleteItems first reads every requested record from the metadata table and keeps only those that
 * have a GUID and are marked deleted. It then groups them by source URI and sends soft-delete
 * requests in batches through SapiHandler, removing each item locally once its group succeeds.
 * DeleteException failures are retried with a growing wait, and any other failure ends the task.
 * execute runs the deletion and publishes a DeleteTaskMessage only when completed was set.
 */
package com.gallavio.client.engine;

import app.mediametadata.MediaMetadataUtils;
import app.media.plugin.MediaTypePluginRegistry;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.storage.RecordCursor;
import com.gallavio.client.storage.FilterCriteria;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.storage.Table;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.gallavio.sapi.exceptions.NotAuthorizedCallException;
import com.gallavio.sapi.exceptions.NotSupportedCallException;
import com.gallavio.sapi.exceptions.PaymentRequiredException;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.util.ListUtils;
import com.gallavio.util.LogUtils;
import com.gallavio.util.StringUtils;
import eventbus.DefaultEventBus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * This class performs the actual deletion of items
 */
public class ItemsDeleteTask {

    /**
     * Local ids of the items to delete, as given to the constructor; notifyItemsDeleted reports
     * this full list, including ids that were skipped.
     */
    protected Vector<Long> itemIds;

    private SapiHandler sapiHandler;

    /**
     * Set to false at the start of deleteItems and to true only when the retry loop ends normally,
     * so execute notifies only after a full run.
     */
    protected boolean completed;

    protected Table metadataTable;

    protected Table contentTable;

    protected Configuration configuration;

    /**
     * The chunk size passed to ListUtils.chunked, which caps how many GUIDs go into one server
     * request.
     */
    private int batchSize = 100;

    /**
     * Holds the fields of one metadata record that the deletion phase needs, so the table can be
     * closed before any server calls are made.
     */
    private class PendingDeleteItem {
        private String sourceUri;
        private String guid;
        private Long   localId;
        private Long   uploadStatus;

        public PendingDeleteItem(String sourceUri, String guid, Long localId, Long uploadStatus) {
            this.sourceUri = sourceUri;
            this.guid = guid;
            this.localId = localId;
            this.uploadStatus = uploadStatus;
        }

        public String getGuid() {
            return guid;
        }

        public Long getLocalId() {
            return localId;
        }

        public String getSourceUri() {
            return sourceUri;
        }

        public Long getUploadStatus() {
            return uploadStatus;
        }
    }


    public ItemsDeleteTask(Vector<Long> itemIds, Table metadataTable,
            Table contentTable, Controller controller) {
        this.itemIds = itemIds;
        this.metadataTable = metadataTable;
        this.contentTable = contentTable;
        this.configuration = controller.getConfiguration();

        SapiHandler sapiHandler = new SapiHandler(configuration,
                configuration.createCredentialsHandler());
        setSapiHandler(sapiHandler);
    }

    /**
     * Protected so that a subclass can replace the handler built in the constructor.
     */
    protected void setSapiHandler(SapiHandler sapiHandler) {
        this.sapiHandler = sapiHandler;
    }

    /**
     * Builds the request body {"data": {label: [guids...]}}; for guids a and b under label L the
     * result is {"data":{"L":["a","b"]}}.
     */
    private JSONObject buildDeleteRequest(List<String> guids, String label) throws JSONException {
        JSONObject rootObject = new JSONObject();

        JSONObject dataObject = new JSONObject();

        JSONArray guidArray = new JSONArray();
        for (String guid : guids) {
            guidArray.put(guid);
        }
        dataObject.put(label, guidArray);
        rootObject.put("data", dataObject);
        return rootObject;
    }

    private void deleteBatch(List<String> guids, String source, SapiHandler sapiHandler) throws DeleteException, IOException {
        // An empty group sends no request.
        if(guids.size() == 0) {
            return;
        }

        if(LogUtils.isLoggable(1)) {
            LogUtils.info("ItemsDeleteTask", "Deleting items " + guids.toString());
        }


        // Set a noop listener so that the progress notification is not used
        sapiHandler.setProgressListener(new NoOpSapiListener());

        try {
            String entityUri = "media/"+source;
            JSONObject response = null;
            Vector params = new Vector();
            params.addElement("softdelete=true");
            // The JSON key for the GUID array is the type label that the plugin registry returns
            // for this source URI.
            String type = MediaTypePluginRegistry.getTypeLabel(source);
            JSONObject data = buildDeleteRequest(guids, type);
            response = sapiHandler.query(entityUri, "delete", params, null,data, "POST");

            // A null response or one carrying an error counts as failure, except for the three
            // listed error codes, which end this batch without an exception so the caller treats
            // it as deleted.
            if (response == null || response.has("error")) {
                String errorCode = response != null ? response.getJSONObject("error").optString("code") : null;
                if (errorCode != null && ("MED-1016".equals(errorCode) || "MED-1017".equals(errorCode) || "PIC-1000".equals(errorCode))) {
                    return;
                }
                throw new DeleteException("SAPI error while deleting item");
            }

            // Remove the no-op listener
            sapiHandler.setProgressListener(null);

        } catch (NotSupportedCallException e) {
            LogUtils.error("ItemsDeleteTask", "Server doesn't support the SAPI call", e);
            throw new DeleteException("Unsupported SAPI call");
        } catch (NotAuthorizedCallException nace) {
            LogUtils.error("ItemsDeleteTask", "Server authentication failure, try to login again", nace);
            // Authorization failures are rethrown unchanged rather than wrapped, so deleteItems
            // handles them in its generic branch and gives up without retrying.
            throw nace;
        } catch (JSONException e) {
            LogUtils.error("ItemsDeleteTask", "JSON error", e);
            throw new DeleteException("JSON error");
        }
    }

    private void deleteInBatches(List<String> guidsToDelete, String source, SapiHandler sapiHandler, int batchSize) throws DeleteException, IOException {
        // Chunks are sent in order, and the first failure stops the remaining chunks of this
        // source.
        for (List<String> batch : ListUtils.chunked(guidsToDelete, batchSize)) {
            deleteBatch(batch, source, sapiHandler);
        }
    }

    public void deleteItems() {

        completed = false;

        // The vector of items assigned to this task
        Vector<PendingDeleteItem> toBeDeleted = new Vector<PendingDeleteItem>();

        // First of all check the credentials
        if(configuration.isCredCheckPending()) {
            if (LogUtils.isLoggable(1)) {
                LogUtils.info("ItemsDeleteTask", "User is not logged in, giving up");
            }
            return;
        }

        RecordCursor cursor = null;

        // Collect all items to be deleted and determine their source
        try {
            metadataTable.open();
            for (Long localId : itemIds) {
                // Get all the data about the specified item
                FilterCriteria fc = metadataTable.criteriaForKey(localId);
                // A new cursor is opened for each id, so the previous one is closed first; the
                // finally block closes the last one.
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
                cursor = metadataTable.select(fc);

                StorageRecord sr = null;
                if (cursor.hasMoreElements()) {
                     sr = cursor.nextElement();
                } else {
                    // Ids with no matching record are skipped and do not block the other items.
                    LogUtils.warn("ItemsDeleteTask", "Cannot find item to delete " + localId);
                    continue;
                }

                String guid = sr.getString(sr.getFieldIndex("guid"));
                String sourceUri = MediaTypePluginRegistry.findPluginFor(sr).getMediaType();


                // An item without a GUID was never known to the server, so it is removed locally
                // and left out of the server request.
                if (StringUtils.isNullOrEmpty(guid)) {
                    LogUtils.warn("ItemsDeleteTask", "No GUID defined, deletion is impossible");
                    // The item has no server counterpart: just remove it locally
                    MediaMetadataUtils.removeItemById(localId, metadataTable, contentTable);
                    continue;
                }

                // Every item with a GUID must already be flagged deleted in the table; one that is
                // not aborts the whole task before any server call.
                if (sr.getLong(metadataTable.getColumnIndex("deleted")) != 1) {
                    String message = "Item " + localId + " is not marked as deleted on the DB";
                    throw new DeleteException(message);
                }

                Long uploadContentStatus = sr.getLong(metadataTable.getColumnIndex("upload_content_status"));

                PendingDeleteItem deletableItem = new PendingDeleteItem(sourceUri, guid, localId, uploadContentStatus);
                toBeDeleted.add(deletableItem);
            }
        } catch (DeleteException e) {
            LogUtils.error("ItemsDeleteTask", "Invalid delete task", e);
            return;
        } catch (Exception e) {
            LogUtils.error("ItemsDeleteTask", "Cannot query metadata table", e);
            return;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            try {
                metadataTable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }


        int numAttempts = 0;
        // The wait in seconds before the next attempt, doubled after each failure: attempt 0
        // fails, sleep 1 s; attempt 1 fails, sleep 2 s; attempt 2 fails and numAttempts is 2, so
        // the task gives up after three attempts.
        int retryWaitTime = 1;
        boolean isDone = false;
        do {
            Vector<PendingDeleteItem> skipItems = new Vector<PendingDeleteItem>();

            for (PendingDeleteItem item : toBeDeleted) {
                // Items whose upload content status is 0 are dropped from the list, so they are
                // neither deleted on the server nor removed locally.
                if (item.getUploadStatus() == 0) {
                    skipItems.add(item);
                }
            }

            if (skipItems.size() > 0) {
                toBeDeleted.removeAll(skipItems);
            }

            // With nothing left, the try block below finds no source URIs and the loop ends after
            // this pass.
            if (toBeDeleted.size() == 0) {
                isDone = true;
            }

            try {
                Vector<String> sourceUris = collectSourceUris(toBeDeleted);
                // Each source URI gets its own requests, because the endpoint and the JSON label
                // both depend on it.
                for (String sourceUri : sourceUris) {
                    List<String> guidsToDelete = new ArrayList<String>();
                    for (int i = 0; i < toBeDeleted.size(); i++) {
                        if (toBeDeleted.get(i).getSourceUri().equals(sourceUri)) {
                            guidsToDelete.add(toBeDeleted.get(i).getGuid());
                        }
                    }

                    deleteInBatches(guidsToDelete, sourceUri, sapiHandler, batchSize);

                    PendingDeleteItem itemDeleted;
                    skipItems.clear();
                    for (PendingDeleteItem item : toBeDeleted) {
                        // Local removal happens only after every batch of this source succeeded;
                        // items removed here leave toBeDeleted, so a retry resends only the groups
                        // that are still pending.
                        if (guidsToDelete.contains(item.getGuid())) {
                            itemDeleted = item;
                            skipItems.add(itemDeleted);
                            //Remove item from database
                            MediaMetadataUtils.removeItemById(item.getLocalId(), metadataTable, contentTable);
                        }
                    }

                    if (skipItems.size() > 0) {
                        toBeDeleted.removeAll(skipItems);
                    }
                }
                // Reached only when every source group succeeded, which ends the loop.
                isDone = true;
            } catch (DeleteException de) {
                LogUtils.error("ItemsDeleteTask", "Cannot delete item", de);
                if (numAttempts >= 2) {
                    LogUtils.error("ItemsDeleteTask", "Cannot delete item, giving up", de);
                    return;
                }
                try {
                    Thread.sleep(retryWaitTime * 1000);
                } catch (Exception ee) {
                    // Just ignore it
                }
                retryWaitTime *= 2;
            } catch (Exception e) {
                LogUtils.error("ItemsDeleteTask", "Cannot delete item, giving up", e);
                if (e instanceof PaymentRequiredException) {
                    // Payment required: ignore it
                } else if (e instanceof IOException) {
                    // Network error: ignore it
                } else if (e instanceof SapiException
                        && ("NO_CONNECTION".equals(((SapiException)e).getCode())
                        ||  "HTTP-400".equals(((SapiException)e).getCode()))) {
                    // No connection or bad request: ignore it
                }
                return;
            }

            numAttempts++;
        } while (!isDone);

        completed = true;
    }

    protected void notifyItemsDeleted() {
        // The message is sent on the default event bus with event type 1 and the original id list.
        DeleteTaskMessage message = new DeleteTaskMessage(1);
        message.setIds(itemIds);
        DefaultEventBus.getInstance().sendMessage(message);
    }

    /**
     * Returns the distinct source uris of the given items
     */
    private Vector<String> collectSourceUris(Vector<PendingDeleteItem> items) {
        Vector<String> sourceUris = new Vector<String>();
        for(PendingDeleteItem item : items ) {
            // The first occurrence sets the order, and duplicates are skipped.
            if(!sourceUris.contains(item.getSourceUri())) {
                sourceUris.add(item.getSourceUri());
            }
        }
        return sourceUris;
    }

    /**
     * Marks failures that deleteItems treats as retryable in the server phase, or as an invalid
     * task in the collection phase.
     */
    private class DeleteException extends Exception {
        public DeleteException(String msg){
            super(msg);
        }
    }

    /**
     * Return true if this task has been completed
     */
    public boolean isCompleted() {
        return completed;
    }

    /**
     * Run the delete
     */
    public void execute() {
        try {
            deleteItems();
        } finally {
            //if the delete task is completed, notify it
            if (isCompleted()) {
                // Runs in finally, so the notification depends only on completed, even if
                // deleteItems throws.
                notifyItemsDeleted();
            }
        }
    }

    /**
     * Ignores the total-size, progress and completion callbacks during delete calls.
     */
    private class NoOpSapiListener implements SapiHandler.ProgressListener {

        @Override
        public void onTotalSize(long total) {}

        @Override
        public void onProgress(long sent) {}

        @Override
        public void onComplete() {}
    }
}
