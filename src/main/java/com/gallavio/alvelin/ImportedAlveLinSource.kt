package com.gallavio.alvelin

import com.gallavio.media.model.Item
import com.gallavio.media.sapi.MediaQueryService
import io.reactivex.Maybe
import io.reactivex.functions.Function
import io.reactivex.functions.Predicate

class ImportedAlveLinSource(
        private val mediaClient: MediaQueryService
) {
    /**
     * The first item of the list is returned as an Item, without conversion to AlveLin or
     * logging.
     */
    fun observeImportedAlveLin(): Maybe<Item> = mediaClient.importAlveLin()
            .filter(NonEmptyPicListFilter)
            .map(FirstPicSelector)

    private object NonEmptyPicListFilter : Predicate<List<Item>> {
        // An empty list must never reach FirstPicSelector, because first() throws
        // NoSuchElementException on it.
        override fun test(it: List<Item>) = !it.isEmpty()
    }

    private object FirstPicSelector : Function<List<Item>, Item> {
        override fun apply(it: List<Item>) = it.first()
    }
}
