/*
 * Opens and evolves the pair of local tables that hold media metadata for one source: a main table
 * and an excluded table with the same columns. The constructor derives both table names from the
 * source name, builds the full column list by joining the base columns, any extra columns and one
 * array per later-added column, then indexes the main table. upgradeSchema walks a stored schema
 * version forward one step at a time, copying rows out of legacy tables at the 2-to-3 step and
 * adding one column to both tables at each later step except 4-to-5, which only calls a hook. The
 * class also answers SourceDescriptor with the main table and its id, guid and parent columns.
 */
package app.mediametadata;

import com.gallavio.client.source.SourceDescriptor;
import com.gallavio.client.storage.RecordCursor;
import com.gallavio.client.storage.ExtendableTable;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.util.Log;

import app.platform.ServiceLocator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Manage the storage of the media metadata
 */
public class MediaMetadata implements SourceDescriptor {

    /**
     * Main table, set by openTables during construction; getMetadataTable and getTable return it,
     * and createIndexes indexes only this one.
     */
    protected ExtendableTable table;
    /**
     * Excluded table, opened with exactly the same columns and types as the main table, so every
     * upgrade step alters both.
     */
    protected ExtendableTable excludedTable;
    /**
     * Source name from the constructor, such as "files" or "gallery"; createLegacyHandler passes
     * it to each new MediaMetadataUpgrader.
     */
    protected String sourceName;

    /**
     * Base columns shared by every source, 31 in all; position i here pairs with position i in
     * columnTypes, so both arrays must change together.
     */
    private static final String[] columnNames = {
            "id",
            "parent_folder_id",
            "name",
            "item_path",
            "item_remote_url",
            "item_etag",
            "item_remote_dirty",
            "thumbnail_path",
            "thumbnail_remote_url",
            "thumbnail_etag",
            "thumbnail_remote_dirty",
            "preview_path",
            "preview_remote_url",
            "preview_etag",
            "preview_remote_dirty",
            "creation_date",
            "modification_date",
            "last_modified",
            "remote_last_update",
            "synchronized",
            "deleted",
            "dirty",
            "dirty_content",
            "size",
            "guid",
            "mime",
            "upload_content_status",
            "ignore_preview",
            "upload_permanent_errors",
            "sync_status",
            "exported"
    };

    /**
     * Each one-element array below names a column that a single upgradeSchema step adds to both
     * tables; openTables also includes it in the column list given to openSortedTable.
     */
    private static final String[] originColumns = {
            "origin"
    };

    private static final String[] mediaTypeColumns = {
            "media_type"
    };

    private static final String[] favoriteColumns = {
            "favorite"
    };

    private static final String[] ownerColumns = {
            "owner"
    };

    private static final String[] nativeFolderNameColumns = {
            "native_folder_name"
    };

    private static final String[] uploadedColumns = {
            "uploaded"
    };

    private static final String[] clientPropertiesColumns = {
            "client_properties"
    };

    private static final String[] itemUriColumns = {
            "item_uri"
    };

    // Column types: 1 for numeric columns, 0 for text columns
    private static final int[] columnTypes = {
            1,     // id
            1,     // parent_folder_id
            0,     // name
            0,     // item_path
            0,     // item_remote_url
            0,     // item_etag
            1,     // item_remote_dirty
            0,     // thumbnail_path
            0,     // thumbnail_remote_url
            0,     // thumbnail_etag
            1,     // thumbnail_remote_dirty
            0,     // preview_path
            0,     // preview_remote_url
            0,     // preview_etag
            1,     // preview_remote_dirty
            1,     // creation_date
            1,     // modification_date
            1,     // last_modified
            1,     // remote_last_update
            1,     // synchronized
            1,     // deleted
            1,     // dirty
            1,     // dirty_content
            1,     // size
            0,     // guid
            0,     // mime
            1,     // upload_content_status
            1,     // ignore_preview
            1,     // upload_permanent_errors
            1,     // sync_status
            0      // exported
    };

    /**
     * Types for the one-column arrays, using the same codes as columnTypes; each must stay in step
     * with its name array.
     */
    private static final int[] originTypes = {
            0
    };

    private static final int[] mediaTypeTypes = {
            0
    };

    private static final int[] favoriteTypes = {
            1
    };

    private static final int[] ownerTypes = {
            0
    };

    private static final int[] uploadedTypes = {
            1
    };

    private static final int[] clientPropertiesTypes = {
            0
    };

