/*
 * Calls the supplier and emits its word, or completes empty when it returns null, so the hint
 * pipeline falls back to its default.
 */
package com.gallavio.search

import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.functions.Function as RxFunction

internal object SearchWordFlatMapper : RxFunction<SearchWordSupplier, ObservableSource<out String>> {

    override fun apply(searchHintsRepository: SearchWordSupplier): ObservableSource<out String> {
        val searchWord = searchHintsRepository.get()
        return if (searchWord != null) Observable.just(searchWord) else Observable.empty()
    }
}
