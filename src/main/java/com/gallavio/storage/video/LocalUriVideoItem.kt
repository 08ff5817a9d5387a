/*
 * Describes a video reached through a content Uri: it extends LocalUriItem, reads the duration
 * through the provider on first use, and appends it after the parent's extras.
 */
package com.gallavio.storage.video

import android.net.Uri
import com.gallavio.android.ContentAccess
import com.gallavio.client.storage.StorageRecord
import com.gallavio.storage.LocalUriItem

/**
 * A LocalUriItem that describes a video. It contains a [duration].
 */
class LocalUriVideoItem(
    uri: Uri,
    contentResolverHelper: ContentAccess,
    private val videoDurationProvider: VideoDurationProvider
) : LocalUriItem(uri, contentResolverHelper), VideoMetadata {

    override val creationDate: Long by lazy { contentResolverHelper.getSize(uri) }

    override val duration: Long? by lazy { videoDurationProvider.getUriDuration(uri) }

    /**
     * Set at construction, so the media type is fixed for the object's lifetime.
     */
    private val type: String = getVideoType()

    override val mediaType: String
        get() = type

    override fun writeExtras(tuple: StorageRecord, addPrefix: Boolean) {
        // The parent writes its fields first; the duration key is then added only when known.
        super.writeExtras(tuple, addPrefix)
        writeDuration(tuple, addPrefix)
    }
}
