/*
 * Immutable snapshot of a transfer: a status plus optional item info, progress and item count.
 */
package app.transfer

import com.gallavio.transfer.TransferStatus
import com.gallavio.util.Progress

data class TransferState<out T : TransferItemInfo>(
        val status: TransferStatus,
        val itemInfo: T? = null,
        val progress: Progress? = null,
        val itemsCount: Int? = null) {

    companion object {
        /**
         * Both factories set only the status and leave every other field null.
         */
        fun <T : TransferItemInfo> idle(): TransferState<T> = TransferState(status = TransferStatus.Idle)

        fun <T : TransferItemInfo> pending(): TransferState<T> = TransferState(status = TransferStatus.Pending)
    }
}
