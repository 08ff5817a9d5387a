/*
 * Base for search hint sources: subclasses supply a word source and a defaultHint, and get() turns
 * the word into a formatted hint.
 */
package com.gallavio.search

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import messages.MessageLookup

internal abstract class BaseSearchHintsRepository(
    private val localization: MessageLookup
): SearchHintsRepository {

    protected abstract fun getSearchWordSource(): SearchWordSupplier

    override fun get(): Single<String> {
        // The source is queried only inside flatMap, so the lookup runs on the computation
        // scheduler; a missing or blank word, or any error, yields defaultHint.
        return Observable.just(getSearchWordSource())
            .flatMap(SearchWordFlatMapper)
            .filter(NonBlankFilter)
            .map(SearchHintFormatMapper)
            .first(defaultHint)
            .onErrorReturnItem(defaultHint)
            .subscribeOn(Schedulers.computation())
    }
}
