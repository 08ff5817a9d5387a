package com.gallavio.client.source;

import app.platform.ServiceLocator;

import com.gallavio.client.storage.RecordCursor;
import com.gallavio.client.storage.ExtendableTable;
import com.gallavio.client.storage.FilterCriteria;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Table holding the folders.
 */
public class FolderTable implements SourceDescriptor {

    /**
     * Parallel to columnTypes: both arrays must keep the same length and order, entry i giving the
     * type of column i.
     */
    protected static final String[] columns = {"_id",
                                               "name",
                                               "device_name",
                                               "media_types",
                                               "status",
                                               "guid",
                                               "last_update",
                                               "type",
                                               "parent_id",
                                               "synchronized",
                                               "dirty",
                                               "deleted"
                                              };
    protected static final int[] columnTypes = {1,
                                                 2,
                                                 0,
                                                 0,
                                                 0,
                                                 0,
                                                 1,
                                                 1,
                                                 1,
                                                 1,
                                                 1,
                                                 1
                                                };

    protected ExtendableTable table;
    private static FolderInfo rootFolder;

    /**
     * Every construction reopens the folders table and tries the guid index again.
     */
    public FolderTable() {
        table = (ExtendableTable)ServiceLocator.openSortedTable("folders",
                                                                columns, columnTypes,
                                                                0, true);
        createGuidIndex();
    }

    /**
     * Create the index on the guid column, in case it is missing.
     */
    protected void createGuidIndex() {
        try {
            table.open();
            try {
                // IF NOT EXISTS makes this repeatable on each construction. A failure is only
                // logged, and lookups by guid still work without the index.
                table.executeSql("CREATE INDEX IF NOT EXISTS "
                                     + table.getTableName() + "_guid_index"
                                     + " ON " + table.getTableName() + "(guid);");
            } finally {
                table.close();
            }
        } catch (Exception ioe) {
            Log.warn("Folders", "Failed to create guid index on table: " + table.getTableName());
        }
    }

    /**
     * Load folder properties from a record of the table.
     *
     * @param item the record of the folder
     * @return the corresponding FolderInfo
     */
    public static FolderInfo fromRecord(StorageRecord item) {
        String name = item.getString(item.getColumnIndex("name"));
        String deviceName = item.getString(item.getColumnIndex("device_name"));
        String mediaTypes = item.getString(item.getColumnIndex("media_types"));
        String status = item.getString(item.getColumnIndex("status"));
        String remoteId = item.getString(item.getColumnIndex("guid"));
        Long date = item.getLongOrNull(item.getColumnIndex("last_update"));
        Long magic = item.getLongOrNull(item.getColumnIndex("type"));
        // The parent_id column is loaded into the folder's revision.
        Long revision = item.getLongOrNull(item.getColumnIndex("parent_id"));

        // The record must carry a Long key; a missing key or another type fails here.
        FolderInfo folder =
            new FolderInfo(((Long)item.getKey()).longValue(), name);
        folder.setDeviceName(deviceName);
        folder.setMediaTypes(splitIds(mediaTypes));
        folder.setStatus(status);
        folder.setRemoteId(remoteId);
        // Null columns leave the FolderInfo defaults in place.
        if (date != null) {
            folder.setDate(date);
        }
        if (magic != null) {
            folder.setMagic(magic);
        }
        if (revision != null) {
            folder.setRevision(revision);
        }

        return folder;
    }

    public static FolderInfo getRootFolder() {
        // Built lazily once and shared by every FolderTable. Its id -1 equals the parent_id stored
        // for folders without a parent.
        if (rootFolder == null) {
            rootFolder = new FolderInfo(-1L, "Folders");

            rootFolder.setDeviceName("");
            rootFolder.setMediaTypes(FolderTable.splitIds(""));
            rootFolder.setStatus("");
            rootFolder.setRemoteId("");
            rootFolder.setMagic(0L);
            rootFolder.setRevision(-2L);
        }
        return rootFolder;
    }

