package com.gallavio.android.widget.connectivity

import ri.g_2

internal class FunctionConsumer<T>(
    private val callback: (T) -> Unit
) : g_2<T> {

    /**
     * Adapts a plain Kotlin function so it can be passed to subscribe.
     */
    override fun accept(data: T) {
        callback(data)
    }
}
