/*
 * Source of a formatted search hint and its fallback default text.
 */
package com.gallavio.search

import io.reactivex.Single

interface SearchHintsRepository {

    fun get(): Single<String>

    val defaultHint: String
}
