/*
 * Stores the play/pause control status of the upload transfer in a Store under one key, behind a
 * lazily created shared instance. Readers get Playing while nothing has been stored.
 */
package app.transfer

import app.store.Store
import com.gallavio.transfer.TransferControlStatus
import io.reactivex.Observable

class UploadControlStatus private constructor(
    private val store: Store
) {
    companion object {
        private const val KEY = "upload_transfer_control_status_key"

        @Volatile private var instance: UploadControlStatus? = null

        fun getInstance(store: Store): UploadControlStatus {
            // Double-checked locking on the volatile field; once the instance exists, the store
            // passed to later calls is ignored.
            return instance ?: synchronized(this) {
                instance ?: run {
                    val uploadControlStatus = UploadControlStatus(store)
                    instance = uploadControlStatus
                    uploadControlStatus
                }
            }
        }
    }

    fun getStatus(): TransferControlStatus {
        return store.getOrDefault(KEY, TransferControlStatus::class.java, TransferControlStatus.Playing)
    }

    fun statusObservable(): Observable<TransferControlStatus> {
        return store.observe(KEY, TransferControlStatus::class.java, TransferControlStatus.Playing)
    }

    fun setStatus(newStatus: TransferControlStatus) {
        store.put(KEY, newStatus)
    }
}
