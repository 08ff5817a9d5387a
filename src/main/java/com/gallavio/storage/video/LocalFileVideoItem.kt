/*
 * Describes a local video file: it extends LocalFileItem with a lazily computed creation date and
 * duration, and adds the duration to the record that writeExtras fills.
 */
package com.gallavio.storage.video

import com.gallavio.client.storage.StorageRecord
import com.gallavio.storage.LocalFileItem
import java.io.File

/**
 * An entity that describes a video. It contains a [duration].
 */
class LocalFileVideoItem(
    file: File,
    private val videoDurationProvider: VideoDurationProvider
) : LocalFileItem(file), VideoMetadata {

    override val creationDate: Long by lazy { lastModified }

    /**
     * Computed once on first read and cached, including a null result when the provider cannot
     * tell.
     */
    override val duration: Long? by lazy { videoDurationProvider.getFileDuration(file) }

    private val type: String = getVideoType()

    override val mediaType: String
        get() = type

    override fun writeExtras(tuple: StorageRecord, addPrefix: Boolean) {
        super.writeExtras(tuple, addPrefix)
        writeDuration(tuple, addPrefix)
    }
}
