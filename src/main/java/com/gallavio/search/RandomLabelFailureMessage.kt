/*
 * Supplies the fixed log message used when picking a random label fails.
 */
package com.gallavio.search

import functional.Supplier

internal object RandomLabelFailureMessage : Supplier<String> {

    override fun get() = "Failed to pick random label"
}
