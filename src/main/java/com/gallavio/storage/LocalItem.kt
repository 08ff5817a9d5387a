package com.gallavio.storage

import com.gallavio.client.storage.StorageRecord
import com.gallavio.client.storage.Table
import com.gallavio.util.getLongField
import com.gallavio.util.putLongField
import com.gallavio.util.putStringField
import java.util.TimeZone

/**
 * Describes one on-device item and copies its metadata into a StorageRecord; subclasses supply the
 * values and the extra fields.
 */
abstract class LocalItem {
    
    abstract val name : String
    abstract val size : Long
    abstract val lastModified : Long
    abstract val creationDate : Long
    abstract val mimeType : String?
    abstract val nativeFolderName : String?
    abstract val mediaType : String
    
    abstract fun lookupTuple(table : Table) : StorageRecord?
    
    /**
     * Defines the extra fields to save to the provider
     * @param tuple may not be committed
     */
    abstract fun writeExtras(tuple : StorageRecord, isNewItem : Boolean)

    /**
     * Is the tuple pointing to this local item modified?
     */
    open fun isModified(tuple: StorageRecord): Boolean {
        val curSize = size
        val savedSize = tuple.getLongField("size")
        // Only size is compared; a row with no saved size always counts as modified.
        return savedSize == null || (curSize != savedSize)
    }

    fun fillTuple(tuple: StorageRecord, isNewItem : Boolean) {
        try {
            if (isNewItem) {
                //new item case
                tuple.putStringField("media_type", mediaType)
                // New rows start with empty paths; writeExtras runs afterwards and may overwrite
                // item_path.
                tuple.putStringField("thumbnail_path", "")
                tuple.putStringField("preview_path", "")
                tuple.putStringField("item_remote_url", "")
                tuple.putStringField("item_path", "")
                // Stored as local wall-clock millis: UTC plus the default zone offset at that
                // instant, e.g. +3,600,000 in a UTC+1 zone.
                tuple.putLongField("creation_date", creationDate + TimeZone.getDefault().getOffset(creationDate))
                tuple.putLongField("uploaded", System.currentTimeMillis())
                tuple.putLongField("upload_content_status", 0L)
                tuple.putLongField("synchronized", 0L)
                tuple.putLongField("deleted", 0L)
                tuple.putLongField("parent_folder_id", -1L)
                // mime is written only for new rows and only when known.
                mimeType?.let { tuple.putStringField("mime", it) }
            }
            nativeFolderName?.let { tuple.putStringField("native_folder_name", it) }
            tuple.putStringField("name", name)
            tuple.putLongField("size", size)
            tuple.putLongField("last_modified", lastModified + TimeZone.getDefault().getOffset(lastModified))
            tuple.putLongField("modification_date", lastModified + TimeZone.getDefault().getOffset(lastModified))

            // Every fill marks content and metadata dirty and clears the remote dirty flag.
            tuple.putLongField("dirty_content", 1L)
            tuple.putLongField("dirty", 1L)
            tuple.putLongField("item_remote_dirty", 0L)
            writeExtras(tuple, isNewItem)

        }
        finally {
            // Runs even when a put throws, so the item's resources are released after a single
            // fill.
            this.close()
        }
    }

    abstract fun close()
}
