/*
 * Defines the contract for publishing and observing upload transfer events, plus a factory that
 * lazily creates one BehaviorUploadEventBus shared by every caller.
 */
package app.transfer

import com.gallavio.transfer.TransferEvent
import com.gallavio.util.Progress
import io.reactivex.Observable

interface UploadEventBus<T : TransferItem> {
    fun getLatest(): TransferEvent<T>?
    fun onEnd(itemInfo: T)
    fun onValidating(itemInfo: T)
    fun onProgress(itemInfo: T, progress: Progress)
    fun eventsFor(itemInfo: T): Observable<TransferEvent<T>>
    fun onStart(itemInfo: T)
    fun getUploadEvents(): Observable<TransferEvent<T>>

    companion object UploadEventBusFactory {
        @Volatile private var cachedBus: UploadEventBus<*>? = null

        fun <T: TransferItem> getInstance(): UploadEventBus<T> {
            // The single cached bus serves every type argument: whichever T the first caller used,
            // later callers get the same object cast to their own T.
            return (cachedBus ?: synchronized(this) {
                (cachedBus ?: run {
                    val bus: UploadEventBus<T> = BehaviorUploadEventBus<T>()
                    cachedBus = bus
                    bus
                })
            }) as UploadEventBus<T>
        }
    }
}
