/*
 * Search hint source for the docs section: random docs labels become hint words, with the
 * localized default docs hint as the fallback.
 */
package com.gallavio.search

import com.gallavio.client.controller.Controller
import messages.MessageLookup

internal class DocsSearchHintsRepository(
    localization: MessageLookup,
    private val labelProvider: DocsSearchLabelProvider
): BaseSearchHintsRepository(localization) {

    /**
     * Convenience constructor that takes the localization and label provider from the Controller
     * singleton.
     */
    constructor(): this(
        Controller.getInstance().localization,
        DocsSearchLabelProvider()
    )

    override val defaultHint: String by lazy { localization.getMessage("search_hint_default_docs") }
    private val searchWordRepository by lazy { LabelSearchWordSupplier(labelProvider) }

    override fun getSearchWordSource(): SearchWordSupplier = searchWordRepository
}
