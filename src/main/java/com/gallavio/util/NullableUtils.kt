package com.gallavio.util

import common.Optional

/**
 * Unwraps this optional into a nullable value.
 */
fun <T> Optional<T>.toNullable(): T? {
    return orElse(null)
}

/**
 * Emits this value, or completes empty when it is null.
 */
fun <T : Any> T?.toMaybe(): io.reactivex.Maybe<T> =
    if (this == null) io.reactivex.Maybe.empty() else io.reactivex.Maybe.just(this)
