package com.gallavio.search

/**
 * Supplies one search word, or null when there is none.
 */
internal interface SearchWordSupplier {

    fun get(): String?
}
