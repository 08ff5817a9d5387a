/*
 * Keeps one table per source that links a metadata item id to its Dropbox path and link.
 * updateItem fills a store row from a parsed response, and findItem fetches the first row for an
 * item id. The two query methods open the table, read through a cursor and close both again,
 * turning IOException into an empty result. The null checks on table let queries return false or
 * an empty list when no table was opened.
 */
package dropbox;

import app.mediametadata.MediaMetadataUtils;

import app.platform.ServiceLocator;

import com.gallavio.client.source.AbstractSource;
import com.gallavio.client.storage.RecordCursor;
import com.gallavio.client.storage.ExtendableTable;
import com.gallavio.client.storage.FilterCriteria;
import com.gallavio.client.storage.StorageRecord;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import origin.OriginStore;

import sapi.ResponseParser;

public class DropboxMetadataStore implements OriginStore {

    private ExtendableTable table;

    private static final String[] columns = {"_id", "metadata_item_id", "dropbox_path", "dropbox_link"};
    /**
     * One flag per entry of columns, in the same order.
     */
    private static final int[] columnFlags = new int[]{1, 1, 0, 0};

    /**
     * Example: a source named music gives the table music_dropbox_metadata.
     */
    public DropboxMetadataStore(AbstractSource source) {
        this(source.getName());
    }

    @Override
    public void updateItem(StorageRecord item, ResponseParser.ItemUpdateListener definition, Long itemId) {
        // A null definition leaves the row untouched.
        if (definition != null) {
            item.put(item.getFieldIndex("metadata_item_id"), itemId);
            item.put(item.getFieldIndex("dropbox_link"), definition.getLink());
            item.put(item.getFieldIndex("dropbox_path"), definition.getPath());
        }
    }

    @Override
    public ExtendableTable getTable() {
        return table;
    }

    @Override
    public StorageRecord findItem(Long itemId) {
        return MediaMetadataUtils.findFirstItem("metadata_item_id", itemId, getTable());
    }

    /**
     * True when an unfiltered select yields at least one row; any IOException counts as no rows.
     */
    public boolean hasDropboxMetadata() {
        if (table == null) return false;

        RecordCursor cursor = null;
        try {
            table.open();
            FilterCriteria criteria = table.newCriteria();
            cursor = table.select(criteria);

            return cursor.hasMoreElements();
        } catch (IOException e) {
            // reported as no metadata
        } finally {
            try {
                table.close();
            } catch (IOException e1) {
            }
            // If select failed, cursor is still null and the exception from close is swallowed
            // here.
            try {
                cursor.close();
            } catch (Exception e1) {
            }
        }
        return false;
    }

    /**
     * Returns the metadata item ids whose dropbox_path contains path anywhere; for example Camera
     * matches /Photos/Camera/a.jpg. The emptiness check opens and closes the table on its own
     * before this query reopens it.
     */
    public List<Long> findItemIdsByPath(String path) {
        List<Long> itemIds = new ArrayList<>();
        if (table == null) return itemIds;

        if (hasDropboxMetadata()) {
            RecordCursor cursor = null;
            try {
                table.open();
                String selection = "dropbox_path" +
                                " LIKE ?" +
                                " ESCAPE '\\' ";
                // path is wrapped in % unchanged, so a caller must backslash-escape any % or _ it
                // wants matched literally.
                String[] selectionArgs = new String[]{"%" + path + "%"};
                cursor = table.queryRows(new String[]{"metadata_item_id"},
                        null,
                        selection,
                        selectionArgs, null, null, null, null, null, true);
                while (cursor.hasMoreElements()) {
                    StorageRecord item = cursor.nextElement();
                    itemIds.add(item.getLong(item.getFieldIndex("metadata_item_id")));
                }
            } catch (IOException e) {
                // return the ids collected so far
            } finally {
                try {
                    table.close();
                } catch (IOException e1) {
                }
                try {
                    cursor.close();
                } catch (Exception e1) {
                }
            }
        }
        return itemIds;
    }

    public DropboxMetadataStore(String sourceName) {
        String tableName = sourceName + "_dropbox_metadata";
        table = (ExtendableTable) ServiceLocator.openSortedTable(tableName, columns, columnFlags, 0, true);
    }
}
