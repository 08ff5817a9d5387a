/*
 * When the server supports the uploaded field, finds records in the active table of source 2048 by
 * a condition on the "uploaded" column. It then writes batch updates that set that column to null.
 * Matching rows are streamed, grouped into chunks of 200, and each chunk becomes one batch. The
 * result is false if the server feature is off, if setup throws, or if the stream reports an
 * error. Otherwise it is true.
 */
package com.gallavio.client.upgrade.easy;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FeatureEnabledChecker;
import com.gallavio.client.controller.ServerCaps;
import com.gallavio.client.storage.FilterCriteria;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.util.LogUtils;
import com.gallavio.util.RxUtils;
import com.gallavio.util.rx.RxTables;

import app.sync.refresh.RefreshablePlugin;

import app.maintenance.FeatureUpgrader;

import java.io.IOException;
import java.util.List;
import java.util.Vector;

public class UploadedFieldValidator implements FeatureUpgrader {

    private Table getTable() {
         return this.getStorage().getActiveTable();
    }

    private RefreshablePlugin getStorage() {
        // Looks up the source by the fixed id 2048 on each call; the table is re-fetched each time
        // through getTable.
        return Controller.getInstance().getConnector().getSourceById(2048);
    }

    /**
     * Turns one chunk into a batch, with one operation per non-null record, and executes it. Null
     * entries are skipped, so an all-null chunk runs an empty batch.
     */
    private void clearUploadedFlags(List<StorageRecord> items) throws IOException, Table.BulkOperationException {
        Table table = getTable();
        LogUtils.debug(LOG_TAG, () -> validatingMessage());

        Vector<Table.TableOperation> batchOperations = new Vector<Table.TableOperation>();

        for (StorageRecord item : items) {
            if (item != null) {
                // The update record carries only the original key plus the cleared field, so the
                // batch is applied to existing rows by key.
                StorageRecord update = table.newRecordWithKey(item.getKey());
                update.set(update.getIndex("uploaded"), null);
                Table.TableOperation operation = table.new TableOperation(1, update);
                batchOperations.add(operation);
            }
        }

        // The table is fetched and opened again here, because this runs inside the stream callback
        // and not in the caller's try block.
        table.open();
        table.executeBatchOperations(batchOperations);
    }

    private static final String LOG_TAG = "UploadedFieldValidator";


    /**
     * clears "uploaded" field in local DB.
     */
    @Override
    public boolean upgrade() {
        // Without this server capability nothing is changed and the upgrade reports false.
        if (!FeatureEnabledChecker.isFeatureEnabled(ServerCaps.Feature.UPLOADED_FIELD_ON_SERVER)) {
            LogUtils.debug(LOG_TAG, () -> unsupportedMessage());
            return false;
        }

        try {
            Table table = this.getTable();
            table.open();
            FilterCriteria criteria = new FilterCriteria();
            // Only the key column is requested; each update record assigns just "uploaded".
            criteria.setColumns(new String[]{"id"});
            criteria.addCondition(table.getColumnIndex("uploaded"), false, 0, 0);
            UploadedFieldValidator self = this;
            // items are processed in batches of 200
            final boolean[] failed = {false};
            // buffer(200) splits the matches into chunks. For example, 450 matching rows give
            // chunks of 200, 200 and 50, and each chunk becomes one clearUploadedFlags call.
            RxTables.toObservable(table.select(criteria)).buffer(200).subscribe(items1 -> self.clearUploadedFlags(items1), e -> {
                failed[0] = true;
                RxUtils.LOG_ERROR.accept(e);
            });
            // Errors thrown while clearing a chunk go to RxUtils.LOG_ERROR, not to the catch
            // below, and turn this result to false.
            return !failed[0];
        } catch (Exception e) {
            LogUtils.error(LOG_TAG, () -> failureMessage(), e);
            return false;
        }
    }

    private static String unsupportedMessage() {
        return "uploaded field not supported on this version";
    }

    private static String failureMessage() {
        return "Error while performing 'uploaded' field refresh";
    }

    private static String validatingMessage() {
        return "Validating uploaded field";
    }
}
