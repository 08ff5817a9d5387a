/*
 * Upgrades the two metadata tables of one media source, the main table and the excluded table,
 * from schema version 0 or 1 to version 2. The constructor opens both tables at once, with a
 * column layout built by joining base, subclass-supplied, remote and folder arrays, so subclasses
 * extend the layout only through the three protected hooks at the end. upgradeFromVersion then
 * runs the version steps in order, and each step changes the main table first and then the
 * excluded table. The version 0 step also rewrites row data once its new columns exist. Failures
 * inside a step are logged rather than thrown.
 */
package app.mediametadata;

import app.platform.ServiceLocator;
import mediametadata.ItemLookup;
import com.gallavio.client.storage.RecordCursor;
import com.gallavio.client.storage.Table;
import com.gallavio.client.storage.ExtendableTable;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * Handles migrations of metadata databases among different schema versions.
 * This class upgrades the normal metadata table, as well as the excluded table, according to the
 * following rules:
 * - From version 0 to version 1: add the remote columns and move remote URLs out of the path columns
 * - From version 1 to version 2: add the parent folder column
 */
public class MediaMetadataUpgrader {

    /**
     * Set by openTables during construction; every migration step brackets its work with open()
     * and close() on these same objects.
     */
    private ExtendableTable mediaTable, excludedTable;

    /**
     * The tables are opened here, inside the constructor, so a subclass's hook overrides run
     * before that subclass's own constructor body and must not rely on its instance fields.
     */
    public MediaMetadataUpgrader(String sourceName) {
        openTables(sourceName);
    }

    /**
     * Any failure is logged and swallowed, so one column that cannot be added does not stop the
     * remaining ones or the enclosing commit.
     */
    private void addColumn(ExtendableTable table, String name, String type) {
        try {
            table.addColumn(name, type);
        } catch (java.lang.Exception e) {
            Log.error("MediaMetadataVersion2", "Failed to add column: " + name, e);
        }
    }

    /**
     * Works like addColumn but also passes a default value, which the version 2 step sets to -1.
     */
    private void addColumnWithDefault(ExtendableTable table, String name, String type, String defaultValue) {
        try {
            table.addColumnWithDefault(name, type, defaultValue);
        } catch (java.lang.Exception e) {
            Log.error("MediaMetadataVersion2", "Failed to add column: " + name, e);
        }
    }

    /**
     * Base column names. Index i here lines up with index i in columnTypes and baseFlags, so all
     * three arrays must keep 22 entries in the same order.
     */
    private static final String[] columnNames = new String[] {
        "id",
        "name",
        "thumbnail_path",
        "preview_path",
        "item_path",
        "order_date",
        "last_modified",
        "synchronized",
        "deleted",
        "dirty",
        "dirty_content",
        "size",
        "guid",
        "mime",
        "item_remote_url",
        "upload_content_status",
        "ignore_preview",
        "remote_crc",
        "upload_permanent_errors",
        "blacklisted",
        "sync_status",
        "exported"
    };
    /**
     * Columns added by the version 0 to 1 step, in the same order in which migrateMetadataV0ToV1
     * adds them, and aligned by position with remoteColumnTypes and extraFlags.
     */
    private static final String[] remoteColumnNames = new String[] {
        "item_etag",
        "item_remote_dirty",
        "thumbnail_remote_url",
        "thumbnail_etag",
        "thumbnail_remote_dirty",
        "preview_remote_url",
        "preview_etag",
        "preview_remote_dirty"
    };
    /**
     * Column added by the version 1 to 2 step, aligned with folderColumnTypes and folderFlags.
     */
    private static final String[] folderColumnNames = new String[] {
        "parent_folder_id"
    };

