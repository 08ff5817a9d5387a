/*
 * Copies files into the Android MediaStore, in a collection chosen by the media type plugin and
 * otherwise Downloads. uniqueFileName probes the store by display name until it finds a free name.
 * copyToMediaStore inserts a pending row, streams the file bytes into it, then clears the pending
 * flag. Both methods use the mediaType and context given to the constructor, so calling
 * uniqueFileName first yields a name not already in the same collection.
 */
package com.gallavio.client.engine

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import com.gallavio.util.StringUtils
import app.media.plugin.MediaTypePluginRegistry
import app.platform.ServiceLocator
import java.io.File
import java.io.FileInputStream

class MediaStoreFileWriter(
    private val mediaType: String,
    private val context: Context,
) {

    private fun existsInMediaStore(mediaType: String, fileName: String,
                                   context: Context): Boolean {
        val mediaTypePlugin = MediaTypePluginRegistry.findPlugin(mediaType)
        // Only a Uri from createExtras is used as the collection; any other value falls back to
        // Downloads.
        val collection = mediaTypePlugin.createExtras() as? Uri ?: MediaStore.Downloads.EXTERNAL_CONTENT_URI

        val selection = "${MediaStore.Downloads.DISPLAY_NAME} = ?"
        val selectionArgs =
            arrayOf(fileName)

        val resolver = context.contentResolver

        resolver.query(
            collection,
            null, selection, selectionArgs, null
        ).use {
            // A null cursor counts as the name not existing.
            return if (it != null) (it.count > 0) else false
        }
    }

    fun uniqueFileName(fileName: String): String {
        var unique = fileName
        var index = 0

        while (existsInMediaStore(mediaType, unique, context)) {
            // The suffix is built from the original name each pass, so "photo.jpg" goes to
            // "photo-0.jpg" and then "photo-1.jpg", never "photo-0-1.jpg".
            val dot = StringUtils.lastIndexOf(fileName, '.')
            unique = if (dot != -1) {
                fileName.substring(0, dot) + "-" + index + fileName.substring(dot)
            } else {
                fileName + "-" + index
            }
            index++
        }

        return unique
    }

    fun copyToMediaStore(file: File, fileName: String): Uri? {
        val values = ContentValues()
        values.put(MediaStore.Downloads.DISPLAY_NAME, fileName)
        // The MIME lookup gets only the extension: "report.pdf" passes "pdf", and a name without a
        // dot passes an empty string.
        values.put(MediaStore.Downloads.MIME_TYPE, ServiceLocator.getUrlParser().getMimeType(stripDots(fileName)))
        values.put(MediaStore.Downloads.IS_PENDING, 1)

        val mediaTypePlugin = MediaTypePluginRegistry.findPlugin(mediaType)
        val collection = (mediaTypePlugin.createExtras() ?: MediaStore.Downloads.EXTERNAL_CONTENT_URI) as Uri

        val resolver = context.contentResolver

        // If the insert fails, nothing is written and null is returned.
        val uri = resolver.insert(collection, values) ?: return null
        // If no output stream opens, the copy is skipped, but the row is still un-pended and its
        // uri returned.
        resolver.openOutputStream(uri)?.use { os ->
            FileInputStream(file).use { it.copyTo(os) }
        }

        values.clear()
        values.put(MediaStore.Downloads.IS_PENDING, 0)
        resolver.update(uri, values, null, null)

        return uri
    }

    // Returns the part after the last dot, or an empty string if there is none
    private fun stripDots(name: String): String = name.substringAfterLast('.', "")
}
