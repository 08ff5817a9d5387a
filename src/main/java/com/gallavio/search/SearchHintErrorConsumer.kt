/*
 * Forwards errors from hint subscriptions to the shared RxUtils error logger.
 */
package com.gallavio.search

import com.gallavio.util.RxUtils
import io.reactivex.functions.Consumer

internal object SearchHintErrorConsumer : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
        RxUtils.LOG_ERROR.accept(throwable)
    }
}
