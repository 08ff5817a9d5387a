/*
 * Declares a supplier that returns a transfer item on each get call.
 */
package app.transfer

interface ItemSupplier<T : TransferItem> {
    fun get(): T
}
