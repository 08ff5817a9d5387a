/*
 * Supplies the fixed log message used when a transfer worker fails.
 */
package com.gallavio.transfer.work

import functional.Supplier

internal object ErrorMessageSupplier : Supplier<String> {
    override fun get() = "Error executing transfer"
}
