/*
 * Hides how a device is checked for root behind one call.
 */
package com.gallavio.client.controller

interface RootCheck {
    fun isRooted(): Boolean
}
