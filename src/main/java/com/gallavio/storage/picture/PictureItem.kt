/*
 * Shared picture behaviour: a fixed media type, copying EXIF fields into a StorageRecord when
 * uploading, and comparing the current orientation with the stored one. Implementers supply the
 * exif property, often lazily, so the first call to either method can trigger the read.
 */
package com.gallavio.storage.picture

import androidx.exifinterface.media.ExifInterface
import com.gallavio.client.storage.StorageRecord
import com.gallavio.util.StringUtils as StringUtil
import com.gallavio.util.getString
import com.gallavio.util.setLong
import com.gallavio.util.setString

interface PictureItem {

    val exif: ExifInterface?

    fun computeMediaType(): String = "picture"

    fun populateTuple(tuple: StorageRecord, toUpload: Boolean) {
        // EXIF fields are written only for uploads. Otherwise the record is left untouched.
        if (toUpload) {
            exif?.let { exif: ExifInterface ->
                exif.model?.let { tuple.setString("exif_device_model", it) }
                exif.maker?.let { tuple.setString("exif_device_maker", it) }
                val width = exif.width
                // Zero and the -1 default for a missing tag are both skipped, so only real
                // dimensions reach the record.
                if (width > 0) {
                    tuple.setLong("exif_width", width.toLong())
                }
                val height = exif.height
                if (height > 0) {
                    tuple.setLong("exif_height", height.toLong())
                }
                exif.orientation?.let {
                    if (StringUtil.isNotEmpty(it)) {
                        tuple.setString("exif_orientation", it)
                    }
                }
            }
        }
    }

    fun isOrientationChanged(tuple: StorageRecord): Boolean {
        val orientation = exif?.orientation
        // An empty or null current orientation never counts as a change. For example, a current
        // "6" against a stored "1" returns true, and "6" against "6" returns false.
        return StringUtil.isNotEmpty(orientation) && orientation != tuple.getString("exif_orientation")
    }

}