    /**
     * Type codes passed to openTable, one per base column, in the order of columnNames.
     */
    private static final int[] columnTypes = new int[] {
        1,
        0,
        0,
        0,
        0,
        1,
        1, // last modified
        1, // synchronized
        1,
        1, // dirty
        1, // dirty content
        1, // size
        0, // file guid
        0, // mime type
        0, // item_remote_url
        1, // upload_content_status
        1, // ignore preview
        0, // remote crc
        1, // upload permanent errors
        1, // blacklisted
        1, // sync status
        0 // exported
    };
    /**
     * The columns that migrateMetadataV0ToV1 adds as text have 0 here, and those it adds as
     * integer have 1.
     */
    private static final int[] remoteColumnTypes = new int[] {
        0, // item_etag
        1, // item_remote_dirty
        0, // thumbnail_remote_url
        0, // thumbnail_etag
        1, // thumbnail_remote_dirty
        0, // preview_remote_url
        0, // preview_etag
        1, // preview_remote_dirty
    };

    private static final int[] folderColumnTypes = new int[] {
        1, // parent_folder_id
    };

    /**
     * Per-column flags aligned with columnNames; only index 5, order_date, is set. The field is
     * protected, so subclasses can read it.
     */
    protected static final int[] baseFlags = new int[] {0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * extraFlags has one entry per remote column (eight) and folderFlags one entry for
     * parent_folder_id, so the joined flags keep the same length as the joined names.
     */
    private static final int[] extraFlags = new int[] { 0, 0, 0, 0, 0, 0, 0, 0 };
    private static final int[] folderFlags = new int[] { 0 };
    /**
     * Maps error codes to numeric codes
     */
    private static final HashMap<String, Long>mediaCodes = new HashMap<String, Long>();
    static {
        mediaCodes.put("MED-1016", 5L);
        mediaCodes.put("MED-1017", 4L);
        mediaCodes.put("MED-1021", 7L);
    }

    public ExtendableTable getExcludedTable() {
        return excludedTable;
    }

    public ExtendableTable getMetadataTable() {
        return mediaTable;
    }

    /**
     * Accepts null as well as "0" and "1", so a missing value counts as a flag value; any other
     * string, such as "true", returns false.
     */
    public static boolean isFlagValue(String value) {
        return value == null || "0".equals(value) || "1".equals(value);
    }

    /**
     * Null arguments are skipped, so a hook that returns null contributes nothing. For the base
     * class 22 + 0 + 8 + 1 gives 31 entries; with the track hooks 22 + 7 + 8 + 1 gives 38.
     */
    private int[] concatIntArrays(int[]... arrays) {
        int totalLength = 0;
        for (int[] array : arrays) {
            if (array != null) {
                totalLength += array.length;
            }
        }
        int[] result = new int[totalLength];
        int pos = 0;
        for (int[] array : arrays) {
            if (array != null) {
                for (int value : array) {
                    result[pos] = value;
                    pos++;
                }
            }
        }
        return result;
    }

    /**
     * The same null-skipping join for names, kept in argument order so the names stay aligned with
     * the types and flags built the same way.
     */
    private String[] concatStringArrays(String[]... arrays) {
        int totalLength = 0;
        for (String[] array : arrays) {
            if (array != null) {
                totalLength += array.length;
            }
        }
        List<String> result = new ArrayList<String>(totalLength);
        for (String[] array : arrays) {
            if (array != null) {
                result.addAll(Arrays.asList(array));
            }
        }
        return result.toArray(new String[totalLength]);
    }

    /**
     * Used to migrate the old metadata format to the new one. Remote URLs found in the path
     * fields (item_path, thumbnail_path and preview_path) are removed from them, and the
     * thumbnail and preview ones are moved to the remote URL fields.
     */
    private void migrateTableData(Table table) {
        if (Log.isLoggable(3)) {
            Log.verbose("MediaMetadataVersion2", "migrateDataFromVersion0ToVersion1: " + table.getTableName());
        }
        // Updates are collected while the cursor is open and executed in one batch afterwards, so
        // the table is not modified during the scan.
        Vector operations = new Vector();
        RecordCursor c = null;
        try {
            table.open();

            c = table.selectAll();

            // get the columns indexes
            int itemPathIndex = table.getColumnIndex("item_path");
            int thumbnailPathIndex = table.getColumnIndex("thumbnail_path");
            int previewPathIndex = table.getColumnIndex("preview_path");
            int thumbnailRemoteUrlIndex = table.getColumnIndex("thumbnail_remote_url");
            int previewRemoteUrlIndex = table.getColumnIndex("preview_remote_url");

            while (c.hasMoreElements()) {
                StorageRecord record = c.nextElement();

                // The new record carries the original key, so the batch update targets the same
                // row; only the fields set below are given values.
                StorageRecord newRecord = table.newRecordWithKey(record.getKey());

                boolean update = false;
                String value = record.getStringField(itemPathIndex);
                if (ItemLookup.isHttpUrl(value)) {
                    newRecord.setField(itemPathIndex, "");
                    update = true;
                }
                value = record.getStringField(thumbnailPathIndex);
                if (ItemLookup.isHttpUrl(value)) {
                    newRecord.setField(thumbnailPathIndex, "");
                    newRecord.setField(thumbnailRemoteUrlIndex, value);
                    update = true;
                }
                value = record.getStringField(previewPathIndex);
                if (ItemLookup.isHttpUrl(value)) {
                    newRecord.setField(previewPathIndex, "");
                    newRecord.setField(previewRemoteUrlIndex, value);
                    update = true;
                }

                // Rows with no URL in any of the three path columns produce no operation, so a
                // table with nothing to move issues no batch at all.
                if (update) {
                    // 1: update operation
                    Table.TableOperation to = table.new TableOperation(1, newRecord);
                    operations.addElement(to);
                }
            }
            if (operations.size() > 0) {
                try {
                    // A batch failure is caught here, so it is logged with its own message and the
                    // finally block still closes the table and the cursor.
                    table.executeBatchOperations(operations);
                } catch (Exception e) {
                    if (Log.isLoggable(0)) {
                        Log.error("MediaMetadataVersion2", "Cannot migrate data for table " + table.getTableName(), e);
                    }
                }
            }
        } catch (Exception e) {
            if (Log.isLoggable(0)) {
                Log.error("MediaMetadataVersion2", "Cannot migrate data for for table " + table.getTableName(), e);
            }
        } finally {
            try {
                // The table is closed before the cursor, and each close is guarded separately, so
                // a failure in one does not skip the other.
                table.close();
            } catch (Exception e) {
                // We can't do anything here.
            }
            if (c != null) {
                try {
                    c.close();
                } catch (Exception e) {
                    // We can't do anything here.
                }
            }
        }
    }

    /**
     * The main table is handled first, then the excluded table; each call catches its own
     * failures, so the second one still runs if the first fails.
     */
    private void migrateV0ToV1() {
        migrateMetadataV0ToV1(mediaTable);
        migrateMetadataV0ToV1(excludedTable);
    }

    /**
     * Used to migrate the table structure from the old one to the new one.
     */
    private void migrateMetadataV0ToV1(ExtendableTable table) {
        if (Log.isLoggable(3)) {
            Log.verbose("MediaMetadataVersion2", "migrateMetadataFromVersion0ToVersion1: " + table.getTableName());
        }
        try {
            table.open();

            // Column additions run inside one transaction, which is ended in finally whether or
            // not the commit was reached.
            table.beginTransaction();

            addColumn(table, "item_etag", "text");
            addColumn(table, "item_remote_dirty", "integer");
            addColumn(table, "thumbnail_remote_url", "text");
            addColumn(table, "thumbnail_etag", "text");
            addColumn(table, "thumbnail_remote_dirty", "integer");
            addColumn(table, "preview_remote_url", "text");
            addColumn(table, "preview_etag", "text");
            addColumn(table, "preview_remote_dirty", "integer");

            table.commitTransaction();
        } catch (Exception e) {
            if (Log.isLoggable(0)) {
                Log.error("MediaMetadataVersion2", "Cannot migrate metadata schema for table " + table.getTableName(), e);
            }
        } finally {
            try {
                table.endTransaction();
                table.close();
            } catch (Exception ignore)  {
                // We can't do anything here
            }
        }
        // Data migration runs after the transaction is ended and the table closed, and it runs
        // even if the schema step failed; it opens the table again itself.
        migrateTableData(table);
    }

    private void migrateV1ToV2() {
        migrateMetadataV1ToV2(mediaTable);
        migrateMetadataV1ToV2(excludedTable);
    }

    private void migrateMetadataV1ToV2(ExtendableTable table) {
        if (Log.isLoggable(3)) {
            Log.verbose("MediaMetadataVersion2", "migrateMetadataFromVersion1ToVersion2: " + table.getTableName());
        }
        try {
            table.open();

            table.beginTransaction();

            // -1 is passed as the column default for parent_folder_id.
            String defVal = String.valueOf(-1L);
            addColumnWithDefault(table, "parent_folder_id", "integer", defVal);

            table.commitTransaction();
        } catch (Exception e) {
            if (Log.isLoggable(0)) {
                Log.error("MediaMetadataVersion2", "Cannot migrate metadata schema for table " + table.getTableName(), e);
            }
        } finally {
            try {
                table.endTransaction();
                table.close();
            } catch (Exception ignore) {
                // We can't do anything here
            }
        }
    }

    /**
     * Both tables share one layout. For source "music" they are named "music_metadata" and
     * "music_excluded_metadata". The second argument is the type array from
     * buildExcludedColumnFlags and the third is the flag array from buildColumnFlags.
     */
    protected void openTables(String sourceName) {
        mediaTable =
                (ExtendableTable)ServiceLocator.openTable(sourceName + "_metadata",
                        buildColumnNames(),
                        buildExcludedColumnFlags(),
                        buildColumnFlags(),
                        0,
                        true);
        excludedTable =
                (ExtendableTable)ServiceLocator.openTable(sourceName + "_excluded_metadata",
                        buildColumnNames(),
                        buildExcludedColumnFlags(),
                        buildColumnFlags(),
                        0,
                        true);
    }

    protected int [] buildColumnFlags() {
        return concatIntArrays(baseFlags, getOptionalFlags(), extraFlags, folderFlags);
    }

    protected String[] buildColumnNames() {
        return concatStringArrays(columnNames, getExtraColumns(), remoteColumnNames, folderColumnNames);
    }

    protected int[] buildExcludedColumnFlags() {
        return concatIntArrays(columnTypes, getExtraColumnTypes(), remoteColumnTypes, folderColumnTypes);
    }

    /**
     * Handles null, "0", "1" and "2"; any other value leaves the tables untouched. Null or "0"
     * runs both steps, "1" runs only the second, and "2" runs neither.
     */
    public void upgradeFromVersion(String oldVersion) {

        if ("2".equals(oldVersion)) {
            // Nothing to do
            if (Log.isLoggable(2)) {
                Log.info("MediaMetadataVersion2", "No need to upgrade metadata schema");
            }
            return;
        }

        if (oldVersion == null || "0".equals(oldVersion)) {
            // from version 0 to version 1
            if (Log.isLoggable(2)) {
                Log.info("MediaMetadataVersion2", "Migrating metadata from version " + oldVersion + " to version 1");
            }

            migrateV0ToV1();
            // Rewriting oldVersion lets the next check run the version 2 step in the same call.
            oldVersion = "1";
        }
        if ("1".equals(oldVersion)) {
            // We need to migrate the table to version 2
            if (Log.isLoggable(2)) {
                Log.info("MediaMetadataVersion2", "Migrating metadata from version " + oldVersion + " to version 2");
            }
            migrateV1ToV2();
        }
    }

    //to be implemented by subclasses if they have further media specific columns and flags
    protected int[] getOptionalFlags() {
        // Returning null adds no entries. An override must return equal-length arrays from all
        // three hooks, in matching column order, or the joined names, types and flags fall out of
        // step.
        return null;
    }

    protected String[] getExtraColumns() {
        return null;
    }

    protected int[] getExtraColumnTypes() {
        return null;
    }
}
