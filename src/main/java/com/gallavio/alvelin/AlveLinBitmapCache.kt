package com.gallavio.alvelin

import android.graphics.Bitmap
import com.gallavio.util.ImageCache
import com.gallavio.util.LogUtils
import io.reactivex.Maybe
import io.reactivex.Single
import functional.Supplier

/**
 * Simple class responsible for returning a [Bitmap] representation
 * of the [AlveLin] passed as an argument. Includes caching relative to
 * the [AlveLin.computeImageUniqueHash] method.
 */
class AlveLinBitmapCache(private val cache: ImageCache,
                             private val bitmapGenerator: AlveLinBitmapGenerator) {

    companion object {
        /**
         * Prefixes keys to keep these entries apart from others in the shared ImageCache.
         */
        private const val FILE_CACHE_KEY = "AlveLinBitmapCache_FILE_CACHE_KEY"
    }

    /**
     * Represents a local device image.
     *
     * @property id the id of the local image.
     * @property name the name of the local image.
     * @property dateTaken when the image was taken.
     */
    data class ContentProviderImage(val id : Long, val name: String, val dateTaken : Long)

    fun getBitmap(alveLin : AlveLin) : Maybe<Bitmap> {
        /**
         * Generation errors reach subscribers as onError. No scheduler is set, so the work runs on
         * the subscribing thread.
         */
        return Maybe.just(alveLin).flatMap { createBitmapSingle(it).toMaybe() }
    }

    private fun createBitmapSingle(photo: AlveLin) : Single<Bitmap> {
        return Single.just(photo)
            .map {
                val cacheKey = photo.computeImageUniqueHash()
                // A cache hit skips generation entirely. Only freshly generated bitmaps are
                // stored.
                var bitmap : Bitmap? = cache.get(FILE_CACHE_KEY + cacheKey)
                if (bitmap != null) {
                    // return the cached bitmap.
                    LogUtils.log("AlveLinBitmapCache", CachedBitmapLogMessage)
                } else {
                    bitmap = bitmapGenerator.generate(it)
                    cache.put(FILE_CACHE_KEY + cacheKey, bitmap)
                }

                return@map bitmap
            }
    }

    /**
     * A single shared instance avoids allocating a supplier on every cache hit.
     */
    private object CachedBitmapLogMessage : Supplier<String> {
        override fun get() = "Returning cached pic of the day bitmap"
    }
}
