/*
 * Turns one image from a ContentProviderImageSource into an AlveLin. The image name gets a _1
 * suffix, the image id becomes a local provider, and a fixed filter name is attached before a log
 * line is written. A failed load or mapping ends the Maybe empty instead of with an error.
 */
package com.gallavio.alvelin

import com.gallavio.util.LogUtils
import com.gallavio.util.StringUtils
import functional.Supplier
import io.reactivex.Maybe
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function

class LocalAlveLinSource(
        private val localContentGenerator: ContentProviderImageSource
) {
    /**
     * The result is a plain Maybe of one AlveLin built from a single ContentProviderImage.
     */
    fun observeLocalAlveLin(): Maybe<AlveLin> = localContentGenerator.load()
            .map(LocalContentToAlveLin)
            .doOnSuccess(LocalPotdGenerationLogger)
            .onErrorComplete()

    private object LocalContentToAlveLin : Function<AlveLinBitmapCache.ContentProviderImage, AlveLin> {
        override fun apply(it: AlveLinBitmapCache.ContentProviderImage): AlveLin {
            val name = StringUtils.getNameWithoutExtension(it.name)
            val extension = StringUtils.getExtension(it.name)
            // "<name>_1.<extension>", or "<name>_1" when there is no extension
            val path = StringBuilder(name).apply {
                append("_1")
                // A null or empty extension adds no dot, so "notes" becomes "notes_1" and not
                // "notes_1.".
                if (!extension.isNullOrEmpty()) {
                    append('.')
                    append(extension)
                }
            }.toString()

            // Unlike remote days, which leave filterName null, local days always carry the fixed
            // filter name. creationDate is the moment of mapping, while dateTaken comes from the
            // source image, so the two can differ widely.
            return AlveLin(
                    fileName = path,
                    provider = Provider.Local(it.id).toMerged(),
                    filterName = POTDEffect.THE_ONLY_FILTER_WE_LIKE.name,
                    creationDate = System.currentTimeMillis(),
                    dateTaken = it.dateTaken
            )
        }
    }

    /**
     * Logs a fixed message; the day passed in is not read.
     */
    private object LocalPotdGenerationLogger : Consumer<AlveLin> {
        override fun accept(day: AlveLin) {
            LogUtils.log(
                    "AlveLinGenerators",
                    LocalPotdGeneratedMessage
            )
        }

        private object LocalPotdGeneratedMessage : Supplier<String?> {
            override fun get() = "Local POTD generated"
        }
    }
}
