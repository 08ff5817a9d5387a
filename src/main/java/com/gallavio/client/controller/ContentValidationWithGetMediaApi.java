/*
 * Checks items of a refreshable plugin's active table against the remote media API and writes the
 * remote status back. call selects items by their upload_content_status column and fetches each
 * one by guid through a new SapiSyncClient. It maps the remote status letter to a number, stores
 * it in the active table and hands the change to SyncTaskRunner. It returns true when at least one
 * item ended with status 4. Any exception stops the loop, but the cursor is still closed.
 */
package com.gallavio.client.controller;

import app.mediametadata.MediaMetadataUtils;
import app.media.plugin.MediaTypePluginRegistry;
import app.sync.refresh.RefreshablePlugin;
import com.gallavio.client.engine.SyncTaskRunner;
import com.gallavio.client.storage.RecordCursor;
import com.gallavio.client.storage.FilterCriteria;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.storage.Table;
import org.json.JSONObject;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.SapiItemQuery;
import com.gallavio.sapisync.SapiSyncClient;
import com.gallavio.sync.SyncSource;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtils;

import java.util.concurrent.Callable;

@Deprecated
public class ContentValidationWithGetMediaApi implements Callable<Boolean> {

    private final RefreshablePlugin itemSource;
    private final Controller controller;

    public ContentValidationWithGetMediaApi(RefreshablePlugin itemSource, Controller controller) {
        this.itemSource = itemSource;
        this.controller = controller;
    }

    /**
     * The table is opened before the select. If open or select throws, the error is logged and
     * null is returned, which call treats as no items to check.
     */
    private RecordCursor queryItemsToValidate(Table database) {
        FilterCriteria criteria = database.newCriteria();
        criteria.addCondition(database.getColumnIndex("upload_content_status"), false, 0, 4L);
        try {
            database.open();
            RecordCursor cursor = database.select(criteria);
            return cursor;
        } catch (Exception e) {
            Log.errorLazy("ContentValidationWithGetMediaApi", () -> describeQueryError(), e);
        }
        return null;
    }

    @Override
    public Boolean call() {
        boolean result = false;
        // Items are handled one by one. A throw from validateItem or the status mapping ends the
        // loop, so items after the failing one are not updated in this call, and the result
        // reflects only items already processed.
        RecordCursor itemsToValidate = queryItemsToValidate(itemSource.getActiveTable());

        try {
            while (itemsToValidate != null && itemsToValidate.hasMoreElements()) {
                StorageRecord item = itemsToValidate.nextElement();
                long status = validateItem(item);
                // Status 4 sets the result but does not stop the loop; for example, statuses 2, 4,
                // 6 in turn give true and all three are written.
                updateItemStatus((Long)item.getKey(), itemSource, status);

                if (status == 4L) {
                    result = true;
                }

            }
        } catch (Exception e) {
            Log.errorLazy("ContentValidationWithGetMediaApi", () -> describeQueryFailure(), e);
        } finally {
            if (itemsToValidate != null) {
                itemsToValidate.close();
            }
        }

        return result;
    }


    /**
     * A missing payload or body counts as status 4. A SapiException whose code MediaMetadataUtils
     * maps to a value returns that value; an unmapped code is rethrown and ends the loop in call.
     */
    private long validateItem(StorageRecord item) throws Exception {
        Log.debugLazy("ContentValidationWithGetMediaApi", () -> describeRetrieval(item));
        try {
            String guid = item.getString(item.columnIndex("guid"));
            String mediatypeId = item.getString(item.columnIndex("media_type"));
            String mediatypeLabel = MediaTypePluginRegistry.getTypeLabel(mediatypeId);
            SapiSyncClient sapiClient = createSapiClient();
            SapiItemQuery itemQueryter = new SapiItemQuery(sapiClient, mediatypeId, mediatypeLabel);
            SapiItemQuery.ItemQueryResult queryResult = itemQueryter.fetch(guid);
            SapiSyncClient.Payload result = queryResult.result;
            if (result != null && result.body != null) {
                JSONObject itemData = result.body;
                String status = itemData.optString("status");
                long fileStatus = statusToCode(status);
                return fileStatus;
            } else {
                return 4L;
            }
        } catch (SapiException e) {
            Long mappedValue = MediaMetadataUtils.getMediaIdByCode(e.getCode());
            if (mappedValue != null) {
                return mappedValue;
            } else {
                throw e;
            }
        }
    }

    // Maps the remote status of an item to its upload content status
    private long statusToCode(String status) {

        // optString yields an empty string when the key is absent, so a body without status maps
        // like "U" to 2. "V" gives 4, "C" 6 and "I" 5. Any other value throws
        // IllegalArgumentException, which call catches as a failure of the run.
        if (StringUtils.isEmpty(status)) {
            return 2L;
        }

        if ("U".equals(status)) {
            return 2L;
        }

        if ("V".equals(status)) {
            return 4L;
        }

        if ("C".equals(status)) {
            return 6L;
        }

        if("I".equals(status)) {
            return 5L;
        }

        throw new IllegalArgumentException("Unknown status: " + status);
    }

    /**
     * A failed table write is only logged. The SyncTaskRunner call still runs afterwards with the
     * same key and status, for both the active table and the main table.
     */
    private void updateItemStatus(Long itemKey,  RefreshablePlugin itemSource, long status) {
        Log.debugLazy("ContentValidationWithGetMediaApi", () -> describeUpdate(status));
        final Table tempTable = itemSource.getActiveTable();
        final Table table = itemSource.getTable();
        SyncSource source = itemSource.getSyncSource();

        try {
            tempTable.open();
            StorageRecord item = tempTable.newRecordWithKey(itemKey);
            item.setLong(tempTable.getColumnIndex("upload_content_status"), status);
            tempTable.update(item);
        } catch (Exception e) {
            Log.errorLazy("ContentValidationWithGetMediaApi", () -> describeUpdateFailure(), e);
        }

        new SyncTaskRunner().runSync(itemKey, status, tempTable, table, source);
    }

    /**
     * Called once per validated item, so each remote fetch uses its own client built from the
     * controller's configuration. Being protected, it lets a subclass supply a different client.
     */
    protected SapiSyncClient createSapiClient() {
        return new SapiSyncClient(controller.getConfiguration());
    }

    private static String describeRetrieval(StorageRecord item) {
        return "Retrieving remote status for item: " + item.getKey();
    }

    private static String describeQueryError() {
        return "Cannot query items to validate";
    }

    private static String describeUpdate(long status) {
        return "Updating item status: " + status;
    }

    private static String describeUpdateFailure() {
        return "Cannot update item metadata";
    }

    private static String describeQueryFailure() {
        return "Failed to compute items to validate";
    }
}
