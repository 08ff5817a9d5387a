/*
 * Persistent string-to-string map built on a two-column Table, with optional encryption of values
 * through CryptoUtils. get reads the row whose key matches, and put chooses between update and
 * insert by calling get first. Every public method opens the table, catches and logs failures
 * instead of throwing, and closes the table in a finally block.
 */
package com.gallavio.client.storage;

import crypto.CryptoUtils;
import app.platform.ServiceLocator;

import com.gallavio.util.LogUtils;

/**
 * Persistent map of key-value string pairs
 * 
 *
 */
public class StringKeyValueTable {

    /**
     * Both columns use type 0. Flag 1 marks the key column at index 0, which the constructor
     * passes as the key index with no auto-increment.
     */
    private static final String[] columnNames    = { "key",  "value" };
    private static final int[] columnTypes       = { 0, 0 };
    protected static final int[] columnFlags     = { 1, 0 };

    private Table table;
    private boolean encrypted;

    public StringKeyValueTable(String tableName, boolean encrypted) {
        this.encrypted = encrypted;
        table = ServiceLocator.openTable(
            tableName, columnNames, columnTypes, columnFlags, 0, false 
        );
    }

    /**
     * Both helpers use the same fixed password, so a value written by encrypt is read back by
     * decrypt.
     */
    private String decrypt(String value) throws Exception {
        return CryptoUtils.decrypt(value, "<encryption-password>");
    }

    private String encrypt(String value) throws Exception {
        return CryptoUtils.encrypt(value, "<encryption-password>");
    }

    /**
     * Returns null both when the key has no row and when reading fails. Callers cannot tell these
     * cases apart.
     */
    public String get(String key) {
        RecordCursor enumeration = null;
        try {
            table.open();
            // criteriaForKey builds a key filter, which toWhereClause turns into "key IN (?)" with
            // the key as the single argument.
            enumeration = table.select(table.criteriaForKey(key));
            // Only the first matching row is read, because the key column identifies a single
            // entry.
            if (enumeration.hasMoreElements()) {
                StorageRecord record = enumeration.nextElement();
                String val = record.getString(record.getColumnIndex("value"));
                // If decryption fails, the error is logged and the stored text is returned as it
                // is.
                if (encrypted) {
                    try {
                        val = decrypt(val);
                    } catch (Exception e) {
                        LogUtils.logError("StringKeyValueTable", "Cannot decrypt value", e);
                    }
                }
                return val;
            } else {
                return null;
            }
        } catch (Exception e) {
            LogUtils.logError("StringKeyValueTable", "Cannot read value", e);
        } finally {
            // Table and cursor are closed separately, so a failure while closing one does not stop
            // the other from closing.
            try {
                table.close();
            } catch (Exception ignored) {
            }
            try {
                if (enumeration != null) {
                    enumeration.close();
                }
            } catch (Exception ignored) {}
        }
        return null;
    }

    public void put(String key, String value) {
        // Encryption happens before the table is opened, so the stored value and the value passed
        // to update or insert are the same text.
        if (encrypted) {
            try {
                value = encrypt(value);
            } catch (Exception e) {
                LogUtils.logError("StringKeyValueTable", "Cannot encrypt value", e);
            }
        }
        try {
            table.open();
            

            // The record holds only the key and value columns, which covers the whole schema.
            StorageRecord record = table.newRecordWithKey(key);
            record.setValue(record.getColumnIndex("value"), value);

            // Existence is tested through get: a non-null result means update, anything else means
            // insert.
            if (get(key) != null) {
                table.update(record);
            } else {
                table.insert(record);
            }
        } catch (Exception e) {
            LogUtils.logError("StringKeyValueTable", "Cannot save value", e);
        } finally {
            try {
                table.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * clearTable deletes all rows and then notifies the table's listeners with onCleared. Failures
     * are logged, not thrown.
     */
    public void clear() {
        try {
            table.open();
            table.clearTable();
        } catch (Exception e) {
            LogUtils.logError("StringKeyValueTable", "Cannot reset sapi store", e);
        } finally {
            try {
                table.close();
            } catch (Exception ignored) {
            }
        }
    }
}
