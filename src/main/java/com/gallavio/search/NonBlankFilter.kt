/*
 * Passes only words that contain something other than whitespace.
 */
package com.gallavio.search

import io.reactivex.functions.Predicate

internal object NonBlankFilter : Predicate<String> {

    override fun test(searchWord: String): Boolean {
        return searchWord.trim().isNotEmpty()
    }
}
