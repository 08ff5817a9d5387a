/*
 * Builds SQL statements for creating tables, and reads whole tables to dump them as text or check
 * whether they are empty. createTableSql only joins strings. dumpTable and isTableEmpty open the
 * given Table, query it through a RecordCursor and close the cursor when done.
 */
package com.gallavio.client.storage;

import com.gallavio.util.LogUtils;

import java.io.IOException;

public class TableUtils {

    /**
     * One column of a table definition for createTableSql; name and type are written into the SQL
     * exactly as given.
     */
    public static class ColumnDef {
        public String name;
        public String type;
        public boolean primaryKey;

        public ColumnDef(String name, String type, boolean primaryKey) {
            this.name = name;
            this.type = type;
            this.primaryKey = primaryKey;
        }
    };

    /**
     * Example: table "items" with columns (id, integer, true) and (title, text, false) gives
     * "CREATE TABLE IF NOT EXISTS items (id integer PRIMARY KEY AUTOINCREMENT, title text);". An
     * empty array gives empty parentheses.
     */
    public static String createTableSql(String tableName, ColumnDef [] columnDefinitions) {
        StringBuffer sql = new StringBuffer();
        sql.append("CREATE TABLE IF NOT EXISTS ");
        sql.append(tableName);
        sql.append(" (");
        for (int i = 0; i < columnDefinitions.length; ++i) {
            if (i > 0) {
                sql.append(", ");
            }
            ColumnDef columnDef = columnDefinitions[i];
            sql.append(columnDef.name);
            sql.append(" ");
            sql.append(columnDef.type);
            if (columnDef.primaryKey) {
                sql.append(" PRIMARY KEY");
                // The match is case-sensitive: only the exact type "integer" gets AUTOINCREMENT,
                // so "INTEGER" stays a plain primary key.
                if ("integer".equals(columnDef.type)) {
                    sql.append(" AUTOINCREMENT");
                }
            }
        }
        sql.append(");");
        return sql.toString();
    }

    /**
     * Reads all records from the given table and builds a String representation
     * @param table the table to be read
     * @return the String with the records of the table, one per line
     */
    public static String dumpTable(Table table) {
        if (table == null) {
            return "";
        }
        StringBuilder text = new StringBuilder();
        // Any Throwable from opening, reading metadata or querying is only logged, and the headers
        // and rows appended so far are still returned.
        try {
            table.open();
            // Write the headers
            for (int i = 0; i < table.getColumnCount(); i++) {
                text.append(table.getColumnName(i));
                if (i < (table.getColumnCount() - 1)) {
                    text.append(", ");
                }
            }

            // Write the data
            RecordCursor res = table.selectAll();
            try {
                while (res.hasMoreElements()) {
                    StorageRecord r = res.nextElement();
                    text.append("\n");
                    text.append(r.toString());
                }
            } finally {
                res.close();
            }
        } catch (Throwable ex) {
            LogUtils.error("TableUtils", "Cannot open and query metadata" + ex.getMessage());
        } finally {
            // Close errors are swallowed so they cannot hide the text already built.
            try {
                table.close();
            } catch (IOException ex) {
            }
        }

        return text.toString();
    }

    /**
     * Check if the given table is empty
     * @param table the table to be checked
     * @return true if the table has no records
     */
    public static boolean isTableEmpty(Table table) throws IOException {
        table.open();
        FilterCriteria emptyfilter = table.newCriteria();
        RecordCursor res = null;
        try {
            res = table.doSelect(emptyfilter, -1, true, 1, false);
            return !res.hasMoreElements();
        } finally {
            if (res != null) {
                try {
                    res.close();
                } catch(Exception e) {}
            }
        }
    }
}
