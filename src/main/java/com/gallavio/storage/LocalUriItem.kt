/*
 * Describes a local item reached through a content URI by reading one row of a query made through
 * ContentAccess. A single lazily opened cursor backs every metadata property, and the columns
 * requested and read depend on whether ContentAccess reports the URI as a local file or as a
 * MediaStore entry. fillTuple reads these properties, writeExtras stores the URI and data path,
 * and close() then releases the cursor.
 */
package com.gallavio.storage

import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore
import app.mediametadata.MediaMetadataUtils
import com.gallavio.android.ContentAccess
import com.gallavio.client.storage.StorageRecord
import com.gallavio.client.storage.Table
import com.gallavio.util.setString
import java.io.File
import java.util.TimeZone

open class LocalUriItem(val uri : Uri, val contentResolverHelper : ContentAccess) : LocalItem() {

    /**
     * When the query gives no cursor, each property falls back to an empty string or zero.
     */
    override val name: String by lazy { cursor?.let { name(it) } ?: "" }
    override val size: Long by lazy { cursor?.let { size(it) } ?: 0L }
    override val lastModified: Long by lazy {
        cursor?.let {
            val value = lastModified(it)
            TimeZone.getDefault().getOffset(value)
            value
        } ?: 0L
    }
    /**
     * Prefers the taken date; a zero value, including the no-cursor case, falls back to
     * creationDate(), so datetaken 0 with date_added 1500 gives 1500000 ms.
     */
    override val creationDate: Long by lazy {
        val taken = cursor?.let { dateTaken(it) } ?: 0L

        if(taken == 0L) {
            cursor?.let { creationDate(it) } ?: 0L
        }else {
            taken
        }
    }
    override val mimeType: String by lazy { cursor?.let { mimeType(it) } ?: "" }
    override val mediaType: String = "file"
    override val nativeFolderName: String? by lazy {
        contentResolverHelper.getParentFolderName(uri)
    }

    private val path: String by lazy {
        cursor?.let {
            path(it)
        } ?: ""
    }

    /**
     * Opened on first property access and moved to the first row; it stays open until close(), so
     * properties must be read before closing, while values already read stay cached.
     */
    private val cursor: Cursor? by lazy {
        contentResolverHelper.query2(uri, arrayOf<String?>(*projection)).apply { this?.moveToFirst() }
    }

    /**
     * Local-file URIs only ask for display name, size, mime type and last_modified, while other
     * URIs also get the MediaStore date columns and the data path.
     */
    private val projection : Array<String> by lazy {
        if(contentResolverHelper.isLocalFile(uri)) localFileProjection else legacyProjection
    }

    private fun dateTaken(cursor : Cursor) : Long {
        return if(contentResolverHelper.isLocalFile(uri)){
            cursor.getLong(cursor.getColumnIndex("last_modified"))
        }else {
            cursor.getLong(cursor.getColumnIndex("datetaken"))
        }
    }

    private fun creationDate(cursor : Cursor) : Long {
        return if(contentResolverHelper.isLocalFile(uri)){
            cursor.getLong(cursor.getColumnIndex("last_modified"))
        }else {
            // MediaStore keeps date_added in seconds, so it is scaled to milliseconds to match the
            // local-file branch.
            cursor.getLong(cursor.getColumnIndex("date_added")) * 1000 // in seconds
        }
    }

    private fun name(cursor : Cursor) : String? {
        return if(contentResolverHelper.isLocalFile(uri)){
            cursor.getString(cursor.getColumnIndex("_display_name"))
        }else {
            cursor.getString(cursor.getColumnIndex("_display_name"))
        }
    }

    private fun size(cursor : Cursor) : Long {
        return if(contentResolverHelper.isLocalFile(uri)){
            cursor.getLong(cursor.getColumnIndex("_size"))
        }else {
            cursor.getLong(cursor.getColumnIndex("_size"))
        }
    }

    private fun lastModified(cursor : Cursor) : Long {
        return if(contentResolverHelper.isLocalFile(uri)){
            cursor.getLong(cursor.getColumnIndex("last_modified"))
        }else {
            // The same seconds-to-milliseconds scaling as date_added; local files already report
            // milliseconds.
            cursor.getLong(cursor.getColumnIndex("date_modified")) * 1000 // in seconds
        }
    }

    private fun mimeType(cursor : Cursor) : String? {
        return if(contentResolverHelper.isLocalFile(uri)){
            cursor.getString(cursor.getColumnIndex("mime_type"))
        }else {
            cursor.getString(cursor.getColumnIndex("mime_type"))
        }
    }

    /**
     * The local-file projection has no _data column, so no path is read and the path property ends
     * up as an empty string.
     */
    private fun path(cursor : Cursor) : String? {
        return if(contentResolverHelper.isLocalFile(uri)){
            null
        }else {
            cursor.getString(cursor.getColumnIndex("_data"))
        }
    }

    /**
     * Reading the lazy cursor here opens it first if no property has been read yet.
     */
    override fun close() {
        cursor?.close()
    }

    /**
     * Looks up an existing record by URI first; when none is found, it retries with a File built
     * from the cursor's data path, and returns null if both lookups miss.
     */
    override fun lookupTuple(table : Table): StorageRecord? {
        return MediaMetadataUtils.findItemByUri(uri,table)?.apply {
            return this
        } ?: MediaMetadataUtils.findItemByLocalFile(File(path),table)?.apply {
            return this
        }
    }

    override fun writeExtras(tuple: StorageRecord, isNewItem : Boolean) {
        tuple.setString("item_uri", uri.toString())
        tuple.setString("item_path", "file://${path}")
    }

    companion object {
        private val legacyProjection = arrayOf<String>(
            MediaStore.Images.ImageColumns.DISPLAY_NAME,
            MediaStore.Images.ImageColumns.SIZE,
            MediaStore.Images.ImageColumns.DATE_ADDED,
            MediaStore.Images.ImageColumns.DATE_TAKEN,
            MediaStore.Images.ImageColumns.DATE_MODIFIED,
            MediaStore.Images.ImageColumns.MIME_TYPE,
            MediaStore.MediaColumns.DATA
        )

        private val localFileProjection = arrayOf<String>(
            MediaStore.Images.ImageColumns.DISPLAY_NAME,
            MediaStore.Images.ImageColumns.SIZE,
            MediaStore.Images.ImageColumns.MIME_TYPE,
            "last_modified"
        )
    }
}
