/*
 * Takes throwables that are reported rather than allowed to crash.
 */
package com.gallavio.client.controller

interface NonFatalErrorHandler {
    fun report(throwable: Throwable)
}
