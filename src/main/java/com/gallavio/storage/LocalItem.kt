/*
 * Defines the metadata a local media item must expose and copies it into a StorageRecord.
 * Subclasses supply the values, a way to find their existing record, extra fields and a close
 * step. fillTuple writes defaults only for new items, always refreshes name, size and times, marks
 * the record dirty, lets the subclass add its extras and finally closes the item.
 */
package com.gallavio.storage

import com.gallavio.client.storage.StorageRecord
import com.gallavio.client.storage.Table
import com.gallavio.util.getLong
import com.gallavio.util.setLong
import com.gallavio.util.setString
import java.util.TimeZone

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
        // A size that differs from the saved one, or no saved size at all, counts as a
        // modification; timestamps are not compared.
        val curSize = size
        val savedSize = tuple.getLong("size")
        return savedSize == null || (curSize != savedSize)
    }

    fun fillTuple(tuple: StorageRecord, isNewItem : Boolean) {
        try {
            if (isNewItem) {
                //new item case
                tuple.setString("media_type", mediaType)
                tuple.setString("thumbnail_path", "")
                tuple.setString("preview_path", "")
                tuple.setString("item_remote_url", "")
                tuple.setString("item_path", "")
                // Adds the default zone's offset at that instant to the UTC millis, so for a zone
                // at UTC+1 the stored value is 3600000 ms later than the raw one.
                tuple.setLong("creation_date", creationDate + TimeZone.getDefault().getOffset(creationDate))
                tuple.setLong("uploaded", System.currentTimeMillis())
                tuple.setLong("upload_content_status", 0L)
                tuple.setLong("synchronized", 0L)
                tuple.setLong("deleted", 0L)
                tuple.setLong("parent_folder_id", -1L)
                mimeType?.let { tuple.setString("mime", it) }
            }
            // Written on every fill, but only when the subclass can name a folder.
            nativeFolderName?.let { tuple.setString("native_folder_name", it) }
            tuple.setString("name", name)
            tuple.setLong("size", size)
            // The same zone-shifted value goes into both last_modified and modification_date.
            tuple.setLong("last_modified", lastModified + TimeZone.getDefault().getOffset(lastModified))
            tuple.setLong("modification_date", lastModified + TimeZone.getDefault().getOffset(lastModified))

            // Both dirty flags are raised on every fill, new or existing, so the record is treated
            // as changed locally, while the remote dirty flag is cleared.
            tuple.setLong("dirty_content", 1L)
            tuple.setLong("dirty", 1L)
            tuple.setLong("item_remote_dirty", 0L)
            // Runs after the common fields, so a subclass can overwrite any of them, such as
            // item_path.
            writeExtras(tuple, isNewItem)

        }
        finally {
            // Closing in finally releases the subclass's resources even when a setter throws, so
            // the item must not be read after fillTuple.
            this.close()
        }
    }

    abstract fun close()
}
