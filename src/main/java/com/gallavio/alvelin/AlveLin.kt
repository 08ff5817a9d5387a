/*
 * Describes one serializable picture entry, and derives from its provider and filter a cache key
 * plus local, new and stale checks.
 */
package com.gallavio.alvelin

import java.io.Serializable
import java.util.concurrent.TimeUnit

data class AlveLin(
    val fileName: String?,
    val provider: MergedProvider,
    val filterName: String?,
    val creationDate: Long,
    val dateTaken: Long,
    val displayed: Boolean = false,
    val discarded: Boolean = false,
    val origin: String? = null
    ) : Serializable {

    fun computeImageUniqueHash(): String {
        return "${provider.guid?.hashCode() ?: 0}_${provider.id?.hashCode() ?: 0}_${filterName?.hashCode() ?: 0}"
    }

    fun isLocal() = provider.id != null

    fun isNew() = !displayed

    /**
     * Remote entries are always stale; a local one created at 0 goes stale after 86,400,000 ms.
     */
    fun isStale() : Boolean = !isLocal() || System.currentTimeMillis() > (creationDate + LOCAL_POTD_DURATION)

    val LOCAL_POTD_DURATION = TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS)
}
