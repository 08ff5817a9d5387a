/*
 * Wraps a Kotlin function as a Runnable that calls it on run.
 */
package com.gallavio.folders.ui

internal class FunctionRunnable(private val action: () -> Unit) : Runnable {
    override fun run() {
        action()
    }
}