    /**
     * Recursively collects IDs of all descendants of a folder.
     */
    private void collectChildIds(List<Long> ids, long parentId) {
        // Adds descendants depth-first, each id before its own children. Parent links must form no
        // cycle, or the recursion never ends. An I/O error stops collection below that level
        // without any report.
        RecordCursor children = null;
        try {
            table.open();
            FilterCriteria criteria = table.newCriteria();
            criteria.addCondition(table.getColumnIndex("parent_id"),
                                  true, 0, parentId);
            criteria.setColumns(new String[]{"_id", "name"});
            children = table.select(criteria);

            while (children.hasMoreElements()) {
                StorageRecord child = children.nextElement();
                long childId = child.getLong(table.getColumnIndex("_id"));
                ids.add(Long.valueOf(childId));
                // Recursively collect all descendants of this child
                collectChildIds(ids, childId);
            }
        } catch (IOException ioe) {
        } finally {
            if (children != null) {
                children.close();
            }
            try {
                table.close();
            } catch (IOException ioe) {
            }
        }
    }

    public static String joinIds(String[] ids) {
        if (ids == null || ids.length == 0) {
            return null;
        }
        // Char 31 separates ids, so no id may contain it. A null or empty array is stored as null,
        // and splitIds(null) gives null back rather than an empty array.
        return StringUtils.join(Arrays.asList(ids), String.valueOf((char)31));
    }

    /**
     * Load folder properties from the table.
     *
     * @param id the id of the folder to retrieve
     * @return the corresponding FolderInfo, or null if the id is negative or
     * there is no such folder
     */
    private FolderInfo loadById(long id) {
        // -1 is the root folder's id and -2 the not-found result of getIdByGuid. Both return null
        // without logging; other negative ids are logged.
        if (id == -1 || id == -2) {
            return null;
        }
        if (id < 0) {
            Log.info("Folders", "MAGICFOLEDR - folder id is < 0 and is " + id);
            return null;
        }
        RecordCursor result = null;

        try {
            table.open();
            result = table.select(table.criteriaForKey(id));
            if (result.hasMoreElements()) {
                return fromRecord(result.nextElement());
            }

            // Not found: log.
            Log.warn("Folders", "Cannot find folder with id: " + id);
            return null;
        } catch (IOException ioe) {
            Log.error("Folders", "Failed to retrieve folder with id: " + id, ioe);
            return null;
        } finally {
            if (result != null) {
                result.close();
            }
            try {
                table.close();
            } catch (IOException ioe) {
            }
        }
    }

    private FolderInfo loadByType(long magic) {
        RecordCursor items = null;
        try {
            table.open();
            FilterCriteria criteria = table.newCriteria();
            criteria.addCondition(table.getColumnIndex("type"),
                                  true, 0, magic);
            items = table.select(criteria);
            // Only the first folder of the requested type is returned.
            if (items.hasMoreElements()) {
                StorageRecord item = items.nextElement();
                return fromRecord(item);
            } else {
                return null;
            }
        } catch (IOException ioe) {
            Log.error("Folders", "Failed to magic folder", ioe);
            return null;
        } finally {
            if (items != null) {
                items.close();
            }
            try {
                table.close();
            } catch (IOException ioe) {
            }
        }
    }

    public static String[] splitIds(String ids) {
        if (ids == null) {
            return null;
        }
        // Inverse of joinIds.
        return StringUtils.split(ids, String.valueOf((char)31));
    }

    // -----------------------------------------------------------------------
    // Override Source Descriptor
    // -----------------------------------------------------------------------

    @Override
    public Table getTable() {
        return getTable2();
    }

    // -----------------------------------------------------------------------
    // FolderItem
    // -----------------------------------------------------------------------

