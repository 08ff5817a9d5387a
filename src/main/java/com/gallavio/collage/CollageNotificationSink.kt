/*
 * Receives collage notification requests together with a delay in milliseconds.
 */
package com.gallavio.collage

interface CollageNotificationSink {
    fun deliver(delayMillis: Long)
}
