/*
 * A picture item backed by a content Uri. EXIF is read lazily from the stream the provider opens,
 * and upload extras come from PictureItem.
 */
package com.gallavio.storage.picture

import android.net.Uri
import com.gallavio.android.ContentAccess
import com.gallavio.client.storage.StorageRecord
import com.gallavio.storage.LocalUriItem

/**
 * A local picture item based on a URI
 *
 * @param uri the uri
 */
class LocalUriPictureItem(
        uri: Uri,
        contentResolverHelper: ContentAccess,
        private val exifProvider: ExifInterfaceProvider
) : LocalUriItem(uri, contentResolverHelper), PictureItem {

    override val mediaType: String = computeMediaType()

    override val creationDate by lazy { contentResolverHelper.getSize(uri) }

    /**
     * The stream is opened only on first access, and the result, even null, is then kept.
     */
    override val exif by lazy { exifProvider.getExifForUri(uri) }

    /**
     * A record with unchanged base fields still counts as modified when the current non-empty EXIF
     * orientation is not the one stored under exif_orientation.
     */
    override fun isModified(tuple: StorageRecord): Boolean {
        return super.isModified(tuple) || isOrientationChanged(tuple)
    }

    override fun writeExtras(tuple: StorageRecord, toUpload: Boolean) {
        super.writeExtras(tuple, toUpload)
        populateTuple(tuple, toUpload)
    }

}
