/*
 * A file-backed audio item. Metadata is read through the injected provider.
 */
package com.gallavio.storage.audio

import com.gallavio.client.storage.StorageRecord
import com.gallavio.storage.LocalFileItem
import java.io.File

/**
 * A local audio item based on a file
 *
 * @param file the file
 */
class LocalFileAudioItem(file: File, private val metadataProvider: AudioMetadataProvider) : LocalFileItem(file), AudioItem {

    /**
     * Set during construction from the AudioItem default.
     */
    override val mediaType: String = computeMediaType()

    override val filename = name

    /**
     * Read from the provider only on first access and then reused, including a null result.
     */
    override val metadata by lazy { metadataProvider.getMetadataForFile(file) }

    /**
     * Base-class fields are written first, then the track fields.
     */
    override fun writeExtras(tuple: StorageRecord, toUpload: Boolean) {
        super.writeExtras(tuple, toUpload)
        populateTuple(tuple, toUpload)
    }

}
