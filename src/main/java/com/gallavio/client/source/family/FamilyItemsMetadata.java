/*
 * Wraps one sorted storage table of family item metadata, which is created on first construction
 * and then shared by every instance through a static field, along with a guid index. Most write
 * methods reopen the table and perform one operation. They log failures rather than propagate
 * them, so callers get no error signal. The two column-adding methods instead wrap their change in
 * a transaction and rethrow after logging. Lookups by key or guid go through ItemLookup, and owner
 * and media type are each read from a single column of the record found.
 */
package com.gallavio.client.source.family;

import mediametadata.ItemLookup;
import app.platform.ServiceLocator;

import com.gallavio.client.storage.ExtendableTable;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.util.LogUtils;

import java.io.IOException;

public class FamilyItemsMetadata {

    /**
     * Static, so every FamilyItemsMetadata shares the same table object; it stays null until the
     * first constructor runs open().
     */
    protected static ExtendableTable table = null;

    private final static String TAG_LOG = "FamilyItemsMetadata";

    /**
     * Column names in storage order; each lines up by position with columnTypes, and both arrays
     * hold 45 entries.
     */
    private final static String[] columns = {
            "id", // row key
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
            "exported",
            "exif_width",
            "exif_height",
            "exif_device_model",
            "exif_device_maker",
            "duration",
            "media_type",
            "owner",
            "posting_date",
            "exif_orientation",
            "origin",
            "native_folder_name",
            "uploaded",
            "client_properties",
            "item_uri"
    };

    // 1 for numeric columns, 0 for text columns, entry for entry with columns
    private final static int[] columnTypes = {1, 1, 0, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 1, 1, 1, 1, 0,
            1, 1, 0, 0, 1, 0, 0, 1, 1, 0, 0, 1, 0, 0};

    /**
     * Reads the media_type column of the record with this key from the table passed in, not the
     * shared one; returns null when no record is found.
     */
    public static String findMediaType(Long key, Table table) {
        StorageRecord item = ItemLookup.getItemByKey(key, table);
        String mediaType = null;
        if (item != null) {
            int columnIndex = item.getColumnIndex("media_type");
            mediaType = item.getString(columnIndex);
        }
        return mediaType;
    }

    public FamilyItemsMetadata() {
        open();
    }

    /**
     * Only a call that finds the table null opens it and creates the guid index; later instances
     * reuse the existing table and skip both steps.
     */
    private synchronized void open() {
        if (table == null) {
            table = (ExtendableTable) ServiceLocator.openSortedTable("family_metadata", columns, columnTypes, 0, true);
            createGuidIndex();
        }
    }

    /**
     * Removes every row from the shared table; a failure is logged and swallowed, so the caller
     * cannot tell whether the table was cleared.
     */
    public void reset() {
        try {
            table.open();
            table.clearTable();
        } catch (Exception e) {
            LogUtils.lazyError(TAG_LOG, FamilyItemsMetadata::resetErrorMessage, e);
        }
    }

    /**
     * Inserts without checking for an existing key; errors are logged, not thrown.
     */
    public void addItem(StorageRecord item) {
        try {
            table.open();
            table.insert(item);
        } catch (Exception e) {
            LogUtils.lazyError(TAG_LOG, FamilyItemsMetadata::addErrorMessage, e);
        }
    }

    /**
     * Same as saveItemWithFlag with events turned on.
     */
    public void saveItem(StorageRecord item) {
        saveItemWithFlag(item, true);
    }

    /**
     * Writes the record back through updateNotify, forwarding withEvents unchanged.
     */
    public void saveItemWithFlag(StorageRecord item, boolean withEvents) {
        try {
            table.open();
            table.updateNotify(item, withEvents);
        } catch (Exception e) {
            LogUtils.lazyError(TAG_LOG, FamilyItemsMetadata::saveErrorMessage, e);
        }
    }

    /**
     * Does not open the table first, so it relies on the table already having been created by the
     * constructor.
     */
    public StorageRecord createItem() {
        return table.newRecord();
    }

    /**
     * Deletes by key; failures are logged with the update message.
     */
    public void removeItem(Long key) {
        try {
            table.open();
            table.delete(key);
        } catch (Exception e) {
            LogUtils.lazyError(TAG_LOG, FamilyItemsMetadata::updateErrorMessage, e);
        }
    }

