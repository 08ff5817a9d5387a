/*
 * An audio item backed by a content Uri. It behaves like the file variant, but metadata comes from
 * the provider's Uri lookup.
 */
package com.gallavio.storage.audio

import android.net.Uri
import com.gallavio.android.ContentAccess
import com.gallavio.client.storage.StorageRecord
import com.gallavio.storage.LocalUriItem

/**
 * A local audio item based on a URI
 *
 * @param uri the URI
 */
class LocalUriAudioItem(uri: Uri, contentResolverHelper: ContentAccess, private val metadataProvider: AudioMetadataProvider) : LocalUriItem(uri, contentResolverHelper), AudioItem {

    override val mediaType: String = computeMediaType()

    override val filename = name

    /**
     * The lookup runs once, on first access, usually when writeExtras calls populateTuple. Later
     * reads reuse the cached value, even if it is null.
     */
    override val metadata by lazy { metadataProvider.getMetadataForUri(uri) }

    override fun writeExtras(tuple: StorageRecord, toUpload: Boolean) {
        // The base fields go in before the track fields, so a track field with the same key name
        // replaces the base value.
        super.writeExtras(tuple, toUpload)
        populateTuple(tuple, toUpload)
    }

}
