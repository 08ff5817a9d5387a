/*
 * Derives a view state stream for a transfer screen from many input streams: transfer events,
 * pending-queue info, network, roaming and wifi constraints, pause control, credential checks,
 * battery level, a forced flag and optional user intents. Each input is narrowed to a deduplicated
 * flag, enum, item, progress or count. The flags are combined into one TransferStatus through a
 * fixed priority order. Item, progress, count and status streams are merged with the user intents
 * and sent through the action processor. The results are folded by reduceState into a
 * TransferState, and that state is converted to V. All state lives in scan accumulators, so every
 * call to load builds an independent pipeline.
 */
package app.transfer

import com.gallavio.battery.BatteryLevelControllerI
import com.gallavio.network.NetworkConstraint
import com.gallavio.network.NetworkStatus
import com.gallavio.network.RoamingConstraint
import com.gallavio.transfer.TransferControlStatus
import com.gallavio.transfer.TransferEvent
import com.gallavio.transfer.TransferStatus
import com.gallavio.transfer.TransferViewIntent
import com.gallavio.util.Log
import com.gallavio.util.Progress
import com.gallavio.util.RxFunctions
import io.reactivex.Flowable
import io.reactivex.Observable
import java.util.concurrent.TimeUnit

/**
 * The value returned by itemInfoFactory.get() acts as the "no item" marker. It is compared against
 * in isValidItem, observeItems and runningItemStream, and it seeds pendingItemStream and
 * runningItemStream, so its equals must be meaningful.
 */
