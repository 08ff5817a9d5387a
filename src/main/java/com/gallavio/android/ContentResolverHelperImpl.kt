/*
 * Answers questions about content Uris through the Android ContentResolver: it opens streams,
 * checks whether a Uri exists, and reads a file's name, parent folder and a long value from
 * MediaStore columns. Most lookups are single-row queries whose cursor is closed before returning.
 * Each lookup falls back to null, an empty string or 0 when the query yields nothing. Behaviour
 * splits on Android Q: from Q onward it reads RELATIVE_PATH, DISPLAY_NAME, MIME_TYPE and
 * datetaken, while below Q it reads the absolute DATA path and works from the resulting File. All
 * resolver access goes through getContentResolver, which is backed by the Context given at
 * construction.
 */
package com.gallavio.android

import android.content.ContentResolver
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import androidx.documentfile.provider.DocumentFile
import com.gallavio.util.FileUtils
import com.gallavio.util.Log
import com.gallavio.util.StringUtils
import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream
import functional.Supplier

class ContentResolverHelperImpl(private val context: Context) :
    ContentAccess {
    override fun getContentResolver(): ContentResolver {
        return context.contentResolver
    }

    /**
     * Returns null in two cases: silently when the provider throws FileNotFoundException, and
     * after logging for any other exception. Callers must therefore check for null rather than
     * catch.
     */
    override fun openInputStream2(uri: Uri): InputStream? {
        return try {
            getContentResolver().openInputStream(uri)
        } catch (ex: FileNotFoundException) {
            // ignore it
            null
        } catch (e: Exception) {
            Log.error(
                TAG, Supplier {
                    "Cannot open the stream to Uri: $uri"
                }, e
            )
            null
        }
    }

    /**
     * No selection, arguments or sort order are passed, so the cursor covers whatever rows the
     * provider returns for the Uri. The caller owns the cursor and must close it.
     */
    override fun query2(uri: Uri, projection: Array<String?>): Cursor? {
        return getContentResolver().query(uri, projection, null, null, null)
    }

    override fun exists(uri: Uri): Boolean {
        var returnValue = false
        // True only when the provider returns a cursor holding at least one row. A null cursor or
        // an empty result gives false, and use closes the cursor either way.
        getContentResolver().query(uri, null, null, null, null).use { cursor ->
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    returnValue = true
                }
            }
        }
        return returnValue
    }

    override fun getParentFolderName(uri: Uri): String? {
        val returnValue: String?
        returnValue = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Document uris: take the parent folder from the document tree, else from the uri path
            if (DocumentFile.isDocumentUri(context, uri)) {
                val documentFile = DocumentFile.fromSingleUri(context, uri)
                if (null != documentFile && null != documentFile.parentFile) {
                    // This return leaves the whole function, so the RELATIVE_PATH query below
                    // never runs for this Uri.
                    return documentFile.parentFile?.name
                } else {
                    if (null != uri.path) {
                        // We need to get the folder name from the Uri
                        val colonDividerIndex = uri.path!!.indexOf(':') + 1
                        // Example: the path /document/primary:Pictures/Trip/a.jpg keeps
                        // Pictures/Trip/a.jpg after the first colon. That splits into three
                        // segments, and Trip, the one before the last, is returned. With no colon,
                        // indexOf gives -1 and the +1 makes it 0, so the whole path is split.
                        val uriString = uri.path!!.substring(colonDividerIndex)
                        val segments: List<String> = uriString.split('/')
                        if (segments.size > 1) {
                            return segments[segments.size - 2]
                        }
                    }
                }
            }
            // Reached for non-document Uris and for document Uris whose folder could not be found
            // above. The result stays empty when the query returns no row or throws.
            var cursor: Cursor? = null
            var parentFolderName: String? = ""
            try {
                cursor = getContentResolver().query(
                    uri, arrayOf(MediaStore.MediaColumns.RELATIVE_PATH), null, null, null
                )
                if (cursor != null && cursor.moveToFirst()) {
                    val parentFolderNamePath: String =
                        cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH))
                    parentFolderName = try {
                        // RELATIVE_PATH holds a folder path such as Pictures/Trip/. File drops the
                        // trailing slash, so name yields the innermost folder, Trip.
                        File(parentFolderNamePath).name
                    } catch (ex: Exception) {
                        Log.error(TAG, Message, ex)
                        parentFolderNamePath
                    }
                }
            } catch (e: Exception) {
                Log.error(TAG, Message, e)
            } finally {
                if (cursor != null) {
                    cursor.close()
                }
            }
            parentFolderName
        } else {
            // Before Q, DATA holds the absolute file path, so the folder is the parent of that
            // file. A path with no parent gives an empty string.
            var cursor: Cursor? = null
            var parentFolderName: String? = ""
            try {
                cursor = getContentResolver().query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)
                if (cursor != null && cursor.moveToFirst()) {
                    val parentFolderNamePath: String =
                        cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA))
                    parentFolderName = try {
                        val file = File(parentFolderNamePath)
                        val folderName = file.parentFile?.name
                        if (folderName != null) {
                            folderName
                        } else {
                            ""
                        }
                    } catch (ex: Exception) {
                        Log.error(TAG, LegacyMessage, ex)
                        parentFolderNamePath
                    }
                }
            } catch (e: Exception) {
                Log.error(TAG, LegacyMessage, e)
            } finally {
                if (cursor != null) {
                    cursor.close()
                }
            }
            parentFolderName
        }
        return returnValue
    }

    /**
     * Only checks whether the Uri has the document-Uri form through DocumentFile; it does not
     * query the provider.
     */
    override fun isLocalFile(uri: Uri): Boolean {
        return DocumentFile.isDocumentUri(context, uri)
    }

    override fun getFileName(uri: Uri): String {
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            getFileNameFromUri(uri)
        } else {
            getDisplayNameFromUri(uri)
        }
    }

    /**
     * From Q onward this returns the timestamp from getDateTaken. Below Q it returns the value
     * FileUtils.getExifCreationTime reads for the file at the DATA path. It is 0 when nothing is
     * found.
     */
    override fun getSize(uri: Uri): Long {
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) getFileSize(uri) else getDateTaken(uri)
    }

    /**
     * Generates the full name of a file including the extension, if the name is null it doesn't generate anything.
     * If the extension is empty it tries to get the extension from the mimetype
     */
    private fun fileNameWithExtension(nameIn: String?, mimeType: String?): String {
        var name: String? = nameIn
        if (name != null && name.isNotEmpty()) {
            val extension: String? = StringUtils.getFileExtension(name)
            if (extension == null || extension.isEmpty()) {
                // Example: the name photo with mime type image/jpeg becomes photo.jpg. A null or
                // unknown mime type leaves the name unchanged.
                val mimeExtension: String? = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType)
                if (mimeExtension != null) {
                    name = name + "." + mimeExtension
                }
            }
        }
        return if (name == null) {
            ""
        } else {
            name
        }
    }

    private fun getDateTaken(uri: Uri): Long {
        var timestamp: Long = 0
        getContentResolver().query(uri, arrayOf("datetaken", "date_added"), null, null, null)
            .use { cursor ->
                if (cursor != null) {
                    if (!cursor.moveToFirst()) {
                        return timestamp
                    }
                    // datetaken is in milliseconds and date_added is in seconds, so the fallback
                    // multiplies by 1000; for example, 5 seconds becomes 5000. The result is 0
                    // when the cursor is null or has no row.
                    timestamp = cursor.getLong(cursor.getColumnIndex("datetaken"))
                    if (timestamp == 0L) {
                        timestamp = cursor.getLong(cursor.getColumnIndex("date_added")) * 1000
                    }
                }
            }
        return timestamp
    }

    private fun getFileSize(uri: Uri): Long {
        var fileSizeExif: Long = 0
        val file = getFilePathFromUri(uri)
        if (file != null) {
            fileSizeExif = FileUtils.getExifCreationTime(file)
        }
        return fileSizeExif
    }

    /**
     * Builds a File from the DATA column of the first row, returning null when the cursor is null
     * or empty. Both getFileSize and getFileNameFromUri rely on this.
     */
    private fun getFilePathFromUri(uri: Uri): File? {
        var file: File? = null
        getContentResolver().query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)
            .use { cursor ->
                if (cursor != null) {
                    if (!cursor.moveToFirst()) {
                        return file
                    } else {
                        val imagePath = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA))
                        file = File(imagePath)
                    }
                }
            }
        return file
    }

    private fun getFileNameFromUri(uri: Uri): String {
        val file = getFilePathFromUri(uri)
        return file?.name ?: ""
    }

    /**
     * The name comes from DISPLAY_NAME and gets an extension from MIME_TYPE when it has none. An
     * empty string is returned when no row is found.
     */
    private fun getDisplayNameFromUri(uri: Uri): String {
        var fileName = ""
        getContentResolver().query(
            uri, arrayOf(MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE), null, null, null
        )
            .use { cursor ->
                if (cursor != null) {
                    if (cursor.moveToFirst()) {

                        // File Name
                        fileName = fileNameWithExtension(
                            cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)),
                            cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE))
                        )
                    }
                }
            }
        return fileName
    }

    private companion object {
        private const val TAG = "ContentResolverHelperImpl"
        /**
         * Log message for the Q-and-later branch of getParentFolderName; LegacyMessage serves the
         * pre-Q branch.
         */
        private val Message = Supplier<String> {
            "Failed to read parent folder"
        }
        private val LegacyMessage = Supplier<String> {
            "Failed to read parent folder"
        }
    }
}
