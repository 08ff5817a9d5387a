/*
 * Creates EXIF readers for pictures, either from a file path or from a stream that ContentAccess
 * opens for a Uri.
 */
package com.gallavio.storage.picture

import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import com.gallavio.android.ContentAccess
import java.io.File

class DefaultExifInterfaceProvider(private val contentResolverHelper: ContentAccess) : ExifInterfaceProvider {

    // EXIF data is optional: any failure while reading it yields null
    override fun getExifForFile(file: File): ExifInterface? = try {
        ExifInterface(file.path)
    } catch (e: Throwable) {
        null
    }

    override fun getExifForUri(uri: Uri): ExifInterface? = try {
        // ExifInterface reads the attributes while it is being constructed, so use can close the
        // stream right afterwards. If no stream can be opened, the method returns null.
        contentResolverHelper.openInputStream2(uri)?.use {
            ExifInterface(it)
        }
    } catch (e: Throwable) {
        null
    }

}
