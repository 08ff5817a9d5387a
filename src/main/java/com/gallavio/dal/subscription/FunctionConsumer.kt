package com.gallavio.dal.subscription

/**
 * Adapts a Kotlin function, such as a method reference, to ri.g_2; accept passes each value on
 * unchanged.
 */
internal class FunctionConsumer<T>(private val function: (T) -> Unit) : ri.g_2<T> {
    override fun accept(data: T) {
        function.invoke(data)
    }
}
