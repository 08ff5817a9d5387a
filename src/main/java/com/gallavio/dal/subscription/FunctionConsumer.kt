package com.gallavio.dal.subscription

/**
 * Adapts a Kotlin function, such as a method reference, to io.reactivex.functions.Consumer; accept passes each value on
 * unchanged.
 */
internal class FunctionConsumer<T>(private val function: (T) -> Unit) : io.reactivex.functions.Consumer<T> {
    override fun accept(data: T) {
        function.invoke(data)
    }
}
