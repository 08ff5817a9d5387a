package com.gallavio.util

import common.Optional

/**
 * Unwraps this optional into a nullable value.
 */
fun <T> Optional<T>.toNullable(): T? {
    return orElse(null)
}

/**
 * Turns an Optional into a nullable value for Kotlin callers.
 */
object NullableUtils {

    @JvmStatic
    fun <T> nullable(optional: Optional<T>): T? = optional.orElse(null)

    @JvmStatic
    fun <T> orNull(optional: Optional<T>): T? = optional.orElse(null)
}
