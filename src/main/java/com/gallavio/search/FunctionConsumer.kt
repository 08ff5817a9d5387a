/*
 * Adapts a Kotlin lambda to the RxJava Consumer interface by calling it with each item.
 */
package com.gallavio.search

import io.reactivex.functions.Consumer

internal class FunctionConsumer<T>(private val function: (T) -> Unit) : Consumer<T> {

    override fun accept(t: T) {
        function(t)
    }
}