    private static final int[] itemUriTypes = {
            0
    };

    private static final int[] nativeFolderNameTypes = {
            0
    };

    /**
     * Order matters: openTables must run first because createIndexes uses the main table. Both
     * call overridable methods, so subclass overrides run before the subclass's own instance
     * fields are set and should rely only on static data.
     */
    public MediaMetadata(String appname) {
        this.sourceName = appname;
        openTables(appname);
        createIndexes();
    }

    /**
     * Applies each step from the given version up to 12 in sequence; each block sets newAppVersion
     * so the next block fires, so a start at "9" adds uploaded, then client_properties, then
     * item_uri. A value that is neither a step number from "2" to "11" nor accepted by isFlagValue
     * passes every check and changes nothing. Step methods log their own errors instead of
     * throwing, so one failed step does not stop the later ones.
     */
    public void upgradeSchema(String appVersion) {
        String newAppVersion = appVersion;

        // Check if the current version is already the new version skip all the upgrade
        if ("12".equals(appVersion)) {
            if (Log.isLoggable(2)) {
                Log.debug("MediaMetadata", "No need to upgrade metadata schema");
            }
            return;
        }

        // Old metadata versions are first upgraded by the legacy handler
        if (MediaMetadataUpgrader.isFlagValue(appVersion)) {
            if (Log.isLoggable(2)) {
                Log.debug("MediaMetadata", "Migrating metadata using old metadata handler");
            }
            MediaMetadataUpgrader mediaMetaDataUpgrader = createLegacyHandler();
            if (mediaMetaDataUpgrader != null) {
                mediaMetaDataUpgrader.upgradeFromVersion(appVersion);
                newAppVersion = "2";
            }
        }


        // The copy reads the legacy tables through a new upgrader and inserts every row into the
        // current main and excluded tables.
        if ("2".equals(newAppVersion)) {
            logUpgrade(newAppVersion, "3");
            migrateToVersion3();
            newAppVersion = "3";
        }

        if ("3".equals(newAppVersion)) {
            logUpgrade(newAppVersion, "4");
            addOriginColumn();
            newAppVersion = "4";
        }

        // This step only calls the onTableCreated hook, which does nothing in this class.
        if ("4".equals(newAppVersion)) {
            logUpgrade(newAppVersion, "5");
            onTableCreated();
            newAppVersion = "5";
        }

        if ("5".equals(newAppVersion)) {
            logUpgrade(newAppVersion, "6");
            addMediaTypeColumn();
            newAppVersion = "6";
        }

        if ("6".equals(newAppVersion)) {
            logUpgrade(newAppVersion, "7");
            addFavoriteColumn();
            newAppVersion = "7";
        }

        if ("7".equals(newAppVersion)) {
            logUpgrade(newAppVersion, "8");
            addOwnerColumn();
            newAppVersion = "8";
        }

        if ("8".equals(newAppVersion)) {
            logUpgrade(newAppVersion, "9");
            addNativeFolderNameColumn();
            newAppVersion = "9";
        }

        if ("9".equals(newAppVersion)) {
            logUpgrade(newAppVersion, "10");
            addUploadedColumn();
            newAppVersion = "10";
        }

        if ("10".equals(newAppVersion)) {
            logUpgrade(newAppVersion, "11");
            addClientPropertiesColumn();
            newAppVersion = "11";
        }

        // Last step, so newAppVersion is not updated afterwards.
        if ("11".equals(newAppVersion)) {
            logUpgrade(newAppVersion, "12");
            addItemUriColumn();
        }
    }

    /**
     * To be overridden for sources that contains specific columns
     */
    protected String[] getExtraColumns() {
        // null means no extra columns; concatStrings skips null arrays, so getAllColumns still
        // works. GalleryMetadata adds its extras through getColumnNames instead.
        return null;
    }

    /**
     * To be overridden for sources that contains specific columns
     */
    protected int[] getExtraColumnTypes() {
        // An override must return types in the same order and count as getExtraColumns, or names
        // and types fall out of step in the opened tables.
        return null;
    }

    /**
     * Hook run by the upgrade from version 4 to version 5; does nothing by default
     */
    protected void onTableCreated() {

    }

    /**
     * To be overridden in subclasses
     */
    protected String getMediaType() {
        // null makes addMediaTypeColumn add media_type with no default; FilesMetadata returns
        // "file".
        return null;
    }

