@file:JvmName("KRXUtilsKt")

package com.gallavio.util

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.Disposable

/**
 * Returns a lambda used as a default RX callback for doing nothing when the completable completes.
 */
fun doNothing(): () -> Unit = {}

/**
 * Returns a lambda used as a default RX callback for logging an error thrown by the source
 * completable or single.
 */
fun logError(): (Throwable) -> Unit = { throwable ->
    Logger.error("KRXUtils") { "${throwable.message}" }
}

/**
 * Emits the arguments in the order given and then completes; with no arguments it completes
 * without emitting.
 */
fun <T : Any> toObservable(vararg input: T): Observable<T> {
    return Observable.fromIterable(input.toList())
}

/**
 * Disposes a [Disposable] as long as it's not `null` or already disposed.
 */
fun Disposable?.disposeQuietly() {
    // For a null receiver the ?. call yields null, which is not equal to false, so null and
    // already disposed receivers are both skipped.
    if (this?.isDisposed == false) {
        dispose()
    }
}

/**
 * Version of [Completable.subscribe] that allows subscribing to its onComplete and onError
 * callbacks with safety against throwing exceptions, without needing to use Java lambdas.
 *
 * @param onCompleted Runnable for the onComplete callback.
 * @param onError Consumer of [Throwable] for the onError callback.
 * @return A new subscription for the provided completable.
 */
fun Completable.safeSubscribe(
        onCompleted: () -> Unit = doNothing(),
        onError: (Throwable) -> Unit = logError()
): Disposable {
    // Passing an onError consumer keeps RxJava from sending errors to its global error handler.
    return subscribe(onCompleted, onError)
}

/**
 * Version of [Single.subscribe] that allows subscribing to its onSuccess callback with safety
 * against throwing exceptions, without needing to use Java lambdas.
 *
 * @param onSuccess Consumer of [T] form the expected emitted value for the [Single].
 * @return A new subscription for the provided single.
 */
fun <T> Single<T>.safeSubscribe(onSuccess: (T) -> Unit): Disposable {
    // Errors always go to logError here; callers cannot pass their own error handler.
    return subscribe(onSuccess, logError())
}
