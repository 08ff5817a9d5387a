/*
 * Keeps the list of folders that have a shared link and turns screen intents into page loads,
 * repository changes and share-link lookups. Each intent becomes at most one action, and each
 * action becomes a stream of results. reduce folds those results into State, and toEvent turns
 * failures and links into one-off events. Pages are fetched by cursor and appended to the folders
 * already shown. A change to a folder reloads from the first page and drops the pages loaded so
 * far.
 */
package folderlinks

import app.mvi.MviViewModel
import app.network.cursor
import app.network.hasCursor
import app.network.plusWithCursor
import com.gallavio.folders.FoldersViewRepository
import com.gallavio.folders.FoldersViewRepository.FolderEntry
import io.reactivex.Completable
import io.reactivex.Observable

/**
 * The folders that have a shared link, one page of links at a time. Loading needs a connection;
 * actions on a folder reload the list from its first page; sharing a folder's link hands it to
 * the screen.
 */
class FolderLinksViewModel(
    private val repository: FoldersViewRepository
) : MviViewModel<FolderLinksViewModel.Intent, FolderLinksViewModel.State, FolderLinksViewModel.Action,
    FolderLinksViewModel.Result, FolderLinksViewModel.Event>() {

    sealed class Intent {
        object Resume : Intent()
        object LoadMore : Intent()
        class NetworkChanged(val isConnected: Boolean) : Intent()
        class RetryLoad(val isConnected: Boolean) : Intent()
        class MoveToTrash(val folderId: String) : Intent()
        class DeleteFolder(val folderId: String) : Intent()
        class DeleteFolderLink(val folderId: String) : Intent()
        class RenameFolder(val folderId: String, val name: String) : Intent()
    }

    sealed class Event {
        class ShowError(val message: String) : Event()
        class ShareLink(val link: String) : Event()
    }

    /**
     * The defaults mark the view as connected and not loading, so the first Resume starts a load
     * before any network report arrives.
     */
    data class State(
        val isConnected: Boolean = true,
        val isLoading: Boolean = false,
        val folders: List<FolderEntry> = emptyList()
    )

    sealed class Action {
        class Connectivity(val isConnected: Boolean) : Action()
        class Load(val cursor: String?, val loaded: List<FolderEntry>) : Action()
        class Run(val work: Completable) : Action()
        class ShareLink(val folderId: String) : Action()
    }

    sealed class Result {
        object Loading : Result()
        class Connectivity(val isConnected: Boolean) : Result()
        class Loaded(val folders: List<FolderEntry>) : Result()
        class Failure(val message: String) : Result()
        class Link(val link: String) : Result()
    }

    override fun initialState() = State()

    override fun errorState(throwable: Throwable): Result = Result.Failure(throwable.message ?: "")

    override fun intentToAction(intent: Intent, state: State): Observable<Action> {
        // For example, while disconnected, NetworkChanged(true) gives Load(null, empty) and so a
        // fresh first page; the same intent while already connected only records connectivity.
        // LoadMore is dropped while a load runs or when the list carries no cursor, so one page is
        // not requested twice. MoveToTrash and RenameFolder need numeric folder ids, because
        // toLong throws NumberFormatException otherwise.
        val action: Action? = when (intent) {
            is Intent.Resume -> if (state.isConnected) Action.Load(null, emptyList()) else null
            is Intent.RetryLoad -> if (intent.isConnected) Action.Load(null, emptyList()) else Action.Connectivity(false)
            is Intent.NetworkChanged ->
                if (intent.isConnected && !state.isConnected) Action.Load(null, emptyList())
                else Action.Connectivity(intent.isConnected)
            is Intent.LoadMore ->
                if (!state.isLoading && state.folders.hasCursor()) Action.Load(state.folders.cursor(), state.folders) else null
            is Intent.MoveToTrash -> Action.Run(repository.deleteFolders(listOf(intent.folderId.toLong())))
            // A row's share link (FolderEntryBaseMenuCallback.deleteFolder): its link is created
            // and shared.
            is Intent.DeleteFolder -> Action.ShareLink(intent.folderId)
            is Intent.DeleteFolderLink -> Action.Run(repository.deleteLinks(intent.folderId))
            is Intent.RenameFolder ->
                Action.Run(repository.renameFolder(intent.folderId.toLong(), intent.name).ignoreElement())
        }
        // A null action means the intent is ignored: it produces no result and no state change.
        return if (action == null) Observable.empty() else Observable.just(action)
    }

    /**
     * Run waits for the repository call to complete and then reloads from the first page; if the
     * call fails, the reload never starts.
     */
    override fun execute(action: Action): Observable<Result> = when (action) {
        is Action.Connectivity -> Observable.just(Result.Connectivity(action.isConnected))
        is Action.Load -> load(action.cursor, action.loaded)
        is Action.Run -> action.work.andThen(load(null, emptyList()))
        is Action.ShareLink -> repository.getShareLink(action.folderId).map { Result.Link(it) as Result }.toObservable()
    }

    /**
     * Failures and links go to the screen as one-off events; a Link result leaves the state
     * unchanged.
     */
    override fun toEvent(result: Result): Event? = when (result) {
        is Result.Failure -> Event.ShowError(result.message)
        is Result.Link -> Event.ShareLink(result.link)
        else -> null
    }

    /**
     * Connectivity also resets isLoading, even while a load is running. Loaded marks the view as
     * connected because a page came back.
     */
    override fun reduce(result: Result, state: State): State = when (result) {
        is Result.Loading -> state.copy(isLoading = true)
        is Result.Connectivity -> state.copy(isConnected = result.isConnected, isLoading = false)
        is Result.Loaded -> state.copy(isConnected = true, isLoading = false, folders = result.folders)
        is Result.Failure -> state.copy(isLoading = false)
        is Result.Link -> state
    }

    /**
     * Emits Loading first, then one Loaded that holds the earlier pages combined with the new page
     * by plusWithCursor. With a null cursor and an empty list, this is the first page alone.
     */
    private fun load(cursor: String?, loaded: List<FolderEntry>): Observable<Result> =
        repository.getLinkedFolders(cursor)
            .map { page -> Result.Loaded(loaded.plusWithCursor(page)) as Result }
            .toObservable()
            .startWith(Result.Loading)
}
