package com.gallavio.alvelin

import com.gallavio.media.model.Item
import com.gallavio.media.sapi.MediaQueryService
import com.gallavio.util.LogUtils
import functional.Supplier
import io.reactivex.Maybe
import ri.g_2
import ri.o_2
import ri.p_2

class RemoteAlveLinSource(private val mediaClient: MediaQueryService) {
    /**
     * The same steps as ImportedAlveLinSource, plus mapping to AlveLin and a log line.
     */
    fun observeRemoteAlveLin(): Maybe<AlveLin> = mediaClient.getAlveLin()
            .q(RemoteNonEmptyPicListFilter)
            .z(RemoteFirstPicSelector)
            .z(ItemToAlveLinMapper)
            .o(RemotePotdGenerationLogger)
            .C()

    private object RemoteNonEmptyPicListFilter : p_2<List<Item>> {
        // This must run before RemoteFirstPicSelector, because first() throws on an empty list.
        override fun test(it: List<Item>) = !it.isEmpty()
    }

    private object RemoteFirstPicSelector : o_2<List<Item>, Item> {
        override fun apply(it: List<Item>) = it.first()
    }

    private object ItemToAlveLinMapper : o_2<Item, AlveLin> {
        /**
         * The shared mapping in AlveLinMappings is used, so remote days always have effectName
         * null.
         */
        override fun apply(it: Item) = it.toAlveLin()
    }

    private object RemotePotdGenerationLogger : g_2<AlveLin> {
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
