package com.gallavio.client.controller

/**
 * show() is called only when isEnabled() returns true.
 */
interface RootDetectionDialog2 {
    fun show()
    fun isEnabled(): Boolean
}
