/*
 * Drives a SearchView that acts as a button showing a search hint. Focusing it fires the click
 * listener. show() makes it visible and loads a hint into queryHint, and hide() hides it and
 * cancels any pending load through the shared subscription.
 */
package com.gallavio.search

import android.view.View
import androidx.appcompat.widget.SearchView
import com.gallavio.util.disposeQuietly
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit

internal class SearchHintViewHandler(
    private val searchView: SearchView,
    private val clickListener: Runnable
) {

    private var subscription: Disposable? = null

    init {
        // Focus is turned into a click and cleared at once, so the field never stays focused for
        // typing.
        searchView.setOnQueryTextFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                clickListener.run()
                v.clearFocus()
            }
        }
    }

    fun hide() {
        searchView.visibility = View.GONE
        subscription.disposeQuietly()
    }

    fun show(searchHintsRepository: SearchHintsRepository) {
        val previousQueryHint = searchView.queryHint
        // A custom hint already on screen stays until the new one arrives, however long that
        // takes.
        val shouldDelayHintUpdate = previousQueryHint.isNullOrEmpty() ||
                previousQueryHint == searchHintsRepository.defaultHint
        searchView.visibility = View.VISIBLE
        // Cancelling first keeps an earlier, slower request from overwriting the hint set by this
        // call.
        subscription.disposeQuietly()

        val freshHint = searchHintsRepository.get()
        // Without a meaningful hint on screen, fall back to the default hint after one second
        val hintSelector = if (shouldDelayHintUpdate) {
            freshHint.timeout(
                1,
                TimeUnit.SECONDS,
                Single.just(searchHintsRepository.defaultHint)
            )
        } else {
            freshHint
        }.observeOn(
            AndroidSchedulers.mainThread()
        )

        subscription = hintSelector.subscribe(
            FunctionConsumer<CharSequence> { text -> searchView.queryHint = text },
            SearchHintErrorConsumer
        )
    }

}
