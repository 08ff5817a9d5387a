/*
 * Runs an MVI cycle over a list of MediaSharedLink items. View intents become actions, and each
 * action runs against the repository or the share launcher to emit results. Results are reduced
 * into an immutable ViewState, and error results are also turned into one-off events. Pagination
 * relies on the cursor carried by the current list, so LoadMore does nothing until a load has
 * produced a list that reports a cursor. Connectivity is kept in the state and is used to decide
 * when a reconnect should trigger a fresh load.
 */
package dorlevan.viewmodel

import app.mvi.MviViewModel
import app.network.cursor
import app.network.hasCursor
import app.network.minusWithCursor
import app.network.plusWithCursor
import app.sharedlinks.MediaSharedLinkRepository
import com.gallavio.client.share.intent.impl.ShareLauncher
import com.gallavio.dorlevan.model.MediaSharedLink
import com.gallavio.sapi.SAPIException
import io.reactivex.rxkotlin.toObservable
import io.reactivex.Completable
import io.reactivex.Observable

class DorleVanViewModel(
    private val repository: MediaSharedLinkRepository,
    private val shareLinkWithChooser: ShareLauncher
) : MviViewModel<DorleVanViewModel.Intent, DorleVanViewModel.ViewState,
        DorleVanViewModel.Action, DorleVanViewModel.Result,
        DorleVanViewModel.Event>() {

    /**
     * Starts with no links, not loading, no deleted position and, through the ViewState default,
     * connected.
     */
    override fun initialState() = DorleVanViewModel.ViewState.empty()

    override fun execute(action: Action): Observable<Result> = when (action) {
        is Action.Load -> loadLinks()
        is Action.LoadMoreLinks -> loadMoreLinks(action.cursor)
        is Action.DeleteLink -> deleteLink(action.mediaSharedLink)
        is Action.ShareLink -> shareLink(action.mediaSharedLink)
        is Action.NetworkStatusChanged -> Observable.just(Result.NetworkStatusChanged(action.isConnected))
    }

    override fun intentToAction(
        intent: Intent,
        currentViewState: ViewState
    ): Observable<Action> = when (intent) {
            is Intent.Initialize -> {
                // When offline at start, only the disconnected status is recorded. No load runs
                // until a later NetworkStatusChanged intent reports a connection.
                if (intent.isConnected) Observable.just(Action.Load)
                else Observable.just(Action.NetworkStatusChanged(false))
            }
            Intent.LoadMore -> {
                // Both checks gate paging: a list without a cursor, or a null cursor, yields an
                // empty stream, so LoadMoreLinks is never created without a cursor.
                if (currentViewState.dorleVan.hasCursor())
                    currentViewState.dorleVan.cursor()?.let {
                        Observable.just(Action.LoadMoreLinks(it))
                    } ?: Observable.empty()
                else {
                    Observable.empty()
                }
            }
            is Intent.DeleteLink -> Observable.just(Action.DeleteLink(intent.mediaSharedLink))
            is Intent.ShareLink -> Observable.just(Action.ShareLink(intent.mediaSharedLink))
            is Intent.Refresh -> {
                // Refresh is dropped while a load is in flight, so two full loads are not started
                // at once.
                if (!currentViewState.isLoading) Observable.just(Action.Load)
                else Observable.empty()
            }
            is Intent.NetworkStatusChanged -> if (intent.isConnected && !currentViewState.isConnected)
                arrayOf(
                    Action.NetworkStatusChanged(intent.isConnected),
                    Action.Load
                ).toObservable()
            else
                arrayOf<Action>(Action.NetworkStatusChanged(intent.isConnected)).toObservable()
        }

    override fun reduce(
        result: Result,
        currentViewState: ViewState
    ) = when (result) {
        is Result.Loaded -> currentViewState.replaceLinks(result.dorleVan)
        is Result.MoreLoaded -> currentViewState.appendMoreLinks(result.moreDorleVan)
        is Result.Loading -> currentViewState.startLoading()
        is Result.Error -> currentViewState.copy(isLoading = false)
        is Result.LinkDeleted -> currentViewState.removeLink(result.mediaSharedLink)
        is Result.DismissLinkDeleted -> currentViewState.clearJustDeletedPosition()
        is Result.ShareChooserShown -> currentViewState
        is Result.NetworkStatusChanged -> currentViewState.copy(
            isConnected = result.isConnected
        )
    }

    /**
     * Only Error results produce an event; every other result maps to null.
     */
    override fun toEvent(result: Result) = if (result is Result.Error) {
        Event.Error(result.errorCode)
    } else {
        null
    }

    /**
     * Any failure while deleting gets this fixed error code, whatever the throwable is. Other
     * actions fall back to the base handling.
     */
    override fun onError(
        action: Action,
        throwable: Throwable
    ) = if (action is Action.DeleteLink) {
        Result.Error("shared_link_delete_view_error_code")
    } else {
        super.onError(action, throwable)
    }

    /**
     * Only a SAPIException supplies a code; any other throwable yields an Error with an empty
     * code.
     */
    override fun errorState(throwable: Throwable): Result = Result.Error(
        if (throwable is SAPIException) {
            throwable.code
        } else {
            ""
        }
    )

    /**
     * The Completable must complete before LinkDeleted and DismissLinkDeleted are emitted, so the
     * list changes only after the repository delete succeeds. DismissLinkDeleted then clears the
     * position that LinkDeleted just set.
     */
    private fun deleteLink(mediaSharedLink: MediaSharedLink) = repository.deleteLink(mediaSharedLink.linkId)
        .toObservable<Result>()
        .concatWith(
            arrayOf(
                Result.LinkDeleted(mediaSharedLink),
                Result.DismissLinkDeleted
            ).toObservable()
        )

    /**
     * fromCallable calls shareText on subscription. ShareChooserShown follows only if that call
     * returns without throwing, and the reducer leaves the state unchanged for it.
     */
    private fun shareLink(mediaSharedLink: MediaSharedLink) = Completable.fromCallable {
        shareLinkWithChooser.shareText(mediaSharedLink.url)
    }
        .toObservable<Result>()
        .concatWith(
            arrayOf(
                Result.ShareChooserShown(
                    mediaSharedLink
                )
            ).toObservable()
        )


    private fun loadLinks(): Observable<Result> {
        // Loading is emitted first so the state shows loading before any repository data arrives.
        // Each list the repository emits then replaces the current one.
        return repository.getDorleVan()
            .map<Result> { Result.Loaded(it) }
            .startWith(Result.Loading)
    }

    /**
     * No Loading result is emitted for a page, so isLoading only changes when MoreLoaded sets it
     * to false.
     */
    private fun loadMoreLinks(cursor: String) = repository.getDorleVan(cursor)
        .map<Result> { Result.MoreLoaded(it) }

    sealed class Intent {
        data class Initialize(
            val isConnected: Boolean
        ) : Intent()

        object Refresh : Intent()
        object LoadMore : Intent()
        data class DeleteLink(val mediaSharedLink: MediaSharedLink) : Intent()
        data class ShareLink(val mediaSharedLink: MediaSharedLink) : Intent()
        data class NetworkStatusChanged(val isConnected: Boolean) : Intent()
    }

    sealed class Action {
        object Load : Action()
        data class LoadMoreLinks(val cursor: String) : Action()
        data class DeleteLink(val mediaSharedLink: MediaSharedLink) : Action()
        data class ShareLink(val mediaSharedLink: MediaSharedLink) : Action()
        data class NetworkStatusChanged(val isConnected: Boolean) : Action()
    }

    sealed class Result {
        object Loading : Result()
        class Loaded(val dorleVan: List<MediaSharedLink>) : Result()
        class MoreLoaded(val moreDorleVan: List<MediaSharedLink>) : Result()
        data class Error(val errorCode: String) : Result()
        data class LinkDeleted(val mediaSharedLink: MediaSharedLink) : Result()
        object DismissLinkDeleted : Result()
        data class ShareChooserShown(
            val mediaSharedLink: MediaSharedLink
        ) : Result()

        data class NetworkStatusChanged(val isConnected: Boolean) : Result()
    }

    sealed class Event {
        data class Error(val errorCode: String) : Event()
    }

    /**
     * positionOfJustDeletedLink is the index the deleted link had before it was removed, or null
     * once cleared.
     */
    data class ViewState(
        val dorleVan: List<MediaSharedLink>,
        val isLoading: Boolean,
        val positionOfJustDeletedLink: Int?,
        val isConnected: Boolean = true // is connected by default
    ) {
        companion object {
            fun empty() = ViewState(
                dorleVan = emptyList(),
                isLoading = false,
                positionOfJustDeletedLink = null
            )
        }

        /**
         * indexOf is evaluated on the old list, so the position is the link's index before
         * removal, or -1 if it was not in the list.
         */
        fun removeLink(linkDeleted: MediaSharedLink) = copy(
            dorleVan = dorleVan.minusWithCursor(linkDeleted),
            positionOfJustDeletedLink = dorleVan.indexOf(linkDeleted)
        )

        fun startLoading() = copy(isLoading = true)

        fun appendMoreLinks(moreDorleVan: List<MediaSharedLink>): ViewState {
            // Adds the next page through plusWithCursor and ends loading.
            return copy(dorleVan = dorleVan.plusWithCursor(moreDorleVan),
                                              isLoading = false)
        }

        fun clearJustDeletedPosition() = copy(positionOfJustDeletedLink = null)

        /**
         * Swaps in the whole new list, which drops any pages appended earlier.
         */
        fun replaceLinks(dorleVan: List<MediaSharedLink>): ViewState {
            return copy(dorleVan = dorleVan, isLoading = false)
        }
    }
}
