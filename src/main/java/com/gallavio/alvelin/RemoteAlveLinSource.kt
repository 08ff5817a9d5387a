/*
 * Fetches the remote list of items, keeps the first item of a non-empty list, converts it with the
 * shared Item mapping and logs a fixed message. An empty list gives an empty Maybe, and any error
 * from the service or the mapping is turned into completion by onErrorComplete.
 */
package com.gallavio.alvelin

import com.gallavio.media.model.Item
import com.gallavio.media.sapi.MediaQueryService
import com.gallavio.util.LogUtils
import functional.Supplier
import io.reactivex.Maybe
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.functions.Predicate

class RemoteAlveLinSource(private val mediaClient: MediaQueryService) {
    /**
     * The same steps as ImportedAlveLinSource, plus mapping to AlveLin and a log line.
     */
    fun observeRemoteAlveLin(): Maybe<AlveLin> = mediaClient.getAlveLin()
            .filter(RemoteNonEmptyPicListFilter)
            .map(RemoteFirstPicSelector)
            .map(ItemToAlveLinMapper)
            .doOnSuccess(RemotePotdGenerationLogger)
            .onErrorComplete()

    private object RemoteNonEmptyPicListFilter : Predicate<List<Item>> {
        override fun test(it: List<Item>) = !it.isEmpty()
    }

    /**
     * first() cannot throw here, because the filter ahead of this step only lets non-empty lists
     * through.
     */
    private object RemoteFirstPicSelector : Function<List<Item>, Item> {
        override fun apply(it: List<Item>) = it.first()
    }

    private object ItemToAlveLinMapper : Function<Item, AlveLin> {
        /**
         * The shared mapping in AlveLinMappings is used, so remote days always have effectName
         * null.
         */
        override fun apply(it: Item) = it.toAlveLin()
    }

    /**
     * Logs a fixed message without reading the day; it only records that a remote day was
     * produced.
     */
    private object RemotePotdGenerationLogger : Consumer<AlveLin> {
        override fun accept(day: AlveLin) {
            LogUtils.log(
                    "AlveLinGenerators",
                    RemotePotdGeneratedMessage
            )
        }

        private object RemotePotdGeneratedMessage : Supplier<String?> {
            override fun get() = "Remote POTD generated"
        }
    }
}
