package com.gallavio.util

import android.graphics.Bitmap

/**
 * Interface for a generic storage to persist and retrieve bitmaps.
 *
 */
interface ImageCache {

    /**
     * Stores a bitmap into the storage.
     *
     * @param key an unique identifier shared between bitmaps.
     * @param bitmap the image to persist.
     */
    fun put(key: String, bitmap: Bitmap)

    /**
     * Retrieves a bitmap from the storage.
     *
     * @param key an unique identifier shared between bitmaps.
     * @return the stored bitmap or null if not found.
     */
    fun get(key: String): Bitmap?

    /**
     * Removes all data stored.
     */
    fun clear()

}
