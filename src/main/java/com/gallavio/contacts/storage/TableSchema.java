/*
 * Subclasses the storage table schema only to offer field-named aliases. Each method forwards to
 * the matching column method of the base class, so a field's index, name, type, or flag array is
 * exactly that column's. The constructor passes every argument through unchanged.
 */
package com.gallavio.contacts.storage;

/**
 * The schema of a contacts table: the storage table schema, read with field names.
 */
public class TableSchema extends com.gallavio.client.storage.TableSchema {

    public TableSchema(String tableName, String[] fieldNames, int[] fieldTypes, int[] indexFlags,
            int keyIndex, boolean autoIncrement) {
        super(tableName, fieldNames, fieldTypes, indexFlags, keyIndex, autoIncrement);
    }

    public int getFieldCount() {
        return getColumnCount();
    }

    public int getFieldIndex(String fieldName) {
        return getColumnIndex(fieldName);
    }

    public String getFieldName(int fieldIdx) {
        return getColumnName(fieldIdx);
    }

    public int getFieldType(int fieldIdx) {
        return getColumnType(fieldIdx);
    }

    public int[] getFieldTypes() {
        return getColumnTypes();
    }

    public int[] getIndexFlags() {
        return getColumnFlags();
    }
}
