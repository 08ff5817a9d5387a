/*
 * Gives Java callers a static wrapper over Kotlin's List.chunked.
 */
package com.gallavio.util

class ListUtils {
    companion object {
        @JvmStatic
        fun <T> chunked(list: List<T>, chunkSize: Int): List<List<T>> {
            // The last chunk may be shorter, and chunkSize must be positive.
            return list.chunked(chunkSize)
        }
    }
}
