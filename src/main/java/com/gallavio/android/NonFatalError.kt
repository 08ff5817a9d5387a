/*
 * Sends caught, non-crashing errors to Firebase Crashlytics. of() builds a handler tagged with a
 * context and an optional operation. Each report() wraps the throwable in an exception whose
 * message carries those tags.
 */
package com.gallavio.android

import com.gallavio.client.controller.NonFatalErrorHandler
import com.google.firebase.crashlytics.FirebaseCrashlytics

/**
 * A Gateway for controlled non fatal error reporting
 * passes the error to the crash utility
 */
class NonFatalError private constructor(
    private val context: String,
    private val operation: String?
) : NonFatalErrorHandler {
    /**
     * The message comes from the two tags. Context "Sync" with operation "upload" gives "Non fatal
     * error from Sync while performing upload". A null operation leaves a trailing space.
     */
    private class NonFatalException(
        context: String,
        operation: String?,
        throwable: Throwable
    ) : Exception(
        "Non fatal error from $context ${operation?.let { "while performing $it" } ?: ""}",
        throwable
    )

    companion object {
        @JvmStatic
        fun of(
            context: String,
            operation: String? = null
        ): NonFatalError = NonFatalError(context, operation)
    }

    override fun report(e: Throwable) {
        FirebaseCrashlytics.getInstance().recordException(NonFatalException(context, operation, e))
    }
}
