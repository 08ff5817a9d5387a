/*
 * Scans a source's main or excluded metadata table for rows whose local file is gone or has
 * changed size. Each row passes through checkTable into checkItem, which leaves remote paths alone
 * and then either clears the paths of a row whose upload completed or removes a row that was never
 * uploaded.
 */
package app.mediametadata;

import com.gallavio.client.storage.RecordCursor;
import com.gallavio.client.storage.FilterCriteria;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.util.Log;

import java.io.File;

public class MediaMetadataIntegrityChecker {

    private final MediaMetadata metadata;

    public MediaMetadataIntegrityChecker(MediaMetadata metadata) {
        this.metadata = metadata;
    }

    private void checkItem(StorageRecord record, Table table) {
        int path = record.indexOf("item_path");

        String recordPathValue = record.getStringValue(path);
        if (!recordPathValue.startsWith("file://") && !recordPathValue.startsWith("/")) {
            // it's remote not local, stop
            return;
        }

        if (recordPathValue.startsWith("file://")) {
            // remove file prefix
            recordPathValue = recordPathValue.substring(7);
        }

        Long size = MediaMetadataUtils.getSize(record);
        File f = new File(recordPathValue);
        if (!f.exists() || f.length() != size) {
            // Uploaded rows keep their record and only lose their local paths, while rows never
            // uploaded are removed by key.
            if (MediaMetadataUtils.isUploadCompleted(record)) {
                if (Log.isLoggable(2)) {
                    Log.debug("MediaMetadataIntegrityChecker", "The item is synchronized, need a soft delete");
                }
                softDelete(record, table);
            } else {
                // the item was not synchronized, so it can be fully deleted
                if (Log.isLoggable(2)) {
                    Log.debug("MediaMetadataIntegrityChecker", "The item was not synchronized, need a full delete");
                }
                fullDelete(record, table);
            }
        }
    }

    private void checkTable(Table metadataTable) {
        if (Log.isLoggable(2)) {
            Log.debug("MediaMetadataIntegrityChecker", "Check items integrity for table: " + metadataTable.getTableName());
        }

        RecordCursor cursor = null;
        try {
            metadataTable.open();
            FilterCriteria criteria = metadataTable.newCriteria();
            // Only rows passing a condition on the deleted column are scanned; the table stays
            // open for the whole loop while checkItem edits rows through it.
            criteria.addCondition(metadataTable.getColumnIndex("deleted"), true, 0, 0);
            cursor = metadataTable.select(criteria);
            while (cursor.hasMoreElements()) {
                StorageRecord nextElement = cursor.nextElement();
                checkItem(nextElement, metadataTable);
            }
        } catch (Exception ex) {
            Log.error("MediaMetadataIntegrityChecker", "Failed to check items integrity", ex);
        } finally {
            // Cursor and table are closed in separate tries so a failure in one does not skip the
            // other.
            try {
                cursor.close();
            } catch (Exception ex) {
                // ignore
            }
            try {
                metadataTable.close();
            } catch (Exception ex) {
                // ignore
            }
        }
    }

    private void fullDelete(StorageRecord record, Table table) {
        MediaMetadataUtils.removeItemFromTable(record.getKeyValue(), table);
    }

    private void softDelete(StorageRecord record, Table table) {
        MediaMetadataUtils.clearItemPaths(record, table);
    }

    public void checkExcludedTable() {
        checkTable(metadata.getExcludedTable());
    }

    public void checkMainTable() {
        checkTable(metadata.getMetadataTable());
    }
}
