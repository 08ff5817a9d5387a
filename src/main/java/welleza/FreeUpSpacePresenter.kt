/*
 * Runs a free-up-space screen as an MVI flow. intentToAction turns each known Intent into one
 * Action, and execute turns that Action into a stream of Results, doing blocking work on the io
 * scheduler. reduce then maps each Result to the next State, and toEvent turns delete-request
 * Results into one-off Events. Initialization checks connectivity and computes how much space can
 * be freed. Cleanup either deletes straight away and reports a summary, or splits the URIs into
 * batches that go out as an Event; the outcome comes back later through the callback intents.
 */
package welleza

import android.net.Uri

import app.mvi.MviViewModel
import app.platform.FeatureFlags

import analytics.monitor.AnalyticsMonitor

import com.gallavio.analytics.constants.Event as AnalyticsEvent
import com.gallavio.client.controller.SpaceSaverController
import com.gallavio.client.controller.SpaceSummary as SpaceSaverInfo
import com.gallavio.client.storage.StorageRecord
import com.gallavio.util.Log

import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers

import functional.Supplier

/**
 * limit is the largest number of URIs in one BatchDeleteRequest. With the default of 2000, 4500
 * URIs become three batches of 2000, 2000 and 500.
 */
class FreeUpSpacePresenter(
    private val networkStatus: FeatureFlags,
    private val spaceSaver: SpaceSaverController,
    private val analytics: AnalyticsMonitor,
    private val limit: Int = 2_000
) : MviViewModel<FreeUpSpacePresenter.Intent, FreeUpSpacePresenter.State, FreeUpSpacePresenter.Action, FreeUpSpacePresenter.Result, FreeUpSpacePresenter.Event>() {

    /**
     * Each subclass passes a fixed description, which describe prefixes with "State: " for debug
     * logging. The data-class states also carry the summary or the error.
     */
    open class State(private val description: String) {
        fun describe() = "State: $description"
        object Idle : State("Idle")
        object NoConnection : State("No connection")
        object ComputingSpace : State("Computing freeable space")
        data class SpaceComputed(val info: SpaceSaverInfo) :
            State("Freeable space computed: $info")

        object DeletingItems : State("Deleting items")
        data class ItemsDeleted(val info: SpaceSaverInfo) :
            State("Items deleted: $info")

        object DeletionCancelled : State("Deletion cancelled by the user")
        object ItemsNotDeleted : State("Items not deleted")
        data class GenericError(val throwable: Throwable) :
            State("Error ${throwable.message}")
    }

    open class Intent(private val description: String) {
        fun describe() = "Intent: $description"
        object Initialize : Intent("Initialization")
        object StartDeleting : Intent("Start deleting items")
        object StartDeletingWithConsent : Intent("Start deleting items with user's consent")
        object CancelDeletion : Intent("Deletion cancelled by the user")
        object ItemsNotDeletedCallback : Intent("Items not deleted")
        data class ItemsDeletedCallback(val info: SpaceSaverInfo) :
            Intent("Items deleted with user's consent: $info")
    }

    sealed class Result {
        object NoConnection : Result()
        object Computing : Result()
        object Started : Result()
        data class SpaceComputed(val info: SpaceSaverInfo) : Result()
        data class ItemsDeleted(val info: SpaceSaverInfo) : Result()
        object DeletionCancelledByUser : Result()
        object ItemsNotDeleted : Result()
        data class GenericError(val throwable: Throwable) : Result()

        data class SendDeleteRequests(val requests: List<BatchDeleteRequest>) : Result()
    }

    sealed class Action {
        object Initialize : Action()
        data class Cleanup(val async: kotlin.Boolean) : Action()
        object DeletionCancelledByUser : Action()
        object ItemsNotDeletedCallback : Action()
        data class ItemsDeletedCallback(val info: SpaceSaverInfo) : Action()
    }

    open class Event(private val description: String) {
        fun describe() = "Event: $description"
        data class SendDeleteRequests(val requests: List<BatchDeleteRequest>) :
            Event("Asking user's consents to delete items")
    }

    override fun initialState() = State.Idle

    /**
     * Wraps the throwable as a GenericError result, which reduce turns into the GenericError
     * state.
     */
    override fun errorState(throwable: Throwable): Result = Result.GenericError(throwable)

    /**
     * Each listed Intent maps to exactly one Action. Any other Intent subclass yields an empty
     * stream, so it triggers no work. currentViewState is not consulted.
     */
    override fun intentToAction(intent: Intent, currentViewState: State): Observable<Action> {
        Log.debug(LOG_TAG) { intent.describe() }
        return when (intent) {
            Intent.Initialize -> Observable.just(Action.Initialize)
            // The async flag picks the cleanup path in execute. false deletes directly through
            // collectSummary, and true builds consent batches through collectUris.
            Intent.StartDeleting -> Observable.just(Action.Cleanup(async = false))
            Intent.StartDeletingWithConsent -> Observable.just(Action.Cleanup(async = true))
            Intent.CancelDeletion -> Observable.just(Action.DeletionCancelledByUser)
            Intent.ItemsNotDeletedCallback -> Observable.just(Action.ItemsNotDeletedCallback)
            is Intent.ItemsDeletedCallback -> Observable.just(Action.ItemsDeletedCallback(intent.info))
            else -> Observable.empty()
        }
    }

    override fun execute(action: Action): Observable<Result> = when (action) {
        is Action.Initialize -> Observable.just(networkStatus)
            .flatMap<Result> {
                // The check runs inside flatMap, so it happens on the io thread chosen by
                // subscribeOn, at subscription time.
                if (networkStatus.isConnected()) {
                    // concat emits Computing first, so the state shows ComputingSpace before the
                    // computed summary arrives.
                    Observable.concat<Result>(
                        Observable.just(Result.Computing),
                        Observable.fromCallable {
                            // fromCallable defers this blocking call until subscription. If it
                            // throws, the error travels down the stream instead of escaping here.
                            spaceSaver.computeTotalSpaceStats()
                        }.map {
                            // With nothing to free, the flow skips the SpaceComputed step and
                            // reports ItemsDeleted directly. reduce then logs no completion
                            // event, because totalSize is not above zero.
                            if (it.totalSize > 0) {
                                Result.SpaceComputed(it)
                            } else {
                                Result.ItemsDeleted(it)
                            }
                        }
                    )
                } else {
                    Observable.just(Result.NoConnection)
                }
            }
            .subscribeOn(Schedulers.io())

        is Action.Cleanup -> Observable.concat<Result>(
            Observable.just(Result.Started),
            Observable.just(action.async)
                .doOnNext {
                    // Both events are logged once per cleanup, before either deletion path starts.
                    analytics.logEvent(AnalyticsEvent.FREE_UP_SPACE)
                }
                .doOnNext {
                    analytics.logEvent(AnalyticsEvent.FREE_UP_SPACE_STARTED)
                }
                .flatMap { async ->
                    if (async) {
                        // The returned info must expose parallel uris and items lists. Chunk i of
                        // one list is paired with chunk i of the other.
                        Observable.fromCallable { spaceSaver.collectUris() }
                            .map { info ->
                                // Batches of at most [limit] URIs, each paired with its records
                                val requests = info.uris.chunked(limit)
                                    .zip(info.items.chunked(limit))
                                    .map {
                                        // deleteTask is called here for each batch's records. Only
                                        // the Supplier it returns is kept, alongside that batch's
                                        // URIs.
                                        BatchDeleteRequest(
                                            uris = it.first,
                                            callback = spaceSaver.deleteTask(it.second)
                                        )
                                    }
                                // Logs how many consent batches were built. For example, 4500 URIs
                                // at limit 2000 give 3 requests and log POPUP_3. Zero or one batch
                                // logs nothing, and six or more batches log POPUP_MORE.
                                when(requests.size) {
                                    0, 1 -> null
                                    2 -> AnalyticsEvent.FREE_UP_SPACE_POPUP_2
                                    3 -> AnalyticsEvent.FREE_UP_SPACE_POPUP_3
                                    4 -> AnalyticsEvent.FREE_UP_SPACE_POPUP_4
                                    5 -> AnalyticsEvent.FREE_UP_SPACE_POPUP_5
                                    else -> AnalyticsEvent.FREE_UP_SPACE_POPUP_MORE
                                }
                                    ?.let(analytics::logEvent)
                                // reduce keeps the current state for this result.
                                // toEvent turns it into an Event that asks the user for
                                // consent.
                                Result.SendDeleteRequests(requests)
                            }
                    } else {
                        // This path skips consent batching. The summary from collectSummary is
                        // reported as ItemsDeleted, and reduce then maps it to the ItemsDeleted
                        // state.
                        Observable.fromCallable { spaceSaver.collectSummary() }
                            .map(Result::ItemsDeleted)
                    }
                }
        )
            .subscribeOn(Schedulers.io())

        is Action.ItemsDeletedCallback -> Observable.just(action.info)
            .map<Result> { Result.ItemsDeleted(it) }
            .subscribeOn(Schedulers.io())

        is Action.ItemsNotDeletedCallback -> Observable.just(Result.ItemsNotDeleted)

        is Action.DeletionCancelledByUser -> Observable.just(Result.DeletionCancelledByUser)
    }

    /**
     * Maps each Result to a State and logs that state's description. Results with no branch, such
     * as SendDeleteRequests, leave currentViewState unchanged.
     */
    override fun reduce(result: Result, currentViewState: State): State =
        when (result) {
            is Result.NoConnection -> State.NoConnection
            is Result.Computing -> State.ComputingSpace
            is Result.Started -> State.DeletingItems
            is Result.SpaceComputed -> State.SpaceComputed(result.info)
            is Result.ItemsDeleted -> {
                // A zero-size summary counts as finished without logging completion. This covers
                // both the init path with nothing to free and an empty deletion summary.
                if (result.info.totalSize > 0) {
                    analytics.logEvent(AnalyticsEvent.FREE_UP_SPACE_COMPLETED)
                }
                State.ItemsDeleted(result.info)
            }
            is Result.ItemsNotDeleted -> State.ItemsNotDeleted
            is Result.DeletionCancelledByUser -> State.DeletionCancelled
            is Result.GenericError -> State.GenericError(result.throwable)
            else -> currentViewState
        }.also { state ->
            Log.debug(LOG_TAG) { state.describe() }
        }

    /**
     * Only SendDeleteRequests produces an Event here. The Event carries the same batch list so the
     * UI can ask for consent. All other results defer to the base class, and any non-null event is
     * logged.
     */
    override fun toEvent(result: Result): Event? =
        when (result) {
            is Result.SendDeleteRequests ->
                Event.SendDeleteRequests(result.requests)
            else -> super.toEvent(result)
        }?.also { event ->
            Log.debug(LOG_TAG) { event.describe() }
        }

    data class BatchDeleteInfo(val uris: List<Uri>, val items: List<StorageRecord>)

    /**
     * Pairs one batch of URIs with the Supplier that deleteTask built from the matching records.
     */
    data class BatchDeleteRequest(val uris: List<Uri>, val callback: Supplier<SpaceSaverInfo>)

    companion object {
        /**
         * Tag used by the debug logging of intents, states and events.
         */
        private const val LOG_TAG = "WelleZa"
    }
}
