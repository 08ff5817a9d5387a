/*
 * Receives each successful root check result from RootDetector.
 */
package com.gallavio.client.controller

interface RootStatusReporter {
    fun report(rooted: Boolean)
}