    public StorageRecord getItem(Long key) {
        return ItemLookup.getItemByKey(key, table);
    }

    /**
     * Returns the first record whose guid column equals the argument.
     */
    public StorageRecord getItemByGuid(String guid) {
        return ItemLookup.findFirstItem("guid", guid, table);
    }

    /**
     * If getTableName returns family_metadata, this runs "CREATE INDEX IF NOT EXISTS
     * family_metadata_guid_index ON family_metadata(guid);"; IF NOT EXISTS keeps repeated calls
     * harmless. Failures are logged without the exception.
     */
    protected void createGuidIndex() {
        //create indexes on GUID
        try {
            table.open();
            table.executeSql("CREATE INDEX IF NOT EXISTS " +
                    table.getTableName() + "_guid_index" + " ON " +
                    table.getTableName() + "(" + "guid" + ");");
        } catch (Exception e) {
            LogUtils.lazyError(TAG_LOG, FamilyItemsMetadata::guidIndexErrorMessage);
        }
    }

    public ExtendableTable getTable() {
        return table;
    }

    /**
     * Adds the client_properties text column inside a transaction; no existence check is made
     * before adding.
     */
    public void addClientPropertiesColumn() throws Exception {
        ExtendableTable table = getTable();
        table.open();
        table.beginTransaction();
        try {
            table.addColumn("client_properties", "text");
            table.commitTransaction();
        } catch (Exception e) {
            LogUtils.lazyError(TAG_LOG, FamilyItemsMetadata::clientPropertiesErrorMessage, e);
            // Rethrown after logging so the caller sees the failure; the finally still ends the
            // transaction.
            throw e;
        } finally {
            try {
                // An IOException here is swallowed so it cannot replace the exception being
                // rethrown from the catch.
                table.endTransaction();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Adds the uploaded column with default 0 for existing rows, but only when
     * table.tableExists("uploaded") reports false; otherwise it just logs an info message.
     */
    public void addUploadedColumn() throws Exception {
        ExtendableTable table = getTable();
        table.open();
        if (!table.tableExists("uploaded")) {
            table.beginTransaction();
            try {
                table.addColumnWithDefault("uploaded", "long", "0");
                table.commitTransaction();
            } catch (Exception e) {
                LogUtils.lazyError(TAG_LOG, FamilyItemsMetadata::uploadedErrorMessage, e);
                throw e;
            } finally {
                try {
                    table.endTransaction();
                } catch (IOException e) {
                    // ignore
                }
            }
        } else {
            LogUtils.lazyInfo(TAG_LOG, FamilyItemsMetadata::uploadedExistsMessage);
        }
    }

    public String getOwner(Long key) {
        StorageRecord item = ItemLookup.getItemByKey(key, table);
        String owner = null;
        if (item != null) {
            int columnIndex = item.getColumnIndex("owner");
            owner = item.getString(columnIndex);
        }
        return owner;
    }
    /**
     * False when the record is missing, its owner is null, or the owners differ; a null owner
     * argument also gives false, because equals(null) is false.
     */
    public boolean isOwnedBy(Long key, String owner) {
        String accountOwner = getOwner(key);
        return accountOwner != null && accountOwner.equals(owner);
    }

    private static String updateErrorMessage() {
        return "Failed to update item to family table";
    }

    private static String resetErrorMessage() {
        return "Failed to reset family table";
    }

    private static String saveErrorMessage() {
        return "Failed to update item to family table";
    }

    private static String clientPropertiesErrorMessage() {
        return "Error adding 'client_properties' column to database.";
    }

    private static String addErrorMessage() {
        return "Failed to add item to family table";
    }

    private static String uploadedErrorMessage() {
        return "Error adding 'uploaded' column to database.";
    }

    private static String uploadedExistsMessage() {
        return "not updating the table since the colum: uploaded already exists";
    }

    /**
     * Reads the static table, so the table must already be set when this message is built.
     */
    private static String guidIndexErrorMessage() {
        return "Failed to create guid index on table: " + table.getTableName();
    }
}
