/*
 * Emits space saver summaries from the SpaceSaverController, computed once at subscription and
 * again after upload or download pending transfer info changes.
 */
package welleza

import app.transfer.TransferPendingInfo
import com.gallavio.client.controller.ItemInfo
import com.gallavio.client.controller.SpaceSaverController
import com.gallavio.client.controller.SpaceSummary as SpaceSaverInfo
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

class SpaceSaverStateSource(
    private val spaceSaverController: SpaceSaverController,
    private val uploadTransferPendingInfo: Observable<TransferPendingInfo<ItemInfo>>,
    private val downloadTransferPendingInfo: Observable<TransferPendingInfo<ItemInfo>>
) {
    /** Recomputes the space saver stats on start and whenever pending transfers change, at most once per second. */
    fun observeSpaceSaverState(): Observable<SpaceSaverInfo> {
        // Each source drops repeated values before the merge; throttleLast keeps only the last
        // signal in each one-second window, and startWith sits after it so the first computation
        // is not delayed; subscribeOn moves the computation onto the io scheduler.
        return uploadTransferPendingInfo
            .distinctUntilChanged()
            .mergeWith(downloadTransferPendingInfo.distinctUntilChanged())
            .map { Unit }
            .throttleLast(1, TimeUnit.SECONDS)
            .startWith(Unit)
            .map { spaceSaverController.computeTotalSpaceStats() }
            .subscribeOn(Schedulers.io())
    }
}
