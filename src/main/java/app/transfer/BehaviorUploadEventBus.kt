/*
 * Publishes upload lifecycle events (start, validating, progress, end) for transfer items through
 * one BehaviorSubject. Each subscriber first receives the most recent event and then every later
 * one. Producers call the on-methods, and consumers read the whole stream, the slice for one item,
 * or the last value.
 */
package app.transfer

import com.gallavio.transfer.TransferEvent
import com.gallavio.util.Progress
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.functions.Predicate

class BehaviorUploadEventBus<T : TransferItem> : UploadEventBus<T> {

    class ItemEventFilter<T : TransferItem>(private val itemInfo: T) : Predicate<TransferEvent<T>> {
        override fun test(uploadEvent: TransferEvent<T>): Boolean {
            // Matching uses equals on the item, so distinct but equal items share one event
            // stream.
            return uploadEvent.itemInfo == itemInfo
        }
    }

    private val subject = BehaviorSubject.create<TransferEvent<T>>()

    override fun getLatest(): TransferEvent<T>? {
        // Null until the first on-method has been called.
        return subject.value
    }

    override fun onEnd(itemInfo: T) {
        subject.onNext(TransferEvent(TransferEvent.Type.END, itemInfo, null))
    }

    override fun onValidating(itemInfo: T) {
        subject.onNext(TransferEvent(TransferEvent.Type.VALIDATING, itemInfo, null))
    }

    override fun onProgress(itemInfo: T, progress: Progress) {
        subject.onNext(TransferEvent(TransferEvent.Type.PROGRESS, itemInfo, progress))
    }

    override fun eventsFor(itemInfo: T): Observable<TransferEvent<T>> {
        return getUploadEvents().filter(ItemEventFilter(itemInfo))
    }

    override fun onStart(itemInfo: T) {
        subject.onNext(TransferEvent(TransferEvent.Type.START, itemInfo, null))
    }

    override fun getUploadEvents(): Observable<TransferEvent<T>> {
        return subject
    }
}
