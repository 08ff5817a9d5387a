/*
 * Adapts a Kotlin (T) -> Unit lambda to an RxJava Consumer for subscribe.
 */
package com.gallavio.android.widget.connectivity

import io.reactivex.functions.Consumer

internal class FunctionConsumer<T>(
    private val callback: (T) -> Unit
) : Consumer<T> {

    override fun accept(data: T) {
        callback(data)
    }
}
