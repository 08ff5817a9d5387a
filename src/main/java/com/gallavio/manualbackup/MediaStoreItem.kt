/*
 * One local image or video row. Equality goes through its ItemHash, so it equals a CloudItem with
 * the same name and size.
 */
package com.gallavio.manualbackup

import android.net.Uri

data class MediaStoreItem(
    val baseUri: Uri,
    val id: Long,
    val date: Long,
    val duration: Long? = null,
    val bucketId: Long,
    val bucketName: String?,
    val path: String,
    override val hash: ItemHash,
) : HashedItem {
    /**
     * Appends the id to the collection URI; for example, id 42 gives ".../42".
     */
    val uri: Uri by lazy {
        Uri.withAppendedPath(baseUri, id.toString())
    }

    override fun equals(other: Any?): Boolean = (other as? HashedItem)?.hasSameHash(this) ?: false

    override fun hashCode(): Int = hash.hashCode()
}