    private void addOriginColumn() {
        // origin is added as text to both tables, matching its type code 0.
        addColumn(getMetadataTable(), originColumns[0], "text");
        addColumn(getExcludedTable(), originColumns[0], "text");
    }

    /**
     * When a media type is known, the column is added to both tables with that value as its
     * default; otherwise it is added as a plain text column.
     */
    protected void addMediaTypeColumn() {
        String mediaType = getMediaType();
        if (mediaType != null) {
            addColumnWithDefault(getMetadataTable(), mediaTypeColumns[0], "text", mediaType);
            addColumnWithDefault(getExcludedTable(), mediaTypeColumns[0], "text", mediaType);
        } else {
            addColumn(getMetadataTable(), mediaTypeColumns[0], "text");
            addColumn(getExcludedTable(), mediaTypeColumns[0], "text");
        }
    }

    /**
     * favorite and uploaded are added as "long", matching type code 1 in their type arrays; every
     * other added column is text.
     */
    protected void addFavoriteColumn() {
        addColumn(getMetadataTable(), favoriteColumns[0], "long");
        addColumn(getExcludedTable(), favoriteColumns[0], "long");
    }

    protected void addOwnerColumn() {
        addColumn(getMetadataTable(), ownerColumns[0], "text");
        addColumn(getExcludedTable(), ownerColumns[0], "text");
    }

    protected void addNativeFolderNameColumn() {
        addColumn(getMetadataTable(), nativeFolderNameColumns[0], "text");
        addColumn(getExcludedTable(), nativeFolderNameColumns[0], "text");
    }

    protected void addUploadedColumn() {
        addColumn(getMetadataTable(), uploadedColumns[0], "long");
        addColumn(getExcludedTable(), uploadedColumns[0], "long");
    }

    protected void addClientPropertiesColumn() {
        addColumn(getMetadataTable(), clientPropertiesColumns[0], "text");
        addColumn(getExcludedTable(), clientPropertiesColumns[0], "text");
    }

    protected void addItemUriColumn() {
        addColumn(getMetadataTable(), itemUriColumns[0], "text");
        addColumn(getExcludedTable(), itemUriColumns[0], "text");
    }

    /**
     * Adds one column inside its own transaction. Errors are logged, not rethrown, so the upgrade
     * chain moves on to later steps regardless.
     */
    protected void addColumn(ExtendableTable passedTable, String columnName, String columnType) {
        if (Log.isLoggable(1)) {
            Log.verbose("MediaMetadata", "Adding column " + columnName + " to table " + passedTable.getTableName());
        }
        try {
            passedTable.open();
            passedTable.beginTransaction();
            passedTable.addColumn(columnName, columnType);
            passedTable.commitTransaction();
        } catch (Exception e) {
            if (Log.isLoggable(0)) {
                Log.error("MediaMetadata",
                        "Cannot migrate notification schema for table " +
                                passedTable.getTableName(), e);
            }
        } finally {
            try {
                // Runs after success and failure alike so the table is not left open inside a
                // transaction; errors here are dropped.
                passedTable.endTransaction();
                passedTable.close();
            } catch (Exception e) {
                // ignored
            }
        }
    }

    /**
     * Same flow and error handling as addColumn, but passes a default value to the table.
     */
    protected void addColumnWithDefault(ExtendableTable passedTable,
                                      String columnName, String columnType, String defaultValue) {
        if (Log.isLoggable(1)) {
            Log.verbose("MediaMetadata", "Adding column " + columnName + " to table " + passedTable.getTableName());
        }
        try {
            passedTable.open();
            passedTable.beginTransaction();
            passedTable.addColumnWithDefault(columnName, columnType, defaultValue);
            passedTable.commitTransaction();
        } catch (Exception e) {
            if (Log.isLoggable(0)) {
                Log.error("MediaMetadata",
                        "Cannot migrate notification schema for table " +
                                passedTable.getTableName(), e);
            }
        } finally {
            try {
                passedTable.endTransaction();
                passedTable.close();
            } catch (Exception e) {
                // ignored
            }
        }
    }

    private void logUpgrade(String oldVersion, String newVersion) {
        if (Log.isLoggable(2)) {
            Log.debug("MediaMetadata", "Migrating metadata from version " +
                oldVersion + " to version " + newVersion);
        }
    }

