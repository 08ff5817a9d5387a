package com.gallavio.util

import x8.d_2

/**
 * Unwraps this optional into a nullable value.
 */
fun <T> d_2<T>.toNullable(): T? {
    return i(null)
}
