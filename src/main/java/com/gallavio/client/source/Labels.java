/*
 * Keeps the local table of labels: it opens the table with a fixed column layout, reads rows into
 * Label objects, and rewrites single columns such as name, dirty, deleted, item_count and set_id.
 * The nested Origin enum turns stored origin strings into origins, each with the sources it
 * supports and the capabilities it grants, and the static is...Origin helpers test a string
 * against it. Several methods build SQL text (order-by, filter and join fragments) that joins this
 * table with the label-items table held by the LabelsMembership instance. Two schema methods add
 * the cover_boundary and collaborative columns inside a transaction.
 */
package com.gallavio.client.source;

import app.mediametadata.MediaMetadataUtils;

import app.platform.ServiceLocator;

import com.gallavio.client.storage.RecordCursor;
import com.gallavio.client.storage.ExtendableTable;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.dal.CoverRepositoryImpl;
import com.gallavio.dal.LabelUserRepositoryImpl;
import com.gallavio.label.model.Cover;
import com.gallavio.util.LogUtils;
import com.gallavio.util.StringUtils;

import io.reactivex.Observable;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.sync.refresh.SourceRegistry;

public class Labels {

    /**
     * Origins that isDeletableOrigin accepts. Arrays.asList gives a fixed-size list, so adding or
     * removing entries at run time throws instead of changing it.
     */
    public static List<Origin> deletableOrigins = Arrays.asList(Origin.FLASHBACK, Origin.EVENT);

    protected Table labelsTable;
    /**
     * Owns the label-items table that links labels to item guids; getLabelItemsTable, the clause
     * builders and updateLabelItemCount all reach that table through it.
     */
    private LabelsMembership storageManager;

    /**
     * Other methods in this class read entries by position: [0] _id, [2] guid, [3] set_id, [5]
     * origin, [8] deleted, [11] suggested, [12] type, [13] collaborative. Inserting or reordering
     * names shifts those indexes and silently changes the SQL they build.
     */
    protected final static String[] columnNames = {
            "_id",              // 0 integer, KEY, ASC
            "name",             // 1 string
            "guid",             // 2 string
            "set_id",           // 3 integer
            "item_count",       // 4 integer
            "origin",           // 5 string
            "dirty",            // 6 integer
            "synchronized",     // 7 integer
            "deleted",          // 8 integer
            "last_updated",     // 9 integer
            "cover_id",         // 10 integer
            "suggested",        // 11 integer
            "type",             // 12 string
            "collaborative",    // 13 integer (0 or 1)
            "cover_boundary",   // 14 string
            "created"           // 15 integer
    };

    /**
     * Holds one flag per column, in the same order as columnNames, and is passed with it to
     * openSortedTable, so both arrays change together.
     */
    protected final static int[] columnFlags = {
            1,                  // 0 integer, KEY, ASC
            2,                  // 1 string
            0,                  // 2 string
            1,                  // 3 integer
            1,                  // 4 integer
            0,                  // 5 string
            1,                  // 6 integer
            1,                  // 7 integer
            1,                  // 8 integer
            1,                  // 9 integer
            1,                  // 10 integer
            1,                  // 11 integer
            0,                  // 12 string
            1,                  // 13 integer (0 or 1)
            0,                  // 14 string
            1                   // 15 integer
    };

    public Labels() {
        // The table is sorted on column index 0, which is _id.
        labelsTable = ServiceLocator.openSortedTable("labels", Labels.columnNames, Labels.columnFlags, 0, true);
        storageManager = new LabelsMembership();
    }

