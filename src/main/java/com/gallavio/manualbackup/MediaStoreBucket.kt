/*
 * A media folder with its item count and cover. Equality and hashing use only the id, so name,
 * count and cover are ignored.
 */
package com.gallavio.manualbackup

import android.net.Uri

data class MediaStoreBucket(
    val id: Long,
    val name: String,
    var count: Int = 0,
    val coverUri: Uri? = null,
) {
    override fun equals(other: Any?): Boolean = (other as? MediaStoreBucket)?.id?.equals(this.id) ?: false

    override fun hashCode(): Int {
        return id.hashCode()
    }
}
