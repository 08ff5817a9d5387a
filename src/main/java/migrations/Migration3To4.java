/*
 * Room migration from schema 3 to 4 that rebuilds the PendingUpload and PendingDownload tables
 * with the composite primary key (item_id, refreshable_id). For each table it reads every row into
 * memory, drops the table, creates it with the new definition and inserts the saved rows again,
 * one INSERT per row. The upload table is finished before the download table is read. The two row
 * classes are plain holders that carry values from the read to the insert.
 */
package migrations;

import android.database.Cursor;

import com.gallavio.util.Log;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class Migration3To4 extends Migration {

    public Migration3To4() {
        super(3, 4);
    }

    @Override
    public void migrate(SupportSQLiteDatabase db) {
        Log.logInfo("Migration_3_4", "Migration from 3 to 4 started.");

        // The read must come before the drop, or the rows would be gone when the insert runs.
        List<PendingUploadRow> pendingUploadRows = queryPendingUploads(db);
        recreatePendingUploadTable(db);
        insertPendingUploads(db, pendingUploadRows);

        List<PendingDownloadRow> pendingDownloadRows = queryPendingDownloads(db);
        recreatePendingDownloadTable(db);
        insertPendingDownloads(db, pendingDownloadRows);

        Log.logInfo("Migration_3_4", "Migration from 3 to 4 completed.");
    }

    private List<PendingUploadRow> queryPendingUploads(SupportSQLiteDatabase db) {
        List<PendingUploadRow> pendingUploadRows = new ArrayList<>();

        // Columns are read by position from SELECT *, so the version 3 table must list them in
        // exactly this order; try-with-resources closes the cursor even if a read throws.
        try (Cursor cursor = db.query("SELECT * FROM `PendingUpload`")) {
            while (cursor.moveToNext()) {
                pendingUploadRows.add(new PendingUploadRow(
                        cursor.getLong(0), // item_id
                        cursor.getLong(1), // refreshable_id
                        cursor.getLong(2), // date
                        cursor.getString(3), // media_type
                        cursor.getLong(4), // is_manual
                        cursor.getLong(5), // is_forced
                        cursor.getLong(6), // is_large_item
                        cursor.getLong(7), // is_low_priority
                        cursor.getLong(8), // is_failed
                        cursor.getLong(9), // is_server_full
                        cursor.getLong(10)  // is_pause_forced
                ));
            }
        }
        return pendingUploadRows;
    }

    private void recreatePendingUploadTable(SupportSQLiteDatabase db) {
        // Without IF EXISTS, a missing PendingUpload table makes the drop, and so the whole
        // migration, throw.
        String PENDING_UPLOAD_DROP_TABLE_QUERY = "DROP TABLE `PendingUpload`";
        db.execSQL(PENDING_UPLOAD_DROP_TABLE_QUERY);
        // With the composite key, two saved rows sharing an item_id and refreshable_id make the
        // second INSERT fail and abort the migration.
        String PENDING_UPLOAD_CREATE_TABLE_QUERY = "CREATE TABLE IF NOT EXISTS `PendingUpload` (`item_id` INTEGER NOT NULL, `refreshable_id` INTEGER NOT NULL, `date` INTEGER NOT NULL, `media_type` TEXT, `is_manual` INTEGER NOT NULL, `is_forced` INTEGER NOT NULL, `is_large_item` INTEGER NOT NULL, `is_low_priority` INTEGER NOT NULL, `is_failed` INTEGER NOT NULL, `is_server_full` INTEGER NOT NULL, `is_pause_forced` INTEGER NOT NULL, PRIMARY KEY(`item_id`, `refreshable_id`))";
        db.execSQL(PENDING_UPLOAD_CREATE_TABLE_QUERY);
    }

    private void insertPendingUploads(SupportSQLiteDatabase db, List<PendingUploadRow> pendingUploadRows) {
        for (PendingUploadRow row : pendingUploadRows) {
            // Values are bound as arguments, so a null media type is stored as NULL and text needs
            // no escaping.
            db.execSQL("INSERT INTO `PendingUpload` (item_id, refreshable_id, date, media_type, is_manual, is_forced, is_large_item, is_low_priority, is_failed, is_server_full, is_pause_forced) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    new Object[]{row.itemId, row.refreshableId, row.date, row.mediaType, row.isManual, row.isForced, row.isLargeItem, row.isLowPriority, row.isFailed, row.isServerFull, row.isPauseForced});
        }
    }

    private List<PendingDownloadRow> queryPendingDownloads(SupportSQLiteDatabase db) {
        List<PendingDownloadRow> pendingDownloadRows = new ArrayList<>();

        // Twelve columns by position, with forced_directory at index 4 shifting every later flag
        // by one compared with uploads.
        try (Cursor cursor = db.query("SELECT * FROM `PendingDownload`")) {
            while (cursor.moveToNext()) {
                pendingDownloadRows.add(new PendingDownloadRow(
                        cursor.getLong(0), // item_id
                        cursor.getLong(1), // refreshable_id
                        cursor.getLong(2), // date
                        cursor.getString(3), // media_type
                        cursor.getString(4), //forced_directory
                        cursor.getLong(5), // is_manual
                        cursor.getLong(6), // is_forced
                        cursor.getLong(7), // is_large_item
                        cursor.getLong(8), // is_low_priority
                        cursor.getLong(9), // is_failed
                        cursor.getLong(10), //is_device_full
                        cursor.getLong(11) // is_pause_forced
                ));
            }
        }
        return pendingDownloadRows;
    }

    private void recreatePendingDownloadTable(SupportSQLiteDatabase db) {
        // Without IF EXISTS, a missing PendingDownload table makes this drop throw.
        String PENDING_DOWNLOAD_DROP_TABLE_QUERY = "DROP TABLE `PendingDownload`";
        db.execSQL(PENDING_DOWNLOAD_DROP_TABLE_QUERY);
        // Same key as PendingUpload, but with forced_directory and is_device_full in place of
        // is_server_full.
        String PENDING_DOWNLOAD_CREATE_TABLE_QUERY = "CREATE TABLE IF NOT EXISTS `PendingDownload` (`item_id` INTEGER NOT NULL, `refreshable_id` INTEGER NOT NULL, `date` INTEGER NOT NULL, `media_type` TEXT, `forced_directory` TEXT, `is_manual` INTEGER NOT NULL, `is_forced` INTEGER NOT NULL, `is_large_item` INTEGER NOT NULL, `is_low_priority` INTEGER NOT NULL, `is_failed` INTEGER NOT NULL, `is_device_full` INTEGER NOT NULL, `is_pause_forced` INTEGER NOT NULL, PRIMARY KEY(`item_id`, `refreshable_id`))";
        db.execSQL(PENDING_DOWNLOAD_CREATE_TABLE_QUERY);
    }

    private void insertPendingDownloads(SupportSQLiteDatabase db, List<PendingDownloadRow> pendingDownloadRows) {
        for (PendingDownloadRow row : pendingDownloadRows) {
            db.execSQL("INSERT INTO `PendingDownload` (item_id, refreshable_id, date, media_type, forced_directory, is_manual, is_forced, is_large_item, is_low_priority, is_failed, is_device_full, is_pause_forced) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    new Object[]{row.itemId, row.refreshableId, row.date, row.mediaType, row.forcedDirectory, row.isManual, row.isForced, row.isLargeItem, row.isLowPriority, row.isFailed, row.isDeviceFull, row.isPauseForced});
        }
    }

    /**
     * Field order mirrors the upload column order used by both the read and the insert; mediaType
     * may be null.
     */
    class PendingUploadRow {
        Long itemId;
        Long refreshableId;
        Long date;
        String mediaType;
        Long isManual;
        Long isForced;
        Long isLargeItem;
        Long isLowPriority;
        Long isFailed;
        Long isServerFull;
        Long isPauseForced;

        public PendingUploadRow(Long itemId, Long refreshableId, Long date, String mediaType, Long isManual, Long isForced, Long isLargeItem, Long isLowPriority, Long isFailed, Long isServerFull, Long isPauseForced) {
            this.itemId = itemId;
            this.refreshableId = refreshableId;
            this.date = date;
            this.mediaType = mediaType;
            this.isManual = isManual;
            this.isForced = isForced;
            this.isLargeItem = isLargeItem;
            this.isLowPriority = isLowPriority;
            this.isFailed = isFailed;
            this.isServerFull = isServerFull;
            this.isPauseForced = isPauseForced;
        }
    }

    /**
     * Like PendingUploadRow, plus forcedDirectory, which may be null, and isDeviceFull.
     */
    class PendingDownloadRow {
        Long itemId;
        Long refreshableId;
        Long date;
        String mediaType;
        String forcedDirectory;

        Long isManual;
        Long isForced;
        Long isLargeItem;
        Long isLowPriority;
        Long isFailed;
        Long isDeviceFull;
        Long isPauseForced;

        public PendingDownloadRow(Long itemId, Long refreshableId, Long date, String mediaType, String forcedDirectory, Long isManual, Long isForced, Long isLargeItem, Long isLowPriority, Long isFailed, Long isDeviceFull, Long isPauseForced) {
            this.itemId = itemId;
            this.refreshableId = refreshableId;
            this.date = date;
            this.mediaType = mediaType;
            this.forcedDirectory = forcedDirectory;
            this.isManual = isManual;
            this.isForced = isForced;
            this.isLargeItem = isLargeItem;
            this.isLowPriority = isLowPriority;
            this.isFailed = isFailed;
            this.isDeviceFull = isDeviceFull;
            this.isPauseForced = isPauseForced;
        }
    }
}