    /**
     * Any string that Origin.from rejects, null included, yields false instead of an exception.
     * Both "omh" in any letter case and the empty string count as DEFAULT.
     */
    public static boolean isDefaultOrigin(final String originString) {
        try {
            return Origin.DEFAULT.equals(Origin.from(originString));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Matches "face" in any letter case; null or unknown text gives false.
     */
    public static boolean isFaceOrigin(final String originString) {
        try {
            return Origin.FACE.equals(Origin.from((originString)));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The answer comes from deletableOrigins alone, not from each origin's capability set, so the
     * result is true only for "event" and "flashback" in any case.
     */
    public static boolean isDeletableOrigin(final String originString) {
        try {
            final Origin origin = Origin.from(originString);
            return deletableOrigins.contains(origin);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Each constant pairs its stored string, which toString returns, with its supported sources
     * and its granted capabilities. Constants listed with no capabilities, such as SHARED, TAGGED
     * and GEOLOCALIZED, end up with an empty set.
     */
    public enum Origin {
        DEFAULT(Constants.OMH, new Label.SupportedSource[] {
                Label.SupportedSource.GALLERY,
                Label.SupportedSource.FILES,
                Label.SupportedSource.MUSIC},
                Label.Capability.DELETE_LABEL, Label.Capability.ADD_ITEMS_TO_LABEL,
                Label.Capability.REMOVE_ITEMS_FROM_LABEL),

        GEOLOCALIZED(Constants.GEOLOCALIZED, new Label.SupportedSource[] {
                Label.SupportedSource.GALLERY
        }),

        EVENT(Constants.EVENT, new Label.SupportedSource[] {
                Label.SupportedSource.GALLERY
        }, Label.Capability.DELETE_LABEL, Label.Capability.REMOVE_ITEMS_FROM_LABEL),

        FLASHBACK(Constants.FLASHBACK, new Label.SupportedSource[] {
                Label.SupportedSource.GALLERY
        }, Label.Capability.DELETE_LABEL, Label.Capability.REMOVE_ITEMS_FROM_LABEL),

        SHARED(Constants.SHARED_LABEL, new Label.SupportedSource[] {
                Label.SupportedSource.GALLERY,
                Label.SupportedSource.FILES
        }),

        TAGGED(Constants.TAGGED, new Label.SupportedSource[] {
                Label.SupportedSource.GALLERY
        }),

        FACE(Constants.FACE, new Label.SupportedSource[] {
                Label.SupportedSource.GALLERY
        }, Label.Capability.DELETE_LABEL, Label.Capability.REMOVE_ITEMS_FROM_LABEL);

        public static class Constants implements Serializable {
            public static final String OMH = "omh";
            public static final String EVENT = "event";
            public static final String FLASHBACK = "flashback";
            public static final String GEOLOCALIZED = "geolocalized";
            public static final String SHARED_LABEL = "shared_label";
            public static final String FACE = "face";
            public static final String TAGGED = "tagged";
        }

        public static class InvalidOriginException extends Exception {
            public InvalidOriginException(String message) {
                super(message);
            }
        }

        /**
         * Lowercases before matching, so "EVENT" maps to EVENT. Both "omh" and "" map to DEFAULT,
         * so toString of the result need not equal the input. null and any other text throw
         * InvalidOriginException; the method never returns null.
         */
        public static Origin from(final String originString) throws InvalidOriginException {
            if (originString == null) {
                throw new InvalidOriginException("unsupported null origin");
            }
            switch (originString.toLowerCase()) {
                case Origin.Constants.EVENT: {
                    return EVENT;
                }
                case Origin.Constants.GEOLOCALIZED: {
                    return GEOLOCALIZED;
                }
                case Origin.Constants.FLASHBACK: {
                    return FLASHBACK;
                }
                case Origin.Constants.OMH: {
                    return DEFAULT;
                }
                case Origin.Constants.SHARED_LABEL:
                    return SHARED;
                case "":
                    return DEFAULT;
                case Origin.Constants.FACE:
                    return FACE;
                case Origin.Constants.TAGGED:
                    return TAGGED;
                default:
                    throw new InvalidOriginException("unsupported origin " + originString);
            }
        }

        /**
         * Fixed-size list in declaration order, backed by the array that values() returns.
         */
        public static List<Origin> getAllOrigins() {
            return Arrays.asList(Origin.values());
        }

        /**
         * Returns the set held by the constant itself, not a copy, so any change a caller makes is
         * seen by every later user of that constant.
         */
        public Set<Label.Capability> getCapabilities() {
            return capabilities;
        }
        /**
         * Returns the array given at construction, not a copy.
         */
        public Label.SupportedSource[] getSupportedSource() {
            return supportedSources;
        }


        private final String name;
        private Set<Label.Capability> capabilities = new HashSet<Label.Capability>();
        private Label.SupportedSource[] supportedSources = new Label.SupportedSource[0];

        /**
         * The varargs capabilities are copied into the set, while supportedSources is kept as the
         * array passed in.
         */
        Origin(final String name, final Label.SupportedSource[] supportedSources, final Label.Capability... capabilities) {
            this.name = name;
            this.capabilities.addAll(Arrays.asList(capabilities));
            this.supportedSources = supportedSources;
        }

        @Override
        public String toString() {
            return this.name;
        }

    }

    /**
     * Lets the Rx map step call orderByClause with one map entry: the key is the column name and
     * the value is true for ascending.
     */
    private static String sortClauseForEntry(String labelsTableName, Map.Entry<String, Boolean> item) throws Exception {
        return Labels.orderByClause(
                labelsTableName,
                item.getKey(),
                item.getValue()
        );
    }

    /**
     * Used as the reduce step, so per-column clauses are joined with commas in the map's iteration
     * order.
     */
    private static String joinClauses(String orderClause1, String orderClause2) throws Exception {
        return orderClause1 + ", " + orderClause2;
    }

    /**
     * Example: buildSingleOrderBy("labels", "name", true) gives "labels.name IS NULL OR
     * labels.name='', labels.name COLLATE LOCALIZED ASC".
     */
    public static String buildSingleOrderBy(final String tableName, final String metadataName, final boolean isAsc) {
        final LinkedHashMap<String, Boolean> metadataSorting = new LinkedHashMap<>();
        metadataSorting.put(metadataName, isAsc);
        return buildOrderBy(tableName, metadataSorting);
    }

    public static String buildOrderBy(
            final String labelsTableName,
            final LinkedHashMap<String, Boolean> metadataSorting) {
        // Each entry becomes one clause, and the clauses are reduced pairwise with commas.
        // LinkedHashMap keeps insertion order, so the first entry put in is the primary sort key.
        // An empty map reduces to nothing, and blockingGet then returns the empty string.
        return Observable.fromIterable(metadataSorting.entrySet())
                .map(item -> sortClauseForEntry(labelsTableName, item))
                .reduce((orderClause1, orderClause2) -> joinClauses(orderClause1, orderClause2))
                .blockingGet("");
    }

    /**
     * The first term sorts on a boolean expression that is false for filled values and true for
     * null or empty ones. Because that term has no direction of its own, filled rows lead in both
     * ASC and DESC mode, and the second term applies the localized collation in the chosen
     * direction.
     */
    private static String orderByClause(String labelsTableName, String metadataName, boolean isASC) {
        // Null and empty values are sorted after all the others
        String isNullSubQuery = labelsTableName + "." + metadataName + " IS NULL"
                + " OR "
                + labelsTableName + "." + metadataName + "=''";

        // metadataName is placed into the SQL text as is, so it must be a real column name.
        String subQuery = labelsTableName + "." + metadataName + " COLLATE LOCALIZED " + (isASC ? "ASC" : "DESC");

        String result = isNullSubQuery + ", " + subQuery;

        return result;
    }

    /**
     * Shared by setLabelDeleted and setLabelDirty to write one integer column of the row keyed by
     * labelId. A missing row is only logged and ends the method, and any exception is logged, not
     * thrown, so callers cannot tell whether the write happened.
     */
    private void updateLabelColumn(final long labelId, final String columnName, final long value) {
        Table table = getLabelsTable();
        StorageRecord record = null;
        RecordCursor cursor = null;
        try {
            table.open();
            // Get a cursor containing a single item whose id is labelId
            cursor = table.select(table.criteriaForKey(labelId));
            if (cursor.hasMoreElements()) {
                record = cursor.nextElement();
            }
            if (null == record) {
                // Item not found
                if (LogUtils.isLoggable(2)) {
                    LogUtils.debug("Labels", "Unable to retrieve label from table");
                }
                return;
            }
            int columnIndex = table.getColumnIndex(columnName);
            record.setValue(columnIndex, value);
            // update writes the changed record back; the cursor is closed in finally whether or
            // not this succeeds.
            table.update(record);
            table.close();
        } catch (Exception e) {
            if (LogUtils.isLoggable(2)) {
                LogUtils.error("Labels", "Unable to set value of \"" + columnName + "\" to " + value + " : ", e);
            }
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
    }

    /**
     * @return the label storage table manager
     */
    public LabelsMembership getStorageManager() {
        return storageManager;
    }

    public Table getLabelItemsTable() {
        return storageManager.getTable();
    }

    /**
     * A label with an empty type is reloaded by id to get its stored type. If no row has that id,
     * the method logs a warning and returns null.
     */
    public AbstractSource getPluginForLabel(SourceRegistry refreshRegistry, Label label) {
        if (StringUtils.isNullOrEmpty(label.getLabelType())) {
            label = getLabel(label.getId());
        }
        if (label == null) {
            LogUtils.warn("Labels", () -> labelNotFoundMessage());
            return null;
        }
        return getPluginForLabelType(refreshRegistry, label.getLabelType());
    }

    /**
     * Maps a label type to a sync source through a fixed numeric id. Only "gallery", "docs" and
     * "music" resolve; any other type, "collection" included, logs a warning and returns null.
     */
    public AbstractSource getPluginForLabelType(SourceRegistry refreshRegistry, String labelType) {
        AbstractSource source = null;
        switch (labelType) {
            case "gallery":
                source = refreshRegistry.getSyncSource(2048);
                break;
            case "docs":
                source = refreshRegistry.getSyncSource(256);
                break;
            case "music":
                source = refreshRegistry.getSyncSource(512);
                break;
            default:
                LogUtils.warn("Labels", () -> unknownLabelTypeMessage(labelType));
        }
        return source;
    }

    public Table getLabelsTable() {
        return labelsTable;
    }

    /** True when any label is flagged dirty (changed locally, not yet synced). */
    public boolean hasPendingChanges() {
        RecordCursor cursor = null;
        try {
            labelsTable.open();
            com.gallavio.client.storage.FilterCriteria criteria = new com.gallavio.client.storage.FilterCriteria();
            criteria.addCondition(labelsTable.getColumnIndex("dirty"), true, 0, 1);
            cursor = labelsTable.select(criteria);
            // Only the count is needed. The cursor is closed in finally, and a read failure
            // reports no pending changes instead of throwing.
            return cursor.getCount() > 0;
        } catch (IOException e) {
            LogUtils.warn("Labels", () -> "Cannot read pending label changes: " + e.getMessage());
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /** Syncs the labels with the server, as a labels push does (LabelPushHandler). */
    public void reload() {
        // A new LabelsSyncManager is created on each call, so this class keeps no sync state
        // between reloads.
        new LabelsSyncManager().syncLabels();
    }

    /**
     * Derives a label type from the item kinds. ["picture"], ["video"] or exactly picture plus
     * video give "gallery"; ["audio"] gives "music"; ["file"] gives "docs"; null or empty gives
     * null. Anything else gives "collection". Example: ["picture","audio"] has two entries but is
     * not picture plus video, so the result is "collection".
     */
    public static String labelTypeFromSources(final List<String> sources) {
        if (null == sources || sources.isEmpty()) {
            return null;
        }

        if (sources.size() > 1) {
            if (sources.size() == 2 && sources.contains("picture") && sources.contains("video")) {
                return "gallery";
            } else {
                return "collection";
            }
        } else if (sources.get(0).equals("picture") || sources.get(0).equals("video")) {
            return "gallery";
        } else if (sources.get(0).equals("audio")) {
            return "music";
        } else if (sources.get(0).equals("file")) {
            return "docs";
        }
        return "collection";
    }

    /**
     * Uses the same lookup-then-update steps as updateLabelColumn, but writes the string name
     * column. The cursor is closed right after reading, before the update. A missing row and any
     * error are only logged, and only the name column is written.
     */
    public void renameLabel(long labelId, String newName) {
        Table table = getLabelsTable();
        StorageRecord record = null;
        try {
            table.open();
            RecordCursor cursor = table.select(table.criteriaForKey(labelId));
            try {
                if (cursor.hasMoreElements()) {
                    record = cursor.nextElement();
                }
            } finally {
                cursor.close();
            }
            if (null == record) {
                // Item not found
                if (LogUtils.isLoggable(2)) {
                    LogUtils.debug("Labels", "Unable to retrieve label from table");
                }
                return;
            }
            int columnIndex = table.getColumnIndex("name");
            record.setString(columnIndex, newName);
            table.update(record);
            table.close();
        } catch (Exception e) {
            if (LogUtils.isLoggable(2)) {
                LogUtils.error("Labels", "Unable to rename label locally", e);
            }
        }
    }

    /**
     * Empties the labels table, then the label-items table, then resets the label-user repository.
     * An exception at any step skips the steps after it and is only logged. The labels table is
     * closed in finally even after a failure.
     */
    public void resetLabels() {
        try {
            labelsTable.open();
            labelsTable.clearTable();
            Table itemsLabelsTable = getLabelItemsTable();
            itemsLabelsTable.open();
            itemsLabelsTable.clearTable();
            LabelUserRepositoryImpl.getInstance().reset();
        } catch (Exception e) {
            LogUtils.error("Labels", "Failed to reset labels table", e);
        } finally {
            try {
                labelsTable.close();
            } catch (Exception ignored) {
                // ignore this one.
            }
        }
    }

    /**
     * The membership count is taken outside the try, so a failure there reaches the caller. The
     * item_count write happens inside the try, where any failure, a missing row included, is only
     * logged as a warning.
     */
    public void updateLabelItemCount(long labelId) {
        int count = storageManager.countMembership(labelId);
        try {
            Table table = labelsTable;
            table.open();
            StorageRecord record = MediaMetadataUtils.getItemByKey(labelId, table);
            int columnIndex = record.columnIndex("item_count");
            record.setValue(columnIndex, count);
            table.update(record);
        } catch (Exception e) {
            // Ignore this one
            LogUtils.warn("Labels", () -> labelCountErrorMessage());
        }
    }

    /**
     * Makes a record for the label's id with newRecordForKey instead of reading the row first,
     * sets only set_id, and updates. Unlike the other writers here, it logs errors and then
     * rethrows them.
     */
    public void updateLabelSetId(Label label) throws Exception {
        Table table = getLabelsTable();
        try {
            table.open();
            StorageRecord record = table.newRecordForKey(label.getId());
            int columnIndex = record.columnIndex("set_id");
            record.setValue(columnIndex, label.getSetId());
            table.update(record);
        } catch (Exception e) {
            LogUtils.error("Labels", () -> updateSetIdErrorMessage(), e);
            throw e;
        }
    }

    /**
     * Adds the string column cover_boundary with a null default inside a transaction that is
     * committed only after the column exists. endTransaction runs in every case, and its
     * IOException is dropped so it cannot hide the original error, which is rethrown.
     */
    public void addCoverBoundaryColumn() throws Exception {
        ExtendableTable t = (ExtendableTable)labelsTable;
        t.open();
        t.beginTransaction();
        try {
            t.addColumnWithDefault("cover_boundary", "string", null);
            t.commitTransaction();
        } catch (Exception e) {
            LogUtils.error("Labels", () -> coverBoundaryErrorMessage(), e);
            throw e;
        } finally {
            try {
                t.endTransaction();
            } catch (IOException ignored) {}
        }
    }

    /**
     * Follows the same transaction steps as addCoverBoundaryColumn, adding collaborative as a long
     * with default "0", which toLabel reads as not collaborative.
     */
    public void addCollaborativeColumn() throws Exception {
        ExtendableTable t = (ExtendableTable)labelsTable;
        t.open();
        t.beginTransaction();
        try {
            t.addColumnWithDefault("collaborative", "long", "0");
            t.commitTransaction();
        } catch (Exception e) {
            LogUtils.error("Labels", () -> collaborativeErrorMessage(), e);
            throw e;
        } finally {
            try {
                t.endTransaction();
            } catch (IOException ignored) {}
        }
    }

    public void setLabelDeleted(long labelId, boolean deleted) {
        // Stores true as 1 and false as 0; failures follow updateLabelColumn and are only logged.
        updateLabelColumn(labelId, "deleted", (deleted) ? 1 : 0);
    }

    public void setLabelDirty(long labelId, boolean dirty) {
        updateLabelColumn(labelId, "dirty", (dirty) ? 1 : 0);
    }

    /**
     * Builds a WHERE fragment for a query that selects from both the labels and label-items
     * tables. Example: origins {"event"}, no type, no shared search and excludeLabelId -1 give
     * "<labels>.origin IN ('event') AND <items>.label_id=<labels>._id AND <labels>.deleted = 0".
     */
    public String buildFilterClause(
            final String[] origins,
            final String labelType,
            final boolean shouldSearchOnSharedCollaborative,
            final long excludeLabelId) {
        Table labeItemsTable = getLabelItemsTable();
        String labelsTableName = labelsTable.getTableName();
        String labelItemsTableName = labeItemsTable.getTableName();
        StringBuffer filterlabelsBuffer = new StringBuffer();
        // This parenthesis is closed in the shared branch below, so the OR joins only the origin
        // test and the shared-collaborative test, not the AND conditions that follow.
        if (shouldSearchOnSharedCollaborative) {
            filterlabelsBuffer.append("( ");
        }
        filterlabelsBuffer.append(labelsTableName)
                .append('.')
                .append(Labels.columnNames[5])
                .append(" IN (");
        for (int i = 0; i < origins.length; i++) {
            if (i > 0) {
                filterlabelsBuffer.append(",");
            }
            // Each origin is quoted through sqlLiteral, which doubles embedded single quotes.
            filterlabelsBuffer.append(sqlLiteral(origins[i]));
        }
        filterlabelsBuffer.append(") ");
        if (shouldSearchOnSharedCollaborative) {
            filterlabelsBuffer.append("OR ( ")
                    .append(labelsTableName)
                    .append('.')
                    .append(Labels.columnNames[5])
                    .append(" = ")
                    .append("\"")
                    .append(Origin.SHARED.toString())
                    .append("\"")
                    .append(" AND ")
                    .append(labelsTableName)
                    .append('.')
                    .append(Labels.columnNames[13])
                    .append(" = 1")
                    .append(" )) ");
        }
        filterlabelsBuffer.append("AND ");
        if (StringUtils.isNotEmpty(labelType)) {
            // labelType is matched with LIKE, so any % or _ inside it act as wildcards.
            filterlabelsBuffer.append(Labels.columnNames[12])
                    .append(" LIKE ")
                    .append(sqlLiteral(labelType))
                    .append(" AND ");
        }
        filterlabelsBuffer.append(labelItemsTableName)
                .append('.')
                .append("label_id")
                .append('=')
                .append(labelsTableName)
                .append('.')
                .append(Labels.columnNames[0])
                .append(" AND ")
                .append(labelsTableName)
                .append('.')
                .append(Labels.columnNames[8])
                .append(" = 0");
        // When "tagged" is among the origins, suggested = 1 is ANDed onto the whole clause, so it
        // also filters rows of the other listed origins.
        if (hasTaggedOrigin(origins)) {
            filterlabelsBuffer.append(" AND ")
                    .append(labelsTableName)
                    .append('.')
                    .append(Labels.columnNames[11])
                    .append(" = 1");
        }
        // A negative excludeLabelId, such as -1, turns the exclusion off; 0 and above exclude that
        // _id.
        if (excludeLabelId >= 0) {
            filterlabelsBuffer.append(" AND ")
                    .append(labelsTableName)
                    .append('.')
                    .append(Labels.columnNames[0]) //_id
                    .append(" != ")
                    .append(excludeLabelId);
        }
        return filterlabelsBuffer.toString();

    }

    /**
     * Takes no parameters: labels are joined to label-items on label_id, limited to rows that are
     * not deleted, of type gallery or docs, and either shared or default with set_id other than
     * -1.
     */
    public String buildItemLabelJoinClause() {
        List<String> types = new ArrayList<String>();
        types.add("gallery");
        types.add("docs");

        Table labeItemsTable = getLabelItemsTable();
        String labelsTableName = labelsTable.getTableName();
        String labelItemsTableName = labeItemsTable.getTableName();
        StringBuffer filterlabelsBuffer = new StringBuffer();
        filterlabelsBuffer.append(labelsTableName)
                .append('.')
                .append(Labels.columnNames[0]) //_id
                .append('=')
                .append(labelItemsTableName)
                .append('.')
                .append("label_id")
                .append(" AND ")
                .append(labelsTableName)
                .append('.')
                .append(Labels.columnNames[8])
                .append(" = 0 AND ")
                .append(labelsTableName)
                .append('.')
                .append(Labels.columnNames[12])
                .append(" IN (");
        for (int i = 0; i < types.size(); i++) {
            if (i > 0) {
                filterlabelsBuffer.append(", ");
            }
            // The type values are fixed words, wrapped in double quotes here instead of going
            // through sqlLiteral.
            filterlabelsBuffer.append("\"")
                    .append(types.get(i))
                    .append("\"");
        }

        // add "AND (origin = shared OR (origin = default AND set_id <> -1))"
        filterlabelsBuffer.append(") AND ");
        // Origin.SHARED and Origin.DEFAULT append through toString, so the text reads
        // "shared_label" and "omh".
        filterlabelsBuffer.append("(").append(labelsTableName)
                .append('.')
                .append(Labels.columnNames[5])
                .append(" = \"")
                .append(Origin.SHARED)
                .append("\"").append(" OR ");
        filterlabelsBuffer.append("(").append(labelsTableName)
                .append('.')
                .append(Labels.columnNames[5])
                .append(" = \"")
                .append(Origin.DEFAULT)
                .append("\"")
                .append(" AND ")
                .append(labelsTableName)
                .append('.')
                .append(Labels.columnNames[3])
                .append(" <> -1))"); // Close the statement

        return filterlabelsBuffer.toString();
    }

    /**
     * Wraps a value as a single-quoted SQL string and doubles each single quote, so it's becomes
     * 'it''s'. null becomes the bare keyword NULL, which never matches in an = test or an IN list.
     */
    private static String sqlLiteral(String value) {
        if (value == null) {
            return "NULL";
        }
        return "'" + value.replace("'", "''") + "'";
    }

    /**
     * Compares exactly against "tagged". Unlike Origin.from, letter case matters here, so "TAGGED"
     * does not match.
     */
    private boolean hasTaggedOrigin(String[] origins) {
        for (String origin : origins) {
            if (Origin.TAGGED.toString().equals(origin)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads every column by name, so column order does not matter here. A null item_count becomes
     * 0, and collaborative is true only when it is stored as exactly 1; null counts as false. The
     * cover is built from the same record by the cover repository.
     */
    public static Label toLabel(final StorageRecord record) {
        final Long itemCount = (Long) record.getLong(record.columnIndex("item_count"));
        final Long collaborative = (Long) record.getLong(record.columnIndex("collaborative"));
        final long DEFAULT_ITEM_COUNT = 0;
        Long itemCountNotNull = (null == itemCount) ? DEFAULT_ITEM_COUNT : itemCount;
        boolean c = (null != collaborative) && collaborative == 1;
        final Cover cover = CoverRepositoryImpl.getInstance().getCoverFromCursor(record);
        return new Label(
                (Long)record.getId(),
                record.getString(record.columnIndex("guid")),
                record.getString(record.columnIndex("name")),
                record.getLong(record.columnIndex("set_id")),
                record.getString(record.columnIndex("origin")),
                cover,
                record.getString(record.columnIndex("type")),
                itemCountNotNull.intValue(),
                c
        );
    }

    /**
     * Returns null when no row has this key; otherwise returns the converted label.
     */
    public Label getLabel(long labelId) {
        StorageRecord labelRecord = getLabelRecord(labelId);
        if (labelRecord == null) {
            return null;
        }
        return toLabel(labelRecord);
    }

    /**
     * Looks up by the guid column and converts the first matching row; gives null when none
     * matches.
     */
    public Label getLabelByGuid(String guid) {
        StorageRecord labelRecord = MediaMetadataUtils.findFirstItem(
                Labels.columnNames[2], // guid
                guid,
                labelsTable
        );
        if (labelRecord == null) {
            return null;
        }
        return toLabel(labelRecord);
    }

    public StorageRecord getLabelRecord(long labelId) {
        StorageRecord record = MediaMetadataUtils.getItemByKey(labelId, labelsTable);
        return record;
    }

    /**
     * Returns a Collection of Labels matched from the DB. This code retrieves the item JoinResult with
     * the corresponding label.
     * @param itemGuid given an item guid
     * @param labelOrigins label origins
     * @return a Collections of Labels the item is owned by
     */
    public List<Label> getLabelsForItem(String itemGuid,
                                        List<String> labelOrigins) {

        LogUtils.debug("Labels", () -> loadingLabelsMessage(itemGuid));

        RecordCursor labelsCursor = null;
        try {
            final Table labelsTable = this.getLabelsTable();
            final Table itemLablesTable = this.getLabelItemsTable();

            StringBuilder queryWhereClauseBuilder = new StringBuilder();
            // With null or empty origins the origin filter is left out, and labels of every origin
            // match.
            if (labelOrigins != null && !labelOrigins.isEmpty()) {
                // labels.origin IN (?, ?, ?)
                queryWhereClauseBuilder.append(labelsTable.getTableName())
                        .append('.')
                        .append(columnNames[5]) // origin
                        .append(" IN (");
                for (int i = 0; i < labelOrigins.size(); i++) {
                    if (i > 0) {
                        queryWhereClauseBuilder.append(",");
                    }
                    queryWhereClauseBuilder.append(sqlLiteral(labelOrigins.get(i)));
                }
                queryWhereClauseBuilder.append(") ");
                queryWhereClauseBuilder.append("AND ");
            }

            // label items' label_id = labels._id
            queryWhereClauseBuilder.append(itemLablesTable.getTableName())
                    .append('.')
                    .append("label_id")
                    .append(" = ")
                    .append(labelsTable.getTableName())
                    .append('.')
                    .append(Labels.columnNames[0]); // "_id"

            // AND label items' item_guid = itemGuid
            queryWhereClauseBuilder.append(" AND ")
                    .append(itemLablesTable.getTableName())
                    .append('.')
                    .append("item_guid")
                    .append(" = ")
                    .append(sqlLiteral(itemGuid));

            // Both tables are opened before the query because its FROM lists both and the WHERE
            // clause acts as the join.
            labelsTable.open();
            itemLablesTable.open();

            String whereClause = queryWhereClauseBuilder.toString();
            String labelsTableName = labelsTable.getTableName();
            String itemLabelsTableName = itemLablesTable.getTableName();
            final String[] columns = null;
            // Passing null columns selects all of them. The distinct flag drops duplicate result
            // rows, such as when the item has more than one membership row for the same label.
            labelsCursor = labelsTable.queryRows(columns,
                    null, whereClause,
                    null,
                    labelsTableName + ", " + itemLabelsTableName, // from
                    labelsTableName + "." + columnNames[0], // "_id" in labels table
                    null,
                    null,
                    null,
                    /*distinct*/true);

            List<Label> labels = new ArrayList<>();
            while (labelsCursor.hasMoreElements()) {
                StorageRecord record = labelsCursor.nextElement();
                // Null records are skipped instead of being converted.
                if (record != null) {
                    Label label = toLabel(record);
                    labels.add(label);
                }
            }
            return labels;
        } catch (Exception ex) {
            LogUtils.error("Labels", () -> errorGettingLabelsMessage(itemGuid), ex);
        } finally {
            if (labelsCursor != null) {
                labelsCursor.close();
            }
        }
        // Reached only after a failure, which was logged above, so callers get the same empty list
        // for an error as for an item with no labels.
        return new ArrayList<>();
    }

    /**
     * These builders are passed to LogUtils as lambdas, so each text is formed only when its
     * lambda is called.
     */
    private static String loadingLabelsMessage(String itemGuid) {
        return "Loading labels given an item guid and origins: "
                +"itemGuid: "+ itemGuid;
    }

    private static String errorGettingLabelsMessage(String itemGuid) {
        return "Error getting the labels from DB by item guid: " + itemGuid;
    }

    private static String unknownLabelTypeMessage(String labelType) {
        return "Cannot get the SourcePlugin for the label because the labelType is unknown: " + labelType;
    }

    private static String coverBoundaryErrorMessage() {
        return "Error adding 'cover_boundary' column to database.";
    }

    private static String collaborativeErrorMessage() {
        return "Error adding 'collaborative' column to database.";
    }

    private static String labelNotFoundMessage() {
        return "getLabel from DB returned null: label cannot be found!";
    }

    private static String labelCountErrorMessage() {
        return "Error while updating label count";
    }

    private static String updateSetIdErrorMessage() {
        return "Error updating the label setId";
    }
}
