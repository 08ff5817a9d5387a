/*
 * Stores which items belong to which labels in the labels_membership table, one row per item guid
 * and label id. It answers lookups in both directions and searches by label name through a join
 * with the labels table. The constructor opens the table through the ServiceLocator and then adds
 * two indexes. The list queries open the table, read a cursor and close both in a finally block;
 * read errors leave an empty or partial list instead of throwing.
 */
package com.gallavio.client.source;

import com.gallavio.client.storage.RecordCursor;
import com.gallavio.client.storage.ExtendableTable;
import com.gallavio.client.storage.FilterCriteria;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.platform.ServiceLocator;

public class LabelsMembership {

    /**
     * The types array pairs with these names by position, so the two arrays must stay in the same
     * order.
     */
    protected static final String[] columnNames = {"_id", "item_guid", "label_id"};
    protected static final int[] columnTypes = {1, 0, 1};

    private ExtendableTable table;

    public LabelsMembership() {
        createTable();
        createIndexes();
    }

    private void createIndexes() {
        try {
            table.open();
            // The composite index serves lookups by item guid and by guid plus label, and the
            // second index serves lookups by label id alone. A failure is only logged, so queries
            // still run without the indexes.
            table.executeSql("CREATE INDEX IF NOT EXISTS " + "membership" + "_" + "item_guid" + "_index ON " + table.getTableName() + "(" + "item_guid" + "," + "label_id" + ");");
            table.executeSql("CREATE INDEX IF NOT EXISTS " + "membership" + "_" + "label_id" + "_index ON " + table.getTableName() + "(" + "label_id" + ");");
        } catch (Exception e) {
            Log.warn("LabelsMembership", "Failed to create item guid index on table: " + table.getTableName());
        }
    }

    public static String getJoinCondition(Table table) {
        String tableName = table.getTableName();
        // Builds "membership.item_guid = <table>.guid"; for example, a table named items gives
        // "membership.item_guid = items.guid".
        return new StringBuffer()
                .append("membership")
                .append(".")
                .append("item_guid")
                .append(" = ")
                .append(tableName)
                .append(".")
                .append("guid")
                .toString();
    }

    private void createTable() {
        table = (ExtendableTable) ServiceLocator.openSortedTable("labels_membership", columnNames, columnTypes, 0, true);
    }

    public int countMembership(long labelLocalId) {
        FilterCriteria criteria = table.newCriteria();
        criteria.setColumns(new String[]{"label_id", "item_guid"});
        // Matches rows whose label_id equals the given local id; the result is the number of
        // matching rows, and an IOException leaves it at 0.
        criteria.addCondition(table.getColumnIndex("label_id"), true, 0, Long.valueOf(labelLocalId));

        RecordCursor cursor = null;
        int count = 0;
        try {
            table.open();
            cursor = table.selectWithFlag(criteria, true);
            count = cursor.getCount();
            table.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return count;
    }

    public List<Long> getLabelIdsForItem(String itemGuid) {
        List<Long> result = new ArrayList();

        RecordCursor cursor = null;
        try {
            table.open();
            // The guid is bound as a parameter, and the loop skips label ids already collected,
            // which keeps first-seen order.
            cursor = table.queryRows(new String[]{"label_id"}, null, "item_guid = ?", new String[]{String.valueOf(itemGuid)}, null, null, null, null, null, true);
            while (cursor.hasMoreElements()) {
                StorageRecord membershipRecord = cursor.nextElement();
                Long labelId = membershipRecord.getLong(membershipRecord.getFieldIndex("label_id"));
                if (!result.contains(labelId)) {
                    result.add(labelId);
                }
            }
        } catch (IOException e) {
        } finally {
            try {
                table.close();
            } catch (IOException e) {
            }

            try {
                // If the query never produced a cursor, closing the null one fails and is caught
                // here along with any other close failure.
                cursor.close();
            } catch (Exception e) {
            }
        }

        return result;
    }

    public List<String> getItemGuidsForLabel(Long labelId) {
        List<String> result = new ArrayList();

        RecordCursor cursor = null;
        try {
            table.open();
            // The label id is written straight into the selection; null guids and repeats are
            // skipped.
            cursor = table.queryRows(new String[]{"item_guid"}, null, "label_id=" + labelId, null, null, null, null, null, null, true);
            while (cursor.hasMoreElements()) {
                StorageRecord membershipRecord = cursor.nextElement();
                String itemUid = membershipRecord.getString(membershipRecord.getFieldIndex("item_guid"));
                if (itemUid != null && !result.contains(itemUid)) {
                    result.add(itemUid);
                }
            }
        } catch (IOException e) {
        } finally {
            try {
                table.close();
            } catch (IOException e) {
            }

            try {
                cursor.close();
            } catch (Exception e) {
            }
        }

        return result;
    }

    public List<String> getItemGuidsByName(Labels labels, String labelNamePattern) {
        // Restricts the search to labels of the DEFAULT origin.
        return searchItemGuids(labels, labelNamePattern, Labels.Origin.DEFAULT.toString());
    }

    public List<String> searchItemGuids(Labels labels, String labelNamePattern, String labelOrigin) {
        List<String> result = new ArrayList();

        // Wraps the pattern for a substring match, so "beach" becomes "%beach%". Percent,
        // underscore and backslash inside the pattern are not escaped here, so a caller who wants
        // them matched literally must escape them with a backslash.
        String patternSurroundByPercent = "%" + labelNamePattern + "%";

        boolean labelOriginExists = StringUtils.isNotEmpty(labelOrigin);
        // The argument array must match the placeholders: one argument when no origin is given,
        // two when the origin clause is added.
        String[] selectionArgs = labelOriginExists ? new String[]{patternSurroundByPercent, labelOrigin} : new String[] {patternSurroundByPercent};
        RecordCursor cursor = null;

        try {
            table.open();

            String labelsTableName = labels.getLabelsTable().getTableName();
            String[] projection = new String[]{"item_guid"};

            // Joins membership rows to labels through labels._id = label_id.
            String selection = labelsTableName + ".name LIKE ? ESCAPE '\\' AND " + labelsTableName + "." + "_id" + " = " + "label_id";
            if (labelOriginExists)
                selection += " AND origin LIKE ? ESCAPE '\\' ";

            String from = table.getTableName() + ", " + labelsTableName;
            String orderBy = null;

            cursor = table.queryRows(projection, null,
                    selection, selectionArgs, from, null, null, orderBy, null, true);

            while (cursor.hasMoreElements()) {
                StorageRecord membershipRecord = cursor.nextElement();
                String itemUid = membershipRecord.readString(membershipRecord.getFieldIndex("item_guid"));
                if (!result.contains(itemUid))
                    result.add(itemUid);
            }
        } catch (IOException e) {
            // The failure is only logged, and any guids read before it are still returned.
            Log.warn("LabelsMembership", "Failed to search item guids by label name");
        } finally {
            try {
                table.close();
            } catch (IOException e) {
            }

            try {
                cursor.close();
            } catch (Exception e) {
            }
        }

        return result;
    }

    public Table getTable() {
        return table;
    }
}
