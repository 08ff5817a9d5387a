/*
 * Search hint source for the music section: random music labels become hint words, with the
 * localized default music hint as the fallback.
 */
package com.gallavio.search

import com.gallavio.client.controller.Controller
import messages.MessageLookup

internal class MusicSearchHintsRepository(
    localization: MessageLookup,
    private val labelProvider: MusicSearchLabelProvider
): BaseSearchHintsRepository(localization) {

    /**
     * Convenience constructor that takes the localization and label provider from the Controller
     * singleton.
     */
    constructor(): this(
        Controller.getInstance().localization,
        MusicSearchLabelProvider()
    )

    override val defaultHint: String by lazy { localization.getMessage("search_hint_default_music") }
    private val searchWordRepository by lazy { LabelSearchWordSupplier(labelProvider) }

    override fun getSearchWordSource(): SearchWordSupplier = searchWordRepository
}
