package com.gallavio.storage

/**
 * Finds the local file (twin) of an item from its name, size and media type; null when there is none.
 */
interface TwinDetection {
    fun findTwin(name: String, size: Long, mediaType: String): LocalItemInfo?
}