    /**
     * Builds index names from the table name, e.g. gallery_metadata2_guid_index on (guid) and
     * gallery_metadata2_name_and_size_index on (name,size); IF NOT EXISTS lets this run on every
     * construction without error. Only the main table is indexed, and a failure is logged as a
     * warning, not thrown.
     */
    protected void createIndexes() {
        try {
            table.open();
            try {
                String tableName = table.getTableName();

                String indGuidStmt = "CREATE INDEX IF NOT EXISTS "
                        + tableName + "_guid_index ON "
                        + tableName + "(guid);";
                table.executeSql(indGuidStmt);

                String indMultipleStmt = "CREATE INDEX IF NOT EXISTS " + tableName +
                        "_name_and_size_index ON " +
                        tableName + "(name,size);";
                table.executeSql(indMultipleStmt);
            } finally {
                // Closed in an inner finally so the table is released even if an index statement
                // fails.
                table.close();
            }
        } catch (Exception e) {
            Log.warn("MediaMetadata", "Failed to create guid index on table: " + table.getTableName());
        }
    }

    /**
     * Table names come from the source name, e.g. "files" gives files_metadata2 and
     * files_excluded_metadata2; both tables get the same full column and type lists.
     */
    protected void openTables(String appname) {
        String tableName = appname + "_metadata2";
        String tableExcludedName = appname + "_excluded_metadata2";

        table = (ExtendableTable) ServiceLocator.openSortedTable(tableName, getAllColumns(),
                getAllColumnTypes(), 0, true);
        excludedTable = (ExtendableTable) ServiceLocator.openSortedTable(tableExcludedName, getAllColumns(),
                getAllColumnTypes(), 0, true);
    }

    /**
     * Fixed order: base names, origin, extras, media_type, favorite, owner, native_folder_name,
     * uploaded, client_properties, item_uri. getAllColumnTypes uses the same order, so index i of
     * each describes one column; that is 39 columns for this class and 47 for GalleryMetadata.
     */
    private final String[] getAllColumns() {
        return concatStrings(getColumnNames(), getOriginColumns(), getExtraColumns(), getMediaTypeColumns(),
                getFavoriteColumns(), getOwnerColumns(), getNativeFolderNameColumns(), getUploadedColumns(),
                getClientPropertiesColumns(), getItemUriColumns());
    }

    private final int[] getAllColumnTypes() {
        return concatIntArrays(getColumnTypes(), getOriginTypes(), getExtraColumnTypes(), getMediaTypeTypes(),
                getFavoriteTypes(), getOwnerTypes(), getNativeFolderNameTypes(), getUploadedTypes(),
                getClientPropertiesTypes(), getItemUriTypes());
    }

    /**
     * Overridden by GalleryMetadata to append its extra columns; called while the constructor is
     * still running.
     */
    protected String[] getColumnNames() {
        return columnNames;
    }

    protected int[] getColumnTypes() {
        return columnTypes;
    }

    protected int[] getOriginTypes() {
        return originTypes;
    }

    protected int[] getMediaTypeTypes() {
        return mediaTypeTypes;
    }

    protected int[] getFavoriteTypes() {
        return favoriteTypes;
    }

    protected int[] getOwnerTypes() {
        return ownerTypes;
    }

    protected int[] getClientPropertiesTypes() {
        return clientPropertiesTypes;
    }

    protected int[] getItemUriTypes() {
        return itemUriTypes;
    }

    protected int[] getNativeFolderNameTypes() {
        return nativeFolderNameTypes;
    }

    protected int[] getUploadedTypes() {
        return uploadedTypes;
    }

    protected String[] getOriginColumns() {
        return originColumns;
    }

    protected String[] getMediaTypeColumns() {
        return mediaTypeColumns;
    }

    protected String[] getUploadedColumns() {
        return uploadedColumns;
    }

    protected String[] getClientPropertiesColumns() {
        return clientPropertiesColumns;
    }

    protected String[] getItemUriColumns() {
        return itemUriColumns;
    }

    protected String[] getFavoriteColumns() {
        return favoriteColumns;
    }

    protected String[] getOwnerColumns() {
        return ownerColumns;
    }

    protected String[] getNativeFolderNameColumns() {
        return nativeFolderNameColumns;
    }

    /**
     * @see com.gallavio.client.source.SourceDescriptor#getTable()
     */
    @Override
    public Table getTable() {
        // SourceDescriptor sees the main table; the excluded table is not exposed through this
        // interface.
        return getMetadataTable();
    }

    /**
     * @see com.gallavio.client.source.SourceDescriptor#getRemoteIdColumn()
     */
    @Override
    public String getRemoteIdColumn() {
        // guid serves as the remote id column and is indexed on the main table by createIndexes.
        return "guid";
    }

