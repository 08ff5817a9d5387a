/*
 * Runs the folder-link settings screen as an MVI loop in which the screen's Event serves as both
 * intent and action. execute maps each Event to a stream of Results, and reduce keeps only a
 * loading flag and the list of links. toEvent turns Changed results into one-off Effects for the
 * screen and logs errors. Submit differs from the settings changes: it fetches the folder's share
 * link and emits it as a ShareLink effect, leaving the links list as it was.
 */
package linkpermissions

import app.mvi.MviViewModel
import com.gallavio.folder.model.FolderLink
import com.gallavio.folders.FoldersViewRepository
import com.gallavio.util.Log
import io.reactivex.Observable

/**
 * A folder link's password, expiration and collaboration settings. Each change is sent to the
 * server for the folder, then the folder's links are read again so the view shows what the server
 * holds. Cancel only reads them again, which puts back a switch the user turned without saving.
 */
class LinkPermissionsViewModel(private val repository: FoldersViewRepository) :
    MviViewModel<
            LinkPermissionsViewModel.Event,
            LinkPermissionsViewModel.ViewState,
            LinkPermissionsViewModel.Event,
            LinkPermissionsViewModel.Result,
            LinkPermissionsViewModel.Effect>() {

    sealed class Event {
        /** expiration is in minutes from now; 0 removes it. */
        data class SetExpiration(val folderId: String, val expiration: Long) : Event()
        data class SetAllowChanges(val folderId: String, val allowChanges: Boolean) : Event()
        data class SetPassword(val folderId: String, val password: String) : Event()
        data class Submit(val folderId: String) : Event()
        data class Cancel(val folderId: String) : Event()
    }

    /**
     * links holds the folder's links as last read from the server; only a Links result replaces
     * them.
     */
    data class ViewState(val loading: Boolean, val links: List<FolderLink>)

    sealed class Effect {
        data class PasswordChanged(val password: String) : Effect()
        data class ExpirationChanged(val expiration: Long) : Effect()
        data class AllowChangesChanged(val allowChanges: Boolean) : Effect()
        data class ShareLink(val link: String) : Effect()
    }

    sealed class Result {
        object Loading : Result()
        data class Links(val links: List<FolderLink>) : Result()
        data class Changed(val effect: Effect) : Result()
        data class GenericError(val throwable: Throwable) : Result()
    }

    override fun initialState() = ViewState(loading = false, links = emptyList())

    override fun errorState(throwable: Throwable): Result = Result.GenericError(throwable)

    /**
     * No filtering or mapping happens here: each Event is executed as given.
     */
    override fun intentToAction(intent: Event, state: ViewState): Observable<Event> =
        Observable.just(intent)

    /**
     * For example, SetPassword("7", "pw") yields Loading, then Changed(PasswordChanged("pw")),
     * then Links with folder 7's links read again.
     */
    override fun execute(action: Event): Observable<Result> = when (action) {
        is Event.SetPassword ->
            change(action.folderId, Effect.PasswordChanged(action.password)) {
                repository.createShareLinkWithLabel(action.folderId, action.password).toObservable()
            }
        is Event.SetExpiration ->
            change(action.folderId, Effect.ExpirationChanged(action.expiration)) {
                repository.createShareLinkWithExpiry(action.folderId, action.expiration).toObservable()
            }
        is Event.SetAllowChanges ->
            change(action.folderId, Effect.AllowChangesChanged(action.allowChanges)) {
                repository.createShareLinkWithFlag(action.folderId, action.allowChanges).toObservable()
            }
        is Event.Submit ->
            repository.getShareLink(action.folderId)
                .map<Result> { Result.Changed(Effect.ShareLink(it)) }
                .toObservable()
                .startWith(Result.Loading)
        is Event.Cancel -> loadLinks(action.folderId).startWith(Result.Loading)
    }

    /**
     * The stream emits Loading, then Changed for the server's reply, then the reloaded links. If
     * the request fails, concatWith never subscribes to the reload. The server's string is
     * dropped: the effect carries the value the user asked for, not what the server returned.
     */
    private fun change(
        folderId: String,
        effect: Effect,
        request: () -> Observable<String>,
    ): Observable<Result> =
        request()
            .map<Result> { Result.Changed(effect) }
            .concatWith(loadLinks(folderId))
            .startWith(Result.Loading)

    private fun loadLinks(folderId: String): Observable<Result> =
        repository.getFolderLinks(folderId)
            .map<Result> { Result.Links(it) }
            .toObservable()

    /**
     * Changed already clears loading even though the reload still follows. Links then replaces the
     * whole state, while Loading keeps the old links visible.
     */
    override fun reduce(result: Result, state: ViewState): ViewState = when (result) {
        is Result.Loading -> state.copy(loading = true)
        is Result.Links -> ViewState(loading = false, links = result.links)
        is Result.Changed -> state.copy(loading = false)
        is Result.GenericError -> state.copy(loading = false)
    }

    /**
     * A GenericError is logged here and produces no effect, so a failed change only clears loading
     * in reduce.
     */
    override fun toEvent(result: Result): Effect? = when (result) {
        is Result.Changed -> result.effect
        is Result.GenericError -> {
            Log.error(TAG, { "Link permissions request failed" }, result.throwable)
            null
        }
        else -> null
    }

    private companion object {
        const val TAG = "LinkPermissionsViewModel"
    }
}
