/*
 * Default behaviour for video items: a fixed media type string, and writing the duration under the
 * "duration" key only when known.
 */
package com.gallavio.storage.video

import com.gallavio.client.storage.StorageRecord
import com.gallavio.util.setLong

interface VideoMetadata {

    fun getVideoType(): String = "video"

    fun writeDuration(tuple: StorageRecord, addPrefix: Boolean) {
        duration?.let { tuple.setLong("duration", it) }
    }

    val duration: Long?
}
