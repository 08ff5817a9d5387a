package com.gallavio.alvelin

import com.gallavio.alvelin.AlveLinBitmapCache.ContentProviderImage
import io.reactivex.Maybe

/**
 * Loads a local image for use in the picture of the day.
 */
interface ContentProviderImageSource {
    /**
     * Maybe, so it can complete empty when no local image is available.
     */
    fun load() : Maybe<ContentProviderImage>
}
