package com.gallavio.client.controller

import com.gallavio.sapi.exceptions.HttpErrorException
import io.reactivex.Observable

/**
 * `HttpErrorHandler` is used in order to process [HttpErrorException]s.
 */
interface HttpErrorHandler {

    /**
     * Retrieves an [Observable] object, which emits the [HttpErrorException]s being reported
     * to the application.
     */
    fun httpErrors(): Observable<HttpErrorException>

    /** Reports an [HttpErrorException] to the handler. */
    fun handle(exception: HttpErrorException)

    /**
     * Built once when the companion is initialized. Nothing can replace it, so every handle call
     * and every httpErrors subscriber reach the same instance.
     */
    companion object {

        // Single handler shared by the whole application.
        private val handler: HttpErrorHandler = HttpErrorNotifier()

        /** Retrieves the global [HttpErrorHandler]. */
        fun getHandler() = handler

    }

}
