/*
 * Writes one fixed creation date into each given record's creation_date column, and can be used
 * directly as a (StorageRecord) -> Unit callback.
 */
package com.gallavio.alvelin

import com.gallavio.client.storage.StorageRecord

internal class CreationDateBinder(private val creationDate : Long) : (StorageRecord) -> Unit {
    fun bindCreationDate(record : StorageRecord) {
        val columnIndex = record.getColumnIndex("creation_date")
        record.setField(columnIndex, creationDate)
    }

    override fun invoke(p1: StorageRecord) {
        bindCreationDate(p1)
    }
}