    /**
     * @see com.gallavio.client.source.SourceDescriptor#getLocalIdColumn()
     */
    @Override
    public String getLocalIdColumn() {
        return "id";
    }

    /**
     * @see com.gallavio.client.source.SourceDescriptor#getLocalParentIdColumn()
     */
    @Override
    public String getLocalParentIdColumn() {
        return "parent_folder_id";
    }

    /**
     * Maps each target column index to a source column index, looked up by name. The id column and
     * every column added after version 3 are left out, so copyRecords does not set them. Some
     * targets are derived: creation_date comes from order_date, and modification_date,
     * last_modified and remote_last_update all take the source's last_modified.
     */
    protected Map<Integer, Integer> buildColumnMap(ExtendableTable fromTable, ExtendableTable toTable) {
        Map<Integer, Integer> columnMap = new HashMap<Integer, Integer>();
        columnMap.put(toTable.getColumnIndex("parent_folder_id"), fromTable.getColumnIndex("parent_folder_id"));
        columnMap.put(toTable.getColumnIndex("name"), fromTable.getColumnIndex("name"));
        columnMap.put(toTable.getColumnIndex("item_path"), fromTable.getColumnIndex("item_path"));
        columnMap.put(toTable.getColumnIndex("item_remote_url"), fromTable.getColumnIndex("item_remote_url"));
        columnMap.put(toTable.getColumnIndex("item_etag"), fromTable.getColumnIndex("item_etag"));
        columnMap.put(toTable.getColumnIndex("item_remote_dirty"), fromTable.getColumnIndex("item_remote_dirty"));
        columnMap.put(toTable.getColumnIndex("thumbnail_path"), fromTable.getColumnIndex("thumbnail_path"));
        columnMap.put(toTable.getColumnIndex("thumbnail_remote_url"), fromTable.getColumnIndex("thumbnail_remote_url"));
        columnMap.put(toTable.getColumnIndex("thumbnail_etag"), fromTable.getColumnIndex("thumbnail_etag"));
        columnMap.put(toTable.getColumnIndex("thumbnail_remote_dirty"), fromTable.getColumnIndex("thumbnail_remote_dirty"));
        columnMap.put(toTable.getColumnIndex("preview_path"), fromTable.getColumnIndex("preview_path"));
        columnMap.put(toTable.getColumnIndex("preview_remote_url"), fromTable.getColumnIndex("preview_remote_url"));
        columnMap.put(toTable.getColumnIndex("preview_etag"), fromTable.getColumnIndex("preview_etag"));
        columnMap.put(toTable.getColumnIndex("preview_remote_dirty"), fromTable.getColumnIndex("preview_remote_dirty"));
        columnMap.put(toTable.getColumnIndex("creation_date"), fromTable.getColumnIndex("order_date"));
        columnMap.put(toTable.getColumnIndex("modification_date"), fromTable.getColumnIndex("last_modified"));
        columnMap.put(toTable.getColumnIndex("last_modified"), fromTable.getColumnIndex("last_modified"));
        columnMap.put(toTable.getColumnIndex("remote_last_update"), fromTable.getColumnIndex("last_modified"));
        columnMap.put(toTable.getColumnIndex("synchronized"), fromTable.getColumnIndex("synchronized"));
        columnMap.put(toTable.getColumnIndex("deleted"), fromTable.getColumnIndex("deleted"));
        columnMap.put(toTable.getColumnIndex("dirty"), fromTable.getColumnIndex("dirty"));
        columnMap.put(toTable.getColumnIndex("dirty_content"), fromTable.getColumnIndex("dirty_content"));
        columnMap.put(toTable.getColumnIndex("size"), fromTable.getColumnIndex("size"));
        columnMap.put(toTable.getColumnIndex("guid"), fromTable.getColumnIndex("guid"));
        columnMap.put(toTable.getColumnIndex("mime"), fromTable.getColumnIndex("mime"));
        columnMap.put(toTable.getColumnIndex("upload_content_status"), fromTable.getColumnIndex("upload_content_status"));
        columnMap.put(toTable.getColumnIndex("ignore_preview"), fromTable.getColumnIndex("ignore_preview"));
        columnMap.put(toTable.getColumnIndex("upload_permanent_errors"), fromTable.getColumnIndex("upload_permanent_errors"));
        columnMap.put(toTable.getColumnIndex("sync_status"), fromTable.getColumnIndex("sync_status"));
        columnMap.put(toTable.getColumnIndex("exported"), fromTable.getColumnIndex("exported"));
        return columnMap;
    }

