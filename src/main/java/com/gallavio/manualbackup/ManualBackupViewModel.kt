/*
 * Drives a manual backup screen that lists media store buckets, shows one bucket's items, lets the
 * user toggle a selection and uploads the selected items. Intents are mapped, together with the
 * current view state, into actions. Each action is executed into a stream of results. Each result
 * is reduced into a new view state, and error and exit results are also turned into one-shot
 * effects. Bucket and item loading run on the io scheduler and first emit LoadingResult, while the
 * upload also runs on io but adds no result of its own.
 */
package com.gallavio.manualbackup

import app.mvi.MviViewModel
import analytics.monitor.AnalyticsMonitor
import com.gallavio.analytics.constants.Event
import com.gallavio.util.toObservable
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers

/**
 * The repository supplies buckets and their items, the processor receives the selected items on
 * upload, and the monitor records analytics events.
 */
class ManualBackupViewModel(
    private val mediaStoreProvider: MediaStoreRepository,
    private val mediaStoreUploader: ItemProcessor,
    private val analytics: AnalyticsMonitor) :
        MviViewModel<
                ManualBackupViewModel.Intent2,
                ManualBackupViewModel.ViewState,
                ManualBackupViewModel.Action,
                ManualBackupViewModel.Result,
                ManualBackupViewModel.Effect>() {

    /**
     * User inputs, each translated by intentToAction into zero, one or two actions depending on
     * the current view state.
     */
    sealed class Intent2 {
        object ScreenOpened: Intent2()
        data class BucketClicked(val bucket: MediaStoreBucket): Intent2()
        data class ItemClicked(val item: MediaStoreItem): Intent2()
        object SelectAllIntent: Intent2()
        object SelectNoneIntent: Intent2()
        object BackPressedIntent: Intent2()
        object UploadClickedIntent: Intent2()
    }

    sealed class Action {
        object LoadBucketsAction: Action()
        data class BucketClicked(val bucket: MediaStoreBucket): Action()
        data class ItemClicked(val item: MediaStoreItem): Action()
        object SelectAll: Action()
        object SelectNone: Action()
        data class Upload(val items: List<MediaStoreItem>): Action()
        /**
         * Carries the selection size when leaving after an upload, or 0 when leaving by back press
         * outside the item list.
         */
        data class Exit(val uploadedItemsCount: Int): Action()
        data class Analytics(val event: Event): Action()
    }

    sealed class ViewState {
        object LoadingViewState: ViewState()
        data class ShowBuckets(val buckets: List<MediaStoreBucket>): ViewState()
        /**
         * The selection holds each clicked item at most once, kept in click order, and exists only
         * in this state.
         */
        data class ShowItems(val items: List<MediaStoreItem>, val selected: List<MediaStoreItem>): ViewState()

        companion object {
            /**
             * The screen starts in the loading state until the first bucket list arrives.
             */
            fun initial() = LoadingViewState
        }
    }

    sealed class Result {
        object LoadingResult: Result()
        data class ShowBuckets(val buckets: List<MediaStoreBucket>): Result()
        data class ShowItems(val items: List<MediaStoreItem>): Result()
        data class ItemClicked(val item: MediaStoreItem): Result()
        data class GenericError(val throwable: Throwable): Result()
        object SelectAll: Result()
        object SelectNone: Result()
        data class Exit(val uploadedItemsCount: Int): Result()
    }

    /**
     * One-shot outputs that are not stored in the view state.
     */
    sealed class Effect {
        data class GenericError(val throwable: Throwable): Effect()
        data class Exit(val uploadedItemsCount: Int): Effect()
    }

    /**
     * Only GenericError and Exit produce an effect; null means the result matters to the view
     * state alone.
     */
    override fun toEvent(result: Result): Effect? = when {
        result is Result.GenericError -> Effect.GenericError(result.throwable)
        result is Result.Exit -> Effect.Exit(result.uploadedItemsCount)
        else -> null
    }

    override fun initialState() = ViewState.initial()

    /**
     * The resulting GenericError leaves the view state unchanged in reduce and becomes an error
     * effect in toEvent.
     */
    override fun errorState(throwable: Throwable): Result = Result.GenericError(throwable)

    /**
     * The repository calls run lazily inside fromCallable on io, so a thrown exception ends that
     * stream with an error. The upload's Unit return is mapped to an empty stream, so the upload
     * itself never changes the view state.
     */
    override fun execute(action: Action): Observable<Result> = when (action) {
        is Action.LoadBucketsAction ->
            Observable.fromCallable { mediaStoreProvider.getBuckets() }
                    .map(BucketsMapper)
                    .startWith(Result.LoadingResult)
                    .subscribeOn(Schedulers.io())
        is Action.BucketClicked ->
            Observable.fromCallable { mediaStoreProvider.itemsIn(action.bucket) }
                    .map(ItemsMapper)
                    .startWith(Result.LoadingResult)
                    .subscribeOn(Schedulers.io())
        is Action.ItemClicked ->
            Observable.just(Result.ItemClicked(action.item))
        is Action.SelectAll ->
            Observable.just(Result.SelectAll)
        is Action.SelectNone ->
            Observable.just(Result.SelectNone)
        is Action.Upload ->
            Observable.fromCallable { mediaStoreUploader.process(action.items) }
                    .flatMap(UploadCompletionMapper)
                    .subscribeOn(Schedulers.io())
        is Action.Exit ->
            Observable.just(Result.Exit(action.uploadedItemsCount))
        is Action.Analytics -> {
            // Logging happens synchronously when the action is executed, and the empty stream
            // gives the reducer nothing.
            analytics.logEvent(action.event)
            Observable.empty()
        }
    }

    /**
     * Opening the screen yields both an analytics action and a bucket load. Back pressed from the
     * bucket list or the loading state exits with a count of 0.
     */
    override fun intentToAction(intent: Intent2, currentViewState: ViewState): Observable<Action> = when (intent) {
        is Intent2.ScreenOpened ->
            toObservable(Action.Analytics(Event.MANUAL_BACKUP_SCREEN), Action.LoadBucketsAction)
        is Intent2.BucketClicked ->
            Observable.just(Action.BucketClicked(intent.bucket))
        is Intent2.ItemClicked ->
            Observable.just(Action.ItemClicked(intent.item))
        is Intent2.SelectAllIntent ->
            Observable.just(Action.SelectAll)
        is Intent2.SelectNoneIntent ->
            Observable.just(Action.SelectNone)
        is Intent2.BackPressedIntent -> when (currentViewState) {
            is ViewState.ShowItems ->
                if (currentViewState.selected.isEmpty()) {
                    // Back with nothing selected leaves the item list by reloading the buckets.
                    Observable.just(Action.LoadBucketsAction)
                } else {
                    // Back with a selection only clears it, so a second back press is needed to
                    // return to the buckets.
                    Observable.just(Action.SelectNone)
                }
            else ->
                Observable.just(Action.Exit(0))
        }
        is Intent2.UploadClickedIntent ->
            if (currentViewState is ViewState.ShowItems) {
                // The selection is read from the state at intent time. For example, 3 selected
                // items yield Upload of those 3 and then Exit(3).
                val list = currentViewState.selected
                toObservable(Action.Upload(list), Action.Exit(list.size))
            } else {
                // An upload click outside the item list is ignored.
                Observable.empty()
            }
    }

    /**
     * A new ShowItems result always starts with an empty selection. Selection results only apply
     * in ShowItems.
     */
    override fun reduce(result: Result, currentViewState: ViewState): ViewState {
        var viewState = currentViewState
        when (result) {
            is Result.LoadingResult ->
                viewState = ViewState.LoadingViewState
            is Result.ShowBuckets ->
                viewState = ViewState.ShowBuckets(result.buckets)
            is Result.ShowItems ->
                viewState = ViewState.ShowItems(result.items, mutableListOf())
            is Result.ItemClicked -> if (viewState is ViewState.ShowItems) {
                val selected = viewState.selected
                // Toggle example: with [a] selected, a click on b gives [a, b], and a click on a
                // then gives [b].
                viewState = if (selected.contains(result.item)) {
                    viewState.copy(selected = selected - result.item)
                } else {
                    viewState.copy(selected = selected + result.item)
                }
            }
            is Result.SelectAll -> if (viewState is ViewState.ShowItems) {
                // toList builds a separate list, so the selection does not share the items list.
                viewState = viewState.copy(selected = viewState.items.toList())
            }
            is Result.SelectNone -> if (viewState is ViewState.ShowItems) {
                viewState = viewState.copy(selected = listOf())
            }
            else -> {}
        }
        // GenericError, Exit and selection results outside ShowItems return the state unchanged.
        return viewState
    }
}