abstract class TransferViewModel<T : TransferItem, R: TransferItemInfo, V : TransferViewState>(
    private val itemInfoFactory: ItemSupplier<T>,
    private val transferItemInfoFactory: ItemMapper<T, R>,
    private val transferEvents: Observable<TransferEvent<T>>,
    private val transferPendingInfo: Observable<TransferPendingInfo<T>>,
    private val networkStatus: Observable<NetworkStatus>,
    private val networkConstraint: Observable<NetworkConstraint>,
    private val roamingConstraint: Observable<RoamingConstraint>,
    private val transferControlStatus: Observable<TransferControlStatus>,
    private val credentialsCheckPending: Observable<Boolean>,
    private val batteryStatus: Observable<BatteryLevelControllerI.BatteryStatus>,
    private val forcedStatus: Observable<Boolean>,
    private val isSubscriptionEnabled: () -> Boolean,
    private val viewModelOutputConverter: (TransferState<R>) -> V,
    private val viewIntents: Observable<TransferViewIntent>?,
    private val transferActionProcessor: ObjectSource
) : ItemSource<V> {
    /**
     * @returns a stream of current state of the view
     * This stream is composed of a stream of various intents:
     *  - view intents, those are triggered by user interactions
     *  - observe items intent, if the view needs to show items
     *  - transfer status, status of currently running transfer
     *  - progress events of the running transfer
     *  - count of pending items
     *
     * Each intent is passed to the action processor on a separate scheduler,
     * which turns it into a stream of result intents.
     *
     * The stream uses scan method to aggregate all intents and transform them
     * into a TransferState object holding all the data needed by the view.
     *
     * The TransferState object is then transformed into the view state by the
     * view model output converter, this is the final output of the stream of states.
     */
    override fun load(): Observable<V> =
        Observable.merge(allIntentSources())
            .observeOn(io.reactivex.schedulers.Schedulers.io())
            .flatMap { intent -> transferActionProcessor.handle(intent) }
            .scan(TransferState.idle<R>(), ::reduceState)
            .map (viewModelOutputConverter::invoke)
            .distinctUntilChanged()

    /**
     * combineLatest emits only after every one of the 14 sources has emitted at least once. The
     * failed, blocked, terms, email, validating and running sources start with false. The pending,
     * network, constraint, paused, credentials, battery and forced sources have no start value, so
     * no status appears until each of them has delivered a value.
     */
    private fun transferStatusStream(): Observable<TransferStatus> =
        // RxJava has no combineLatest overload for 14 sources, so the combiner works on the array of latest values
        Observable.combineLatest(
            RxFunctions.toArrayFunction {
                    // Parameter order must match the order of the source streams passed after
                    // bufferSize. The battery-low stream sits in the isAutoPaused slot, so a low
                    // battery is what triggers auto-pause.
                    pending: Boolean, running: Boolean, validating: Boolean,
                    networkStatus: NetworkStatus,
                    networkConstraint: NetworkConstraint,
                    roamingConstraint: RoamingConstraint,
                    hasFailedItems: Boolean,
                    hasBlockedItems: Boolean,
                    hasTermsNotAcceptedItems: Boolean,
                    hasMandatoryEmailNotSetItems: Boolean,
                    isPaused: Boolean,
                    credentialsCheckPending: Boolean,
                    isAutoPaused: Boolean,
                    isForced: Boolean ->
                computeTransferStatus(
                    pending,
                    running,
                    validating,
                    networkStatus,
                    networkConstraint,
                    roamingConstraint,
                    hasFailedItems,
                    hasBlockedItems,
                    hasTermsNotAcceptedItems,
                    hasMandatoryEmailNotSetItems,
                    isPaused,
                    credentialsCheckPending,
                    isAutoPaused,
                    isForced
                )
            },
            Flowable.bufferSize(),
            hasPendingItemStream(),
            runningStream(),
            validatingStream(),
            networkStatusStream(),
            networkConstraintStream(),
            roamingConstraintStream(),
            failedItemsStream(),
            blockedItemsStream(),
            termsNotAcceptedStream(),
            mandatoryEmailStream(),
            pausedStatusStream(),
            credentialsCheckStream(),
            batteryLowStream(),
            forcedStatusStream()
        )
        .distinctUntilChanged()
        .debounce {
            // Failed is held for 5 seconds and dropped if any other status arrives first. For
            // example, Failed followed by Running 2 seconds later never reaches the view. Other
            // statuses complete their empty selector and pass at once.
            if (it == TransferStatus.Failed) {
                Observable.timer(5, TimeUnit.SECONDS)
            } else {
                Observable.empty()
            }
        }

    private fun roamingConstraintStream() =
        roamingConstraint
            .distinctUntilChanged()

    private fun networkConstraintStream() =
        networkConstraint
            .distinctUntilChanged()

    /**
     * The start value of false lets the status combine proceed before the first pending info
     * arrives. The same holds for the blocked, terms and email streams below.
     */
    private fun failedItemsStream() =
        transferPendingInfo
            .map { it.hasFailedItems }
            .startWith(false)
            .distinctUntilChanged()

    private fun pausedStatusStream() =
        transferControlStatus
            .map { it == TransferControlStatus.Paused }
            .distinctUntilChanged()

    private fun credentialsCheckStream() =
        credentialsCheckPending.distinctUntilChanged()

    /**
     * Feeds the isAutoPaused argument of computeTransferStatus.
     */
    private fun batteryLowStream(): Observable<Boolean> =
        batteryStatus
            .map { BatteryLevelControllerI.BatteryStatus.LOW == it }
            .distinctUntilChanged()

    /**
     * Folds events into a running flag with updateRunning. A change to false is delayed 1 second
     * and cancelled if true returns in time, while true passes immediately. For example, END at 0
     * s and START at 0.4 s keeps the flag true with no flicker between items. startWith is placed
     * after the debounce so false is available at once. The final distinctUntilChanged then drops
     * the delayed seed false that scan emits.
     */
    private fun runningStream() =
        transferEvents
            .scan(false, ::updateRunning)
            .distinctUntilChanged()
            .debounce {
                if (!it) {
                    Observable.timer(1, TimeUnit.SECONDS)
                } else {
                    Observable.empty()
                }
            }
            .startWith(false)
            .distinctUntilChanged()

    private fun forcedStatusStream() =
        forcedStatus.map { it }.distinctUntilChanged()

    private fun mandatoryEmailStream() =
        transferPendingInfo.map { it.hasMandatoryEmailNotSetItems }.startWith(false).distinctUntilChanged()

    private fun termsNotAcceptedStream() =
        transferPendingInfo.map { it.hasTermsAndConditionNotAcceptedItems }.startWith(false).distinctUntilChanged()

    private fun blockedItemsStream() =
        transferPendingInfo.map { it.hasBlockedItems }.startWith(false).distinctUntilChanged()

    /**
     * True only while the latest event is VALIDATING; any other event type resets it to false.
     */
    private fun validatingStream() =
        transferEvents
            .map { it.type == TransferEvent.Type.VALIDATING }
            .startWith(false)
            .distinctUntilChanged()

    /**
     * Has no start value, so the transfer status waits for the first pending info. A null first
     * item or the "no item" marker counts as nothing pending.
     */
    private fun hasPendingItemStream() =
        transferPendingInfo.map { isValidItem(it.firstItemInfo) }.distinctUntilChanged()

    /**
     * Shows the running item whenever one is active (it differs from the marker), and otherwise
     * the first pending item. Each chosen item is then mapped to R. flatMap lets the mapper emit
     * asynchronously or not at all.
     */
    private fun observeItems() =
        Observable.combineLatest(
            pendingItemStream(),
            runningItemStream()
        ) {
            pendingItem, runningItem -> if (itemInfoFactory.get() != runningItem) {runningItem} else {pendingItem}
            }
            .distinctUntilChanged()
            .flatMap { item -> transferItemInfoFactory.map(item) }

    /**
     * Emits Int values, which reduceState treats as the pending count; a count of 0 clears the
     * shown item and progress.
     */
    private fun pendingCountStream() =
        transferPendingInfo
            .map { pending -> pending.itemsCount }
            .distinctUntilChanged()

    /**
     * END maps back to the marker, so observeItems falls back to the pending item once a transfer
     * finishes.
     */
    private fun runningItemStream() =
        transferEvents
            .map { event ->
                if (event.type == TransferEvent.Type.END) {
                    itemInfoFactory.get()
                } else {
                    event.itemInfo
                }
            }
            .startWith(itemInfoFactory.get())
            .distinctUntilChanged()

    /**
     * Seeding with the marker lets observeItems emit before the first pending info arrives.
     */
    private fun pendingItemStream(): Observable<T> =
        transferPendingInfo
            .flatMap { Observable.just(it.firstItemInfo) }
            .startWith(itemInfoFactory.get())
            .distinctUntilChanged()

    /**
     * Only PROGRESS events that carry a non-null progress pass, so the non-null assertion cannot
     * fail.
     */
    private fun progressEventStream(): Observable<Progress> =
        transferEvents
            .filter { it.type == TransferEvent.Type.PROGRESS }
            .filter { it.progress != null }
            .map { it.progress!! }
            .distinctUntilChanged()

    private fun networkStatusStream() =
        networkStatus.distinctUntilChanged()

    /**
     * The five sources emit, in order, TransferViewIntent, R, TransferStatus, Progress and Int.
     * reduceState recognises the last four types by their runtime class in whatever the processor
     * returns.
     */
    private fun allIntentSources(): List<Observable<*>> =
        listOf(
            viewIntentStream(),
            observeItems(),
            transferStatusStream(),
            progressEventStream(),
            pendingCountStream()
        )

    /**
     * A null intent source becomes an empty stream, so merge still receives five sources and
     * completes nothing early.
     */
    private fun viewIntentStream(): Observable<TransferViewIntent> =
        viewIntents ?: Observable.empty()

    /**
     * Auto-pause applies only when its condition holds and the transfer is not forced. Forcing
     * overrides auto-pause but never a manual pause.
     */
    private fun isAutoPaused(isPaused: Boolean, isForced: Boolean) =
        isPaused && !isForced

    /**
     * Dispatches on the runtime type of each processor result. A new item clears progress so the
     * previous item's progress is not shown against it. Results of any other type leave the state
     * unchanged.
     */
    private fun reduceState(
        state: TransferState<R>,
        intent: Any
    ): TransferState<R> {
        return when (intent) {
            is Progress ->
                state.copy(progress = intent)
            is TransferItemInfo ->
                state.copy(itemInfo = intent as R, progress = null)
            is Int -> {
                // An empty queue (count 0) also clears the shown item and progress. For example,
                // state with count 3, item A and 40% progress becomes count 0 with no item and no
                // progress.
                if (intent == 0) {
                    state.copy(
                        itemsCount = intent,
                        itemInfo = null,
                        progress = null
                    )
                } else {
                    state.copy(
                        itemsCount = intent
                    )
                }
            }
            is TransferStatus ->
                state.copy(status = intent)

            else -> {
                state
            }
        }
    }

    /**
     * The first matching branch wins, so order decides priority. For example, pending with running
     * true and a DISCONNECTED network gives Paused or NoConnection, never Running, because the
     * network check comes before the running check.
     */
    private fun computeTransferStatus(
        pending: Boolean,
        running: Boolean,
        validating: Boolean,
        networkStatus: NetworkStatus,
        networkConstraint: NetworkConstraint,
        roamingConstraint: RoamingConstraint,
        hasFailedItems: Boolean,
        hasBlockedItems: Boolean,
        hasTermsNotAcceptedItems: Boolean,
        hasMandatoryEmailNotSetItems: Boolean,
        isPaused: Boolean,
        credentialsCheckPending: Boolean,
        isAutoPaused: Boolean,
        isForced: Boolean
    ): TransferStatus {
        Log.debug(TAG) {
            "\npending: $pending " +
                "\nrunning: $running " +
                "\nvalidating: $validating " +
                "\nnetworkStatus: $networkStatus" +
                "\nnetworkConstraint: $networkConstraint" +
                "\nroamingConstraint: $roamingConstraint" +
                "\nhasFailedItems: $hasFailedItems" +
                "\nhasBlockedItems: $hasBlockedItems" +
                "\nhasTermsAndConditionNotAcceptedItems: $hasTermsNotAcceptedItems" +
                "\nhasMandatoryEmailNotSetItems: $hasMandatoryEmailNotSetItems" +
                "\nisPaused: $isPaused" +
                "\ncredentialsCheckPending: $credentialsCheckPending" +
                "\nisAutoPaused: $isAutoPaused" +
                "\nisForced: $isForced"
        }
        return when {
            // A pending credentials check overrides every other condition: Failed if items are
            // pending, Idle otherwise. That Failed is still subject to the 5-second debounce.
            credentialsCheckPending ->
                if (pending) {
                    TransferStatus.Failed
                } else {
                    TransferStatus.Idle
                }
            hasTermsNotAcceptedItems ->
                TransferStatus.TermsAndConditionsNotAccepted
            hasMandatoryEmailNotSetItems ->
                TransferStatus.MandatoryEmailNotSet
            // With nothing pending, the only outcomes are Idle and Failed, whatever the network or
            // constraints.
            pending.not() ->
                if (hasFailedItems.not()) {
                    TransferStatus.Idle
                } else {
                    TransferStatus.Failed
                }
            networkStatus == NetworkStatus.DISCONNECTED ->
                if (isPaused) {
                    TransferStatus.Paused
                } else {
                    TransferStatus.NoConnection
                }
            // Reaching here means the network is connected. A running transfer reports Paused,
            // AutoPaused, Validating or Running even if the wifi or roaming constraints below
            // would apply.
            running ->
                when {
                    isPaused ->
                        TransferStatus.Paused
                    isAutoPaused(isAutoPaused, isForced) -> {
                        TransferStatus.AutoPaused
                    }
                    validating ->
                        TransferStatus.Validating
                    else ->
                        TransferStatus.Running
                }
            (networkConstraint == NetworkConstraint.WIFI_ONLY || networkConstraint == NetworkConstraint.WIFI_ONLY_LARGE_ITEMS)
                    && (networkStatus == NetworkStatus.CONNECTED_3G || networkStatus == NetworkStatus.CONNECTED_ROAMING) ->
                when {
                    // Reached when wifi-only rules are set but the connection is 3G or roaming.
                    // Example: WIFI_ONLY on CONNECTED_ROAMING gives NeedWifi rather than Roaming,
                    // because this branch comes first.
                    isPaused ->
                        TransferStatus.Paused
                    isAutoPaused(isAutoPaused, isForced) ->
                        TransferStatus.AutoPaused
                    else ->
                        TransferStatus.NeedWifi
                }
            // Only reached when no wifi-only rule caught the roaming connection.
            roamingConstraint == RoamingConstraint.OFF && networkStatus == NetworkStatus.CONNECTED_ROAMING ->
                if (isPaused) TransferStatus.Paused else TransferStatus.Roaming
            // The subscription check is invoked on every evaluation, so its result can change
            // between emissions.
            hasBlockedItems ->
                if (isSubscriptionEnabled.invoke()) {
                    TransferStatus.NeedStorage
                } else {
                    TransferStatus.NeedStorageNoUpgrade
                }
            isPaused ->
                TransferStatus.Paused
            isAutoPaused(isAutoPaused, isForced) ->
                TransferStatus.AutoPaused
            // Failed items with nothing else blocking still report Failed rather than Pending.
            hasFailedItems ->
                TransferStatus.Failed
            else ->
                TransferStatus.Pending
        }
    }

    /**
     * START, PROGRESS and VALIDATING mark the transfer as running and END clears it. Any other
     * event type keeps the previous value.
     */
    private fun updateRunning(running: Boolean, event: TransferEvent<T>): Boolean =
        when {
            event.type == TransferEvent.Type.START ||
                    event.type == TransferEvent.Type.PROGRESS ||
                    event.type == TransferEvent.Type.VALIDATING ->
                true
            event.type == TransferEvent.Type.END ->
                false
            else ->
                running
        }

    /**
     * True only for a real item: non-null and not equal to the marker.
     */
    private fun isValidItem(item: T?) =
        item != null && item != itemInfoFactory.get()

    internal companion object {
        // Tag for the debug log in computeTransferStatus.
        private const val TAG = "TransferViewModel"
    }
}
