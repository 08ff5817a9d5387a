/*
 * Describes one table: its column names, types and flags, the key position and whether the key is
 * auto-incremented. Lookups translate between column names and indexes. projectColumnsAs derives a
 * narrower schema for a subset of columns. The arrays are kept as given, so callers share them
 * with the schema.
 */
package com.gallavio.client.storage;

/**
 * Schema for a generic Table
 * 
 *
 */
public class TableSchema {

    
    private String tableName;
    private String[] columnNames;
    private int[] columnTypes;
    private int[] columnFlags;
    private int columnCount;
    private int keyIndex;
    private boolean autoIncrement;

    public TableSchema(
            String tableName,
            String[] columnNames,
            int[] columnTypes,
            int[] columnFlags,
            int keyIndex,
            boolean autoIncrement
    ) {
        this.tableName = tableName;
        this.columnNames = columnNames;
        this.columnTypes = columnTypes;
        this.columnFlags = columnFlags;
        // The column count comes from the types array, so the name and flag arrays must be at
        // least this long.
        this.columnCount = columnTypes.length;
        this.keyIndex = keyIndex;
        this.autoIncrement = autoIncrement;
    }

    /**
     * Matching is exact and case-sensitive, unlike getColumnIndex.
     */
    public boolean hasColumn(String columnName) {
        boolean hasColumn = false;
        for(int i=0; i<columnCount; ++i) {
            if(columnName.equals(getColumnName(i))) {
                hasColumn = true;
                break;
            }
        }
        return hasColumn;
    }

    public TableSchema projectColumns(String[] proJection) {
        return projectColumnsAs(proJection,proJection);
    }

    /**
     * Each projected name is looked up here. An unknown name throws IllegalArgumentException from
     * getColumnIndex.
     */
    public TableSchema projectColumnsAs(String[] proJection, String[]asMapping) {
        // A null projection means all columns, so this schema itself is returned.
        if(proJection == null) return this;
        int len = proJection.length;
        int[] projectionTypes = new int[len];
        int[] projectionFlags = new int[len];
        int projectionKeyIndex = -1;
        for(int i=0; i<len; ++i) {
            int columnIndex = getColumnIndex(proJection[i]);
            projectionTypes[i] = getColumnType(columnIndex);
            projectionFlags[i] = getColumnFlag(columnIndex);
            // The key index becomes the position of the key inside the projection, or stays -1 if
            // the key is not projected. For example, projecting {"value"} from {key, value} gives
            // key index -1.
            if(columnIndex == getKeyIndex()) {
                projectionKeyIndex = i;
            }
        }
        // Names come from asMapping, so aliases replace the original names, while types and flags
        // follow the projected columns.
        return new TableSchema(
                getTableName(),
                asMapping,
                projectionTypes,
                projectionFlags,
                projectionKeyIndex,
                isAutoIncrement()
        );
    }

    // Getters
    public int getColumnCount() {
        return columnCount;
    }
    
    public boolean isAutoIncrement() {
        return autoIncrement;
    }    
    
    /**
     * Generalize the concept of SQL constraint label
     */
    public int getColumnFlag(int columnIdx) {
        if(columnIdx >= columnCount) {
            throw new IllegalArgumentException("Invalid index");
        }
        // A schema built without flags reports 0 for every column.
        if(columnFlags != null) {
            return columnFlags[columnIdx];
        } else {
            return 0;
        }
    }

    /**
     * Matching ignores case and tolerates a table prefix and a COUNT wrapper. Example:
     * "m.COUNT(Value)" drops "m." to get "COUNT(Value)", is lowercased to "count(value)", and is
     * cut between index 6 and the last ")" to give "value".
     */
    public int getColumnIndex(String columnName) {
        String needle = columnName;

        // Only the text after the first dot is kept.
        if(needle.contains(".")) {
            int i = needle.indexOf(".");
            needle = needle.substring(i + 1);
        }
        
        needle = needle.toLowerCase();

        if(needle.contains("count(")) {
            int start = needle.indexOf("count(") + 6;
            int end = needle.lastIndexOf(")");
            needle = needle.substring(start, end);
        }

        for(int i=0; i<columnCount; ++i) {
            // The untrimmed original name is also compared, ignoring case, against each column.
            if(needle.equals(getColumnName(i).toLowerCase())
                    || columnName.equalsIgnoreCase(getColumnName(i))) {
                return i;
            }
        }
        // No match throws rather than returning -1.
        throw new IllegalArgumentException("Cannot find column named " + needle);
    }

    public String getColumnName(int columnIdx) {
        
        // Without stored names, names are generated from the index: "key" for the key column and,
        // for example, "value_2" for index 2.
        if(columnNames == null) {
            if(columnIdx == keyIndex) {
                return "key";
            } else {
                return "value_" + columnIdx;
            }
        }
        if(columnIdx >= columnCount) {
            throw new IllegalArgumentException("Invalid index");
        }
        return columnNames[columnIdx];
    }

    /**
     * Only indexes at or above the column count are rejected here, with the table name in the
     * message.
     */
    public int getColumnType(int columnIdx) {
        if(columnIdx >= columnCount) {
            throw new IllegalArgumentException("Invalid index: " + columnIdx + " of " +
                    columnCount + " on " + getTableName());
        }
        return columnTypes[columnIdx];
    }
    
    /**
     * Generalize the concept of SQL constraint label
     */
    public int[] getColumnFlags() {
        return columnFlags;
    }
    
    public int[] getColumnTypes() {
        return columnTypes;
    }
    
    public int getKeyIndex() {
        return keyIndex;
    }

    public String getTableName() {
        return tableName;
    }
    
}
