package com.gallavio.alvelin

import filterchain.FilterChain

/**
 * The effects a local picture of the day can get; AlveLin.filterName holds the constant's name.
 */
enum class POTDEffect(val filter: FilterChain) {
    THE_ONLY_FILTER_WE_LIKE(AlveLinFilterFactory().createFilterChain())
}
