package com.gallavio.util

import io.reactivex.functions.Function

/**
 * Adapters from typed lambdas to the array combiners that RxJava uses where it has no
 * fixed-arity overload.
 */
object RxFunctions {

    /**
     * Turns a 14-argument function into a combiner over the array of latest values, taken in the
     * order of the sources.
     */
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun <T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, R> toArrayFunction(
        f: (T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14) -> R
    ): Function<Array<Any>, R> = Function { a ->
        f(a[0] as T1, a[1] as T2, a[2] as T3, a[3] as T4, a[4] as T5, a[5] as T6, a[6] as T7,
            a[7] as T8, a[8] as T9, a[9] as T10, a[10] as T11, a[11] as T12, a[12] as T13, a[13] as T14)
    }
}
