/*
 * Adds schema changes to Table: subclasses supply executeSql, and the two add methods build ALTER
 * TABLE statements from getTableName and hand them to it.
 */
package com.gallavio.client.storage;

import java.io.IOException;

/**
 * Allow modifying existing tables.
 * 
 *
 */
public abstract class ExtendableTable extends Table {

    /**
     * Runs a raw DDL statement against the store; any IOException passes straight out of addColumn
     * and addColumnWithDefault.
     */
    public abstract void executeSql(String ddl) throws IOException;

    /**
     * The first constructor passes no flags, so getColumnFlag returns 0 for every column; the
     * second keeps per-column flags.
     */
    public ExtendableTable(String tableName, String[] columnNames,
            int[] columnTypes, int keyIndex, boolean identity) {
        super(tableName, columnNames, columnTypes, keyIndex, identity);
    }

    public ExtendableTable(
        String tableName, String[] columnNames, int[] columnTypes, int[] columnFlags, int keyIdx, boolean identity
    ) {
        super(tableName, columnNames, columnTypes, columnFlags, keyIdx, identity);
    }


    public void addColumn(String columnName, String columnTypeName) throws IOException {
        // Name and type go in verbatim, e.g. ("rating", "INTEGER") on table media gives "ALTER
        // TABLE media ADD rating INTEGER;".
        executeSql(
                String.format("ALTER TABLE %s ADD %s %s;",
                        getTableName(),
                        columnName,
                        columnTypeName
                        )
            );
    }

    public void addColumnWithDefault(String columnName, String columnTypeName, String columnDefault) throws IOException {
        // The default is inserted unquoted, so a text default must carry its own quotes, e.g.
        // "'none'" yields "DEFAULT 'none';".
        executeSql(
                String.format("ALTER TABLE %s ADD %s %s DEFAULT %s;",
                        getTableName(),
                        columnName,
                        columnTypeName,
                        columnDefault
                        )
            );
    }
}
