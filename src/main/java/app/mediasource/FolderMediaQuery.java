/*
 * Queries one table for the entries under a folder, optionally narrowed by a name substring, and
 * sorts them by type and then last_update, both descending. Selection parts are added only for a
 * non-null folder and a non-empty prefix, joined with AND, and the arguments follow the same
 * order.
 */
package app.mediasource;

import com.gallavio.client.source.FolderInfo;
import com.gallavio.client.storage.RecordCursor;
import com.gallavio.client.storage.Table;
import com.gallavio.util.StringUtils;

import java.io.IOException;
import java.util.Vector;

/**
 *
 * Class configured to return the media items within a given folder
 *
 */
public class FolderMediaQuery {

    private Table table;

    /**
     * The table is only stored here; each query opens it.
     */
    public FolderMediaQuery(Table table) {
        this.table = table;
    }

    public void close() throws IOException {
        table.close();
    }

    public RecordCursor queryFolder(FolderInfo folder, String pathPrefix) throws IOException {
        return queryFolderFiltered(folder, pathPrefix, true);
    }

    public RecordCursor queryFolderFiltered(FolderInfo folder, String prefix, boolean possibleMediaOnly) throws IOException {
        StringBuffer selection = new StringBuffer();
        Vector<String> whereArgs = new Vector<String>();

        // With no folder and no prefix, the selection is the empty string and no arguments are
        // bound.
        if (folder != null) {
            // If we are looking at a specific folder we have to take care of the parent item id
            selection.append("parent_id");
            selection.append("=?");
            whereArgs.add(String.valueOf(folder.getFolderId()));
        }

        if (StringUtils.isNotEmpty(prefix)) {
            if (selection.length() > 0) {
                selection.append(" AND ");
            }
            selection.append("(");
            selection.append("name");
            selection.append(" LIKE ? )");
            // Substring match: a prefix 'ab' becomes the argument '%ab%'.
            whereArgs.add("%" + prefix + "%");
        }

        String[] selectionStringArgs = new String[whereArgs.size()];
        whereArgs.copyInto(selectionStringArgs);

        String orderBy =
                new StringBuffer("")
                        .append("type")
                        .append(" DESC")
                        .append(", ")
                        .append("last_update")
                        .append(" ").append(" DESC").toString();

        // The table is opened on every call, and close() closes it.
        table.open();
        return table.queryRows(null, null,
                selection.toString(),
                selectionStringArgs,
                null, null, null, orderBy, null, true);
    }

}
