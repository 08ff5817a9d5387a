/*
 * A file-backed picture item. EXIF is opened lazily through the injected provider, and the
 * creation date prefers the EXIF capture time. A changed orientation counts as a modification.
 */
package com.gallavio.storage.picture

import com.gallavio.client.storage.StorageRecord
import com.gallavio.storage.LocalFileItem
import java.io.File

/**
 * A local picture item based on a file
 *
 * @param file the file
 */
class LocalFilePictureItem(file: File, private val exifProvider: ExifInterfaceProvider) :
        LocalFileItem(file),
        PictureItem {

    override val mediaType: String = computeMediaType()

    /**
     * Falls back to the file's lastModified when there is no EXIF, or when its date is missing or
     * rejected.
     */
    override val creationDate: Long by lazy {
        exif?.creationDate ?: lastModified
    }

    override val exif by lazy {
        exifProvider.getExifForFile(file)
    }

    /**
     * Returns true when the base check reports a change or when the orientation differs from the
     * record's exif_orientation.
     */
    override fun isModified(tuple: StorageRecord): Boolean {
        return super.isModified(tuple) || isOrientationChanged(tuple)
    }

    override fun writeExtras(tuple: StorageRecord, toUpload: Boolean) {
        super.writeExtras(tuple, toUpload)
        populateTuple(tuple, toUpload)
    }

}