    /**
     * Copies one row: for each target index in the map it writes the value read from the source at
     * the mapped index; unmapped target columns keep what newRecord gave them.
     */
    private void copyRecords(StorageRecord source, StorageRecord target, Map<Integer, Integer> columnMap) throws IOException {
        for (Integer targetKey : columnMap.keySet()) {
            target.setValue(targetKey, source.getValue(columnMap.get(targetKey)));
        }
    }

    /**
     * Copies both legacy tables, main then excluded, into the matching current tables; each copy
     * runs in its own transaction.
     */
    private void migrateToVersion3() {
        MediaMetadataUpgrader upgrader = createLegacyHandler();
        migrateMetadata(upgrader.getMetadataTable(), getMetadataTable());
        migrateMetadata(upgrader.getExcludedTable(), getExcludedTable());
    }

    /**
     * Copies every row inside one transaction on the target table. commitTransaction is reached
     * only if every insert succeeds; otherwise the error is logged and endTransaction runs without
     * a commit. The finally block ends the transaction and closes the cursor and both tables, each
     * in its own try so one failing close does not skip the others.
     */
    private void migrateMetadata(ExtendableTable fromTable, ExtendableTable toTable) {

        if (Log.isLoggable(3)) {
            Log.info("MediaMetadata", "migrateMetadataFromVersion2ToVersion3 tablev2=" + fromTable.getTableName() + " tablev3=" + toTable.getTableName());
        }

        RecordCursor cursor = null;
        try {
            toTable.open();
            fromTable.open();
            toTable.beginTransaction();

            // Built once and reused for every copied row.
            Map<Integer, Integer> columnMap = buildColumnMap(fromTable, toTable);

            cursor = fromTable.selectAll();
            while (cursor.hasMoreElements()) {
                StorageRecord element = cursor.nextElement();
                StorageRecord record = toTable.newRecord();
                copyRecords(element, record, columnMap);
                toTable.insert(record);
            }

            toTable.commitTransaction();
        } catch (Exception ex) {
            Log.error("MediaMetadata", "Failed to migrate metadata from version 2 to version 3", ex);
        } finally {
            try {
                toTable.endTransaction();
            } catch (Exception ex) {
                Log.error("MediaMetadata", "Transaction failed", ex);
            }

            try {
                cursor.close();
            } catch (Exception ex) {
                // ignored
            }

            try {
                fromTable.close();
            } catch (Exception ex) {
                // ignored
            }

            try {
                toTable.close();
            } catch (Exception ex) {
                // ignored
            }
        }
    }

    /**
     * A new upgrader is created on each call, for the source name given to the constructor.
     */
    protected MediaMetadataUpgrader createLegacyHandler() {
        return new MediaMetadataUpgrader(sourceName);
    }

    /**
     * Null arrays are skipped in both the length pass and the copy pass, e.g. ({1,0}, null, {1})
     * gives {1,0,1}; this is what lets getExtraColumnTypes return null.
     */
    protected int[] concatIntArrays(int[]... arrays) {
        int len = 0;
        for(int[] arr: arrays){
            if (arr != null) {
                len += arr.length;
            }
        }
        int[] all = new int[len];
        int pos = 0;
        for(int[] arr: arrays){
            if (arr != null) {
                for (int i : arr) {
                    all[pos] = i;
                    pos++;
                }
            }
        }
        return all;
    }

    /**
     * Same rule for names: null arrays are skipped, e.g. ({"id"}, null, {"origin"}) gives
     * {"id","origin"}, and the result has exactly the summed length.
     */
    protected String[] concatStrings(String[]... arrays) {
        int len = 0;
        for(String[] arr: arrays){
            if (arr != null) {
                len += arr.length;
            }
        }

        List<String> listAll = new ArrayList<String>(len);
        for(String[] arr: arrays){
            if (arr != null) {
                listAll.addAll(Arrays.asList(arr));
            }
        }
        String[] all = listAll.toArray(new String[len]);

        return all;
    }

    /**
     * Returns the excluded table
     */
    public ExtendableTable getExcludedTable() {
        return excludedTable;
    }

    /**
     * Returns the metadata table
     */
    public ExtendableTable getMetadataTable() {
        return table;
    }

}
