/*
 * Pairs a transfer item with its event phase and an optional progress value.
 */
package com.gallavio.transfer

import app.transfer.TransferItem
import com.gallavio.util.Progress

data class TransferEvent<T : TransferItem>(
    val type: Type,
    val itemInfo: T,
    val progress: Progress?
) {
    enum class Type {
        START, PROGRESS, VALIDATING, END
    }
}
