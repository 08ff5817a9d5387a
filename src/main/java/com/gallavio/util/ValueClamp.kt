package com.gallavio.util

/**
 * Clamps the given value between min and max
 */
class ValueClamp {

    /**
     * Example: clamp(15, 0, 10) returns 10. If min is greater than max, the result is always min.
     */
    companion object {
        /**
         * Clamps the given value between min and max
         */
        fun <T : Comparable<T>> clamp(value: T, min: T, max: T) = maxOf(min, minOf(max, value))
    }

}
