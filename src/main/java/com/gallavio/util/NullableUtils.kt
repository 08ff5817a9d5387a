package com.gallavio.util

import common.Optional

/**
 * Unwraps this optional into a nullable value.
 */
fun <T> Optional<T>.toNullable(): T? {
    return orElse(null)
}
