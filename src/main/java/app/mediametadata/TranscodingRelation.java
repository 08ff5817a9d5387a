/*
 * Stores one transcoding status string per media guid in the sorted table "transcoding_relation".
 * saveTranscoding looks the guid up with findByGuid and then either inserts a new row or rewrites
 * the status in the record it found; getStatus reads the status back through the same lookup.
 * Every access opens the table and closes it again in a finally block. writeRow returns write
 * failures as exceptions, and callers turn them into a false result and a log entry.
 */
package app.mediametadata;

import com.gallavio.client.storage.RecordCursor;
import com.gallavio.client.storage.FilterCriteria;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.util.Log;
import app.platform.ServiceLocator;

import java.io.IOException;

public class TranscodingRelation {
    /**
     * Column names, aligned by position with transcodingColumnTypes.
     */
    protected static final String[] transcodingColumns = {
            "_id",
            "guid",
            "transcodingstatus"
    };

    protected static final int[] transcodingColumnTypes = {
            1,
            0,
            0
    };

    /**
     * The table is opened as the object is constructed, before any method can run.
     */
    private Table relationTable = ServiceLocator.openSortedTable("transcoding_relation",
            transcodingColumns,
            transcodingColumnTypes,
            0,
            true);

    private boolean insertTranscoding(String guid, String status) {
        boolean res = true;
        // Only guid and status are set; _id is not set here.
        StorageRecord record = relationTable.newRecord();
        record.setField(record.getFieldIndex("guid"), guid);
        record.setField(record.getFieldIndex("transcodingstatus"), status);

        Exception ex = writeRow(record, true);
        if (ex != null) {
            Log.error(TranscodingRelation.class.getSimpleName(),
                    "Failed to create new transcoding tuple", ex);
            res = false;
        }
        return res;
    }

    /**
     * Returns the first failure instead of throwing it. A close error is reported only when the
     * insert or update succeeded, so it never replaces the original cause.
     */
    private Exception writeRow(StorageRecord record, boolean perform_insertion) {
        Exception failure = null;
        try {
            relationTable.open();
            if (perform_insertion) {
                relationTable.insert(record);
            } else {
                relationTable.update(record);
            }
        } catch (IOException e) {
            failure = e;
        } catch (Table.ConstraintViolationException e) {
            failure = e;
        } finally {
            try {
                relationTable.close();
            } catch (IOException e) {
                if (failure == null) {
                    failure = e;
                }
            }
        }
        return failure;
    }

    private boolean updateTranscoding(StorageRecord record, String status) {

        // The record comes from findByGuid, so updating it writes back to the row that matched the
        // guid.
        record.setField(record.getFieldIndex("transcodingstatus"), status);

        Exception ex = writeRow(record, false);
        if (ex != null) {
            Log.error(TranscodingRelation.class.getSimpleName(),
                    "Failed to update transcoding tuple", ex);
            return false;
        }
        return true;
    }

    /**
     * @param remoteGuid - is the media guid
     */
    public boolean saveTranscoding(String remoteGuid, String status) {
        // A null guid is refused with false before any table access.
        if(remoteGuid == null) { return false; }
        StorageRecord record = findByGuid(remoteGuid);
        if (record == null) {
            return insertTranscoding(remoteGuid, status);
        } else {
            return updateTranscoding(record, status);
        }
    }

    public String getStatus(String remoteGuid) {
        // Yields null for a null guid, an unknown guid or a failed lookup, since findByGuid
        // returns null in all three cases.
        StorageRecord record = findByGuid(remoteGuid);
        if (record != null) {
            int statusIndex = relationTable.getColumnIndex("transcodingstatus");
            return record.getString(statusIndex);
        }
        return null;
    }

    public StorageRecord findByGuid(String remoteGuid) {
        if (remoteGuid == null) {
            return null;
        }

        StorageRecord res = null;

        FilterCriteria fc = relationTable.newCriteria();
        fc.addCondition(relationTable.getColumnIndex("guid"),
                true,
                6,
                remoteGuid);

        RecordCursor cursor = null;
        try {

            relationTable.open();
            cursor = relationTable.select(fc);
            // Only the first matching row is returned; any further rows with the same guid are
            // ignored.
            if (cursor.hasMoreElements()) {
                res = cursor.nextElement();
            }

        } catch (IOException e) {
            // The IOException is printed rather than rethrown, so callers see a read failure the
            // same way as no match.
            e.printStackTrace();
        } finally {
            // The cursor is closed before the table that produced it.
            if (cursor != null) {
                cursor.close();
            }

            try {
                relationTable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return res;
    }
}
