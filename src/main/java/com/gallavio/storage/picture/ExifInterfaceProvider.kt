/*
 * Supplies EXIF readers for a File or a content Uri; either may return null.
 */
package com.gallavio.storage.picture

import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import java.io.File

interface ExifInterfaceProvider {

    fun getExifForFile(file: File): ExifInterface?

    fun getExifForUri(uri: Uri): ExifInterface?

}
