/*
 * Search hint source for the gallery section: random gallery labels become hint words, with the
 * localized default gallery hint as the fallback.
 */
package com.gallavio.search

import com.gallavio.client.controller.Controller
import messages.MessageLookup

internal class GallerySearchHintsRepository(
    localization: MessageLookup,
    private val labelProvider: GallerySearchLabelProvider
): BaseSearchHintsRepository(localization) {

    /**
     * Convenience constructor that takes the localization and label provider from the Controller
     * singleton.
     */
    constructor(): this(
        Controller.getInstance().localization,
        GallerySearchLabelProvider()
    )

    override val defaultHint: String by lazy { localization.getMessage("search_hint_default_gallery") }
    private val searchWordRepository by lazy { LabelSearchWordSupplier(labelProvider) }

    override fun getSearchWordSource(): SearchWordSupplier = searchWordRepository
}
