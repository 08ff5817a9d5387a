/*
 * Stores Facebook-specific metadata for a source's items in its own sorted table, with rows linked
 * to items by metadata_item_id. Construction opens the table under a name derived from the source,
 * and getTable hands it to callers. updateItem copies values from a parser listener into a record,
 * and findItem reads the first row for an item. hasEntries and findIdsMatching open and close the
 * table around each query, returning false or an empty list when the table is absent or a query
 * throws IOException.
 */
package facebook;

import app.mediametadata.MediaMetadataUtils;
import app.platform.ServiceLocator;

import com.gallavio.client.source.AbstractSource;
import com.gallavio.client.storage.RecordCursor;
import com.gallavio.client.storage.ExtendableTable;
import com.gallavio.client.storage.FilterCriteria;
import com.gallavio.client.storage.StorageRecord;

import origin.OriginStore;

import sapi.ResponseParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FacebookMetadataStore implements OriginStore {

    /**
     * Column names, paired by position with COLUMN_TYPES; both arrays must keep the same length
     * and order.
     */
    private static final String[] COLUMNS = {
            "_id",
            "metadata_item_id",
            "facebook_publisher",
            "facebook_album",
            "facebook_link",
            "facebook_posting_date",
            "facebook_width",
            "facebook_height",
            "facebook_tagged"
    };

    private final static int[] COLUMN_TYPES = {
            1,
            1,
            0,
            0,
            0,
            1,
            1,
            1,
            1
    };

    private ExtendableTable table;

    public FacebookMetadataStore(AbstractSource source){
        this(source.getName());
    }

    private String facebookTableName(String name) {
        // Example: the source pictures uses facebook_metadata, while a source named videos uses
        // videos_facebook_metadata.
        if ("pictures".equals(name)) {
            return "facebook_metadata";
        } else {
            return name + "_facebook_metadata";
        }
    }

    @Override
    public void updateItem(StorageRecord rfb, ResponseParser.ItemUpdateListener itemUpdateListener, Long itemLocalId) {
        // A null listener leaves the record unchanged.
        if(itemUpdateListener != null) {
            rfb.setField(rfb.getColumnIndex("metadata_item_id"), itemLocalId);
            rfb.setField(rfb.getColumnIndex("facebook_publisher"), itemUpdateListener.getPublisher());
            rfb.setField(rfb.getColumnIndex("facebook_album"),itemUpdateListener.getAlbum());
            rfb.setField(rfb.getColumnIndex("facebook_link"), itemUpdateListener.getLink());
            rfb.setField(rfb.getColumnIndex("facebook_posting_date"),itemUpdateListener.getPostingDate());
            rfb.setField(rfb.getColumnIndex("facebook_width"), itemUpdateListener.getWidth().longValue());
            rfb.setField(rfb.getColumnIndex("facebook_height"), itemUpdateListener.getHeight().longValue());
            // Tagged is stored as 1 or 0 and written only when the listener has a value, so a null
            // leaves the record's existing field as it is.
            if (itemUpdateListener.getTagged() != null) {
               long tagged = itemUpdateListener.getTagged() ? 1L : 0L;
               rfb.setLongField(rfb.getColumnIndex("facebook_tagged"), tagged);
            }
        }
    }

    @Override
    public ExtendableTable getTable() {
        return table;
    }

    @Override
    public StorageRecord findItem(Long localItemId) {
      // Returns the first row whose metadata_item_id equals the given id.
      return MediaMetadataUtils.findFirstItem("metadata_item_id",localItemId,getTable());
    }

    public boolean hasEntries() {
        if (table == null) {
            return false;
        }
        boolean result = false;
        RecordCursor cursor = null;

        try {
            table.open();
            // Empty criteria select every row, so a single available row is enough for true.
            FilterCriteria criteria = table.newCriteria();
            cursor = table.select(criteria);
            result = cursor.hasMoreElements();
        } catch (IOException e) {

        } finally {
            // Table and cursor are closed in separate try blocks so a failure closing one still
            // lets the other close; the broad catch on the cursor also absorbs the case where
            // select never assigned it.
            try {
                table.close();
            } catch (IOException e) {
                // Ignored
            }
            try {
                cursor.close();
            } catch (Exception e) {

            }
        }
        return result;
    }

    public List<Long> findIdsMatching(String text) {
        List<Long> result = new ArrayList<Long>();
        if (table == null) {
            return result;
        }
        // Skips the LIKE query when the table has no rows.
        if (!hasEntries()) {
            return result;
        }
        // Wraps the text in % so it matches anywhere in the value, for example beach becomes
        // %beach%; the clause's backslash escape lets a caller match a literal % or _ by prefixing
        // it with a backslash.
        text = "%"+text+"%";
        RecordCursor cursor = null;
        try {
            table.open();
            String[] columns = new String[] {"metadata_item_id"};
            String selection = "facebook_album LIKE ? ESCAPE '\\' OR facebook_publisher LIKE ? ESCAPE '\\' ";
            String[] selectionValues = new String[] {text, text};

            // Returns only metadata_item_id, with the same pattern bound to both album and
            // publisher, so an item matching either column is included.
            cursor = table.queryRows(columns, null, selection, selectionValues, null, null, null, null, null, true);
            while(cursor.hasMoreElements()) {
                StorageRecord record = cursor.nextElement();
                result.add(record.getLong(record.getColumnIndex("metadata_item_id")));
            }
        } catch (IOException e) {
        } finally {
            try {
                table.close();
            } catch (IOException e) {
                // Ignored
            }
            try {
                cursor.close();
            } catch (Exception e) {

            }
        }
        return result;
    }

    public FacebookMetadataStore(String sourceName) {
        String tableName = facebookTableName(sourceName);
        // The cast relies on the service locator returning an ExtendableTable for this name.
        ExtendableTable t = (ExtendableTable) ServiceLocator.openSortedTable(tableName, COLUMNS, COLUMN_TYPES, 0, true);
        table = t;
    }
}