    /**
     * Returns all folder IDs whose name contains the given pattern, including all
     * their descendants (subfolders at any depth).
     *
     * @param pattern the name pattern to match (SQL LIKE)
     * @return list of folder IDs (matching folders + all their descendants)
     */
    public List<Long> findIdsByName(String pattern) {
        // Never returns null: a missing table or an I/O error gives the ids gathered so far,
        // possibly none.
        List<Long> result = new ArrayList<Long>();
        if (table == null) {
            return result;
        }

        // Build SQL LIKE pattern: %pattern%
        String sqlPattern = "%" + pattern + "%";

        RecordCursor items = null;
        try {
            table.open();

            // Query: SELECT _id FROM folders WHERE name LIKE ?
            StringBuilder whereClause = new StringBuilder();
            whereClause.append("name LIKE ? ESCAPE '\\' ");

            String[] selArgs = new String[]{sqlPattern};
            String[] columnNames = new String[]{"_id"};

            items = table.queryRows(
                        columnNames,
                        null,
                        whereClause.toString(),
                        selArgs,
                        null,
                        null,
                        null,
                        null,
                        null,
                        true
                    );

            // A matching folder inside another matching folder is added twice, once directly and
            // once as a descendant, so the list may hold duplicates.
            while (items.hasMoreElements()) {
                StorageRecord item = items.nextElement();
                long folderId = item.getLong(item.getColumnIndex("_id"));
                result.add(Long.valueOf(folderId));
                // Recursively add all children of this folder
                collectChildIds(result, folderId);
            }
            return result;
        } catch (IOException ioe) {
            return result;
        } finally {
            try {
                table.close();
            } catch (IOException ioe) {
            }
            try {
                if (items != null) {
                    items.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Get the table for folders.
     *
     * @return the table used to store folders.
     */
    public Table getTable2() {
        return table;
    }

    /**
     * Retrieve a folder object given its id. If the id is negative or there is
     * no folder with the specified id null is returned.
     *
     * @param id the id of the folder to retrieve
     * @return the corresponding FolderInfo value obj, or null
     */
    public FolderInfo findFolderById(long id) {
        return loadById(id);
    }

    /**
     * Retrieve a folder object given its guid. If there is no folder with the
     * specified guid null is returned.
     *
     * @param guid the guid of the folder to retrieve
     * @return the corresponding FolderInfo value obj, or null
     */
    public FolderInfo findFolderByGuid(String guid) {
        // An unknown guid gives -2, which loadById turns into null.
        return findFolderById(getIdByGuid(guid));
    }

    public long getIdByGuid(String guid) {
        // Stays -2 when no row matches or the query fails; only the first match is used.
        long id = -2;
        RecordCursor folders = null;
        try {
            table.open();
            FilterCriteria criteria = table.newCriteria();
            criteria.addCondition(table.getColumnIndex("guid"),
                                  true, 0, guid);
            criteria.setColumns(new String[]{"_id"});
            folders = table.select(criteria);
            if (folders.hasMoreElements()) {
                // Column 0 is _id, since it is the only column selected.
                id = folders.nextElement().getLong(0);
            } else {
                Log.warn("Folders", "Cannot find folder with guid: " + guid);
            }

        } catch (IOException ioe) {
            Log.error("Folders", "Failed to retrieve folder with guid: " + guid, ioe);
        } finally {
            if (folders != null) {
                folders.close();
            }
            try {
                table.close();
            } catch (IOException ioe) {
            }
        }
        return id;
    }

    /**
     * Retrieve the folder object for the Magic Folder.
     *
     * @return the magic folder, or null if there is none
     */
    public FolderInfo getMagicFolder() {
        // The magic folder is the first row whose type column holds 1.
        return loadByType(1);
    }

    /**
     * The folder that imports are filed into (the magic folder); null when there is none.
     */
    public FolderInfo getPendingImport() {
        return getMagicFolder();
    }

    /**
     * These three return column names of this table, not values.
     */
    @Override
    public String getRemoteIdColumn() {
        return "guid";
    }

    @Override
    public String getLocalParentIdColumn() {
        return "parent_id";
    }

    @Override
    public String getLocalIdColumn() {
        return "_id";
    }
}
