/*
 * Describes a local item backed by a plain java.io.File, reading name, size and timestamps
 * straight from the file system, each computed lazily on first use. It finds its stored record
 * through MediaMetadataUtils by file and adds the file path as its only extra field.
 */
package com.gallavio.storage

import app.mediametadata.MediaMetadataUtils
import app.platform.ServiceLocator
import com.gallavio.client.storage.StorageRecord
import com.gallavio.client.storage.Table
import com.gallavio.util.setString
import java.io.File

open class LocalFileItem(val file : File) : LocalItem() {

    override val name: String by lazy { file.name }
    override val size: Long by lazy { file.length() }
    override val lastModified: Long by lazy { file.lastModified() }
    /**
     * A creation time is not read from the file, so the last-modified time is reused.
     */
    override val creationDate: Long by lazy { lastModified }
    /**
     * The mime type is resolved from the file-name extension and may be null, in which case
     * fillTuple leaves "mime" unset.
     */
    override val mimeType: String? by lazy {
        val urlParser = ServiceLocator.getUrlParser()
        urlParser.getMimeType(urlParser.getExtension(file.name))
    }
    override val nativeFolderName: String? by lazy { file.parentFile?.name }
    override val mediaType: String = "file"

    override fun lookupTuple(table : Table): StorageRecord? {
        return MediaMetadataUtils.findItemByLocalFile(file,table)
    }

    override fun writeExtras(tuple: StorageRecord, isNewItem : Boolean) {
        tuple.setString("item_path", "file://" + file.path)
    }

    override fun close() {
        //nothing to close
    }
}
