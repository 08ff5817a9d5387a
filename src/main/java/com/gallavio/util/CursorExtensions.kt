package com.gallavio.util

import com.gallavio.client.storage.StorageRecord

/**
 * Extension functions useful for reading different kind of data from a [StorageRecord]
 * using a column name directly instead of its index.
 */

/**
 * Returns a [Long] given a column name or null if the column doesn't exist.
 */
fun StorageRecord.getLong(colName: String): Long? {
    // hasField is checked first so getFieldIndex is never called for a missing column, which
    // instead yields null.
    return if (hasField(colName)) {
        getLongField(
            getFieldIndex(colName)
        )
    } else null
}

/**
 * Returns a [String] given a column name or null if the column doesn't exist.
 */
fun StorageRecord.getString(colName: String): String? {
    return if (hasField(colName)) {
        getStringField(
            getFieldIndex(colName)
        )
    } else null
}

/**
 * Sets a [Long] given a column name.
 */
fun StorageRecord.setLong(colName: String, value: Long) {
    // Unlike the getters, setters do no hasField check, so the column must exist.
    setLongField(
        getFieldIndex(colName),
        value
    )
}

/**
 * Sets a [String] given a column name.
 */
fun StorageRecord.setString(colName: String, value: String) {
    setStringField(
        getFieldIndex(colName),
        value
    )
}
