package com.gallavio.client.controller

/**
 * Returns true when the device is detected as rooted.
 */
interface RootDetectionRepository2 {
    fun isRooted(): Boolean
}
