package com.gallavio.alvelin

import com.gallavio.media.model.Item
import com.gallavio.media.sapi.MediaQueryService
import io.reactivex.Maybe
import ri.o_2
import ri.p_2

class ImportedAlveLinSource(
        private val mediaClient: MediaQueryService
) {
    /**
     * The first item of the list is returned as an Item, without conversion to AlveLin or
     * logging.
     */
    fun observeImportedAlveLin(): Maybe<Item> = mediaClient.importAlveLin()
            .q(NonEmptyPicListFilter)
            .z(FirstPicSelector)

    private object NonEmptyPicListFilter : p_2<List<Item>> {
        // An empty list must never reach FirstPicSelector, because first() throws
        // NoSuchElementException on it.
        override fun test(it: List<Item>) = !it.isEmpty()
    }

    private object FirstPicSelector : o_2<List<Item>, Item> {
        override fun apply(it: List<Item>) = it.first()
    }
}
