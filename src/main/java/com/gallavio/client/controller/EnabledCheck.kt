/*
 * Lets callers ask whether a feature is enabled through one call.
 */
package com.gallavio.client.controller

interface EnabledCheck {
    fun isEnabled(): Boolean
}
