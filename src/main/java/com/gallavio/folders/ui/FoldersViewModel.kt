/*
 * intentToAction reads the current state once and turns an intent into at most one action, copying
 * the path, selection and guids it needs. execute runs that action and emits results. reduce folds
 * those results into the next state, and toEvent turns some of them into one-off effects. Every
 * server action in execute ends by loading a folder path, so the listing is refreshed after a
 * change that succeeds.
 */
package com.gallavio.folders.ui

import app.mvi.MviViewModel
import com.gallavio.folders.AddItemsToFolderIntent
import com.gallavio.folders.ConnectivityChangedIntent
import com.gallavio.folders.CreateFolderIntent
import com.gallavio.folders.DeleteCurrentFolderLinkIntent
import com.gallavio.folders.DeleteFolderIntent
import com.gallavio.folders.DeleteFolderLinkIntent
import com.gallavio.folders.DownloadItemsIntent
import com.gallavio.folders.EnterMultiselectIntent
import com.gallavio.folders.ExitMultiselectIntent
import com.gallavio.folders.FolderPath
import com.gallavio.folders.FolderPathEntry
import com.gallavio.folders.FoldersIntent
import com.gallavio.folders.FoldersViewRepository
import com.gallavio.folders.FoldersViewRepository.FolderEntry
import com.gallavio.folders.FoldersViewRepository.ItemEntry
import com.gallavio.folders.LoadFolderIntent
import com.gallavio.folders.LoadRootFolderIntent
import com.gallavio.folders.MoveFolderToTrashIntent
import com.gallavio.folders.MoveItemsIntent
import com.gallavio.folders.NavigateBackIntent
import com.gallavio.folders.NavigateToPathIntent
import com.gallavio.folders.OpenFolderIntent
import com.gallavio.folders.RefreshFolderIntent
import com.gallavio.folders.RemoveItemsFromFolderIntent
import com.gallavio.folders.RenameFolderEntryIntent
import com.gallavio.folders.RenameFolderIntent
import com.gallavio.folders.SelectAllIntent
import com.gallavio.folders.ShareCurrentFolderLinkIntent
import com.gallavio.folders.ToggleFolderSelectionIntent
import com.gallavio.folders.ToggleItemSelectionIntent
import com.gallavio.folders.TrashCurrentFolderIntent
import com.gallavio.folders.TrashItemIntent
import com.gallavio.folders.TrashSelectedItemsIntent
import com.gallavio.sapi.SAPIException
import io.reactivex.Completable
import io.reactivex.Observable

/**
 * State holder of the folders screen. Intents become actions that carry what they need from the
 * current state; actions run against [FoldersViewRepository] and end in results that are reduced
 * into a [FolderListState]. Selections hold entry ids (folder ids, "item_" ids for files); server
 * calls get the item guids. At most [pageSize] entries can be selected at once.
 */
class FoldersViewModel(
    private val repository: FoldersViewRepository,
    private val pageSize: Int
) : MviViewModel<FoldersIntent, FolderListState, FoldersViewModel.Action, FoldersViewModel.Result, FoldersViewModel.Effect>() {

    /**
     * Effects are handed out through toEvent and are never stored in FolderListState.
     */
    sealed class Effect {
        /** count is the message key, limit its argument. */
        class TooMuchItemsSelected(val count: String, val limit: Int) : Effect()
        class Success(val message: String) : Effect()
        /**
         * Holds the code from errorState: a SAPIException's code, or an empty string for any other
         * error.
         */
        class Error(val code: String) : Effect()
        class DisplayLink(val link: String) : Effect()
    }

    /**
     * Actions carry everything execute needs, so execute never reads the state.
     */
    sealed class Action {
        object LoadRoot : Action()
        class LoadFolder(val folderGuid: String) : Action()
        class Load(val path: FolderPath) : Action()
        /**
         * reload is the path loaded after work completes. It can differ from the current path, for
         * example the parent after trashing the current folder, or a copy with a new name or
         * shared flag.
         */
        class Run(val work: Completable, val reload: FolderPath, val message: String? = null) : Action()
        class ShareLink(val folderGuid: String, val reload: FolderPath) : Action()
        class Emit(val result: Result) : Action()
    }

    sealed class Result {
        object Loading : Result()
        /**
         * The path travels with its entries, so currentPath changes only once that folder's
         * listing has arrived.
         */
        class Loaded(val path: FolderPath, val entries: List<FoldersViewRepository.SortableEntry>) : Result()
        class Connectivity(val connected: Boolean) : Result()
        class Selection(val multiselect: Boolean, val folders: Set<String>, val files: Set<String>) : Result()
        class Failure(val code: String) : Result()
        class Notice(val effect: Effect) : Result()
    }

    override fun initialState(): FolderListState = FolderListState()

    /**
     * Any throwable becomes a Failure, but only a SAPIException gives it a code; any other error
     * gives an empty string.
     */
    override fun errorState(throwable: Throwable): Result =
        Result.Failure((throwable as? SAPIException)?.code ?: "")

    /**
     * path is the state's current path when the intent arrives, and every path-based action below
     * uses this snapshot. Chained work uses andThen, so the second call starts only after the
     * first completes. Trashing the selection deletes the items before the folders. Moving items
     * adds them to the target folder before removing them from the current one. File entry ids go
     * through itemGuids or itemIds, except for AddItemsToFolderIntent, whose guids are parsed with
     * toLong directly.
     */
    override fun intentToAction(intent: FoldersIntent, state: FolderListState): Observable<Action> {
        val path = state.currentPath
        // A null action means the intent does nothing here: a refresh with an empty path, going
        // back with no parent, or any intent not listed.
        val action: Action? = when (intent) {
            is LoadRootFolderIntent -> Action.LoadRoot
            is LoadFolderIntent -> Action.LoadFolder(intent.folderGuid)
            is RefreshFolderIntent -> if (path.isEmpty()) null else Action.Load(path)
            is OpenFolderIntent -> Action.Load(path.pathToChildFolder(intent.folder))
            is NavigateToPathIntent -> Action.Load(intent.folderPath)
            is NavigateBackIntent -> if (path.hasParent()) Action.Load(path.pathToParent()) else null
            is ConnectivityChangedIntent -> Action.Emit(Result.Connectivity(intent.enabled))
            is EnterMultiselectIntent -> Action.Emit(Result.Selection(true, emptySet(), emptySet()))
            is ExitMultiselectIntent -> Action.Emit(Result.Selection(false, emptySet(), emptySet()))
            is SelectAllIntent -> selectAll(state)
            is ToggleFolderSelectionIntent -> toggle(state, intent.folderGuid, true)
            is ToggleItemSelectionIntent -> toggle(state, intent.fileGuid, false)
            is CreateFolderIntent ->
                Action.Run(repository.createFolder(intent.folderName, path.guid().toLong()).ignoreElement(), path)
            is RenameFolderIntent ->
                Action.Run(repository.renameFolder(path.guid().toLong(), intent.folderName).ignoreElement(),
                    path.copy().renamed(intent.folderName))
            is RenameFolderEntryIntent ->
                Action.Run(repository.renameFolder(intent.folderGuid.toLong(), intent.folderName).ignoreElement(), path)
            // A folder row's share link (FolderEntryBaseMenuCallback.deleteFolder): its link is
            // created and shared.
            is DeleteFolderIntent -> Action.ShareLink(intent.folderGuid, path)
            is MoveFolderToTrashIntent -> Action.Run(repository.deleteFolders(listOf(intent.folderGuid.toLong())), path)
            is TrashCurrentFolderIntent ->
                Action.Run(repository.deleteFolders(listOf(path.guid().toLong())), path.pathToParent())
            is DeleteFolderLinkIntent -> Action.Run(repository.deleteLinks(intent.folderGuid), path)
            is DeleteCurrentFolderLinkIntent ->
                Action.Run(repository.deleteLinks(path.guid()), path.copy().shared(false))
            is ShareCurrentFolderLinkIntent -> Action.ShareLink(path.guid(), path.copy().shared(true))
            is TrashItemIntent -> Action.Run(repository.deleteItems(itemGuids(state, setOf(intent.fileGuid))), path)
            is TrashSelectedItemsIntent ->
                Action.Run(
                    repository.deleteItems(itemGuids(state, state.selectedFilesGuids))
                        .andThen(repository.deleteFolders(state.selectedFolderGuids.map { it.toLong() })),
                    path
                )
            is RemoveItemsFromFolderIntent ->
                Action.Run(repository.removeFromFolder(itemIds(state, intent.fileGuids), path.guid().toLong()), path)
            is MoveItemsIntent ->
                Action.Run(
                    repository.addToFolder(itemIds(state, intent.fileGuids), intent.toFolderPath.guid().toLong())
                        .andThen(repository.removeFromFolder(itemIds(state, intent.fileGuids), path.guid().toLong())),
                    path
                )
            is AddItemsToFolderIntent ->
                Action.Run(repository.addToFolder(intent.fileGuids.map { it.toLong() }, path.guid().toLong()), path)
            is DownloadItemsIntent ->
                Action.Run(repository.downloadFiles(itemGuids(state, intent.filesGuid), intent.isShared), path)
            else -> null
        }
        // No action becomes an empty stream, so no result, state change or effect follows.
        return if (action == null) Observable.empty() else Observable.just(action)
    }

    /**
     * startWith prepends, so the last startWith is emitted first. For Run the order is Loading,
     * then a cleared Selection, then Loaded for reload once work completes; if work fails, no
     * reload happens. LoadRoot and LoadFolder first fetch a folder, build a one-entry path from it
     * and load that. ShareLink emits no Loading: it emits the link as a Notice and then reloads.
     */
    override fun execute(action: Action): Observable<Result> = when (action) {
        is Action.LoadRoot -> repository.getRootFolder()
            .map { root -> FolderPath.create(FolderPathEntry(root.name, root.folderId, root.isShared)) }
            .flatMapObservable { path -> load(path) }
            .startWith(Result.Loading)
        is Action.LoadFolder -> repository.getFolders(action.folderGuid)
            .map { folder -> FolderPath.create(FolderPathEntry(folder.name, folder.folderId, folder.isShared), false) }
            .flatMapObservable { path -> load(path) }
            .startWith(Result.Loading)
        is Action.Load -> load(action.path).startWith(Result.Loading)
        is Action.Run -> action.work
            .andThen(load(action.reload))
            .startWith(Result.Selection(false, emptySet(), emptySet()))
            .startWith(Result.Loading)
        is Action.ShareLink -> repository.getShareLink(action.folderGuid)
            .flatMapObservable { link ->
                Observable.just<Result>(Result.Notice(Effect.DisplayLink(link)))
                    .concatWith(load(action.reload))
            }
        is Action.Emit -> Observable.just(action.result)
    }

    /**
     * Only Notice and Failure produce effects; reduce separately clears the loading flag for a
     * Failure.
     */
    override fun toEvent(result: Result): Effect? = when (result) {
        is Result.Notice -> result.effect
        is Result.Failure -> Effect.Error(result.code)
        else -> null
    }

    /**
     * Loading keeps the old entries and path, so the previous listing stays until Loaded replaces
     * both. Failure only clears isLoading, and Notice leaves the state unchanged.
     */
    override fun reduce(result: Result, state: FolderListState): FolderListState = when (result) {
        is Result.Loading -> state.copy(isLoading = true)
        is Result.Loaded -> state.copy(currentPath = result.path, entries = result.entries, isLoading = false)
        is Result.Connectivity -> state.copy(isConnected = result.connected)
        is Result.Selection -> state.copy(
            isMultiselect = result.multiselect,
            selectedFolderGuids = result.folders,
            selectedFilesGuids = result.files
        )
        is Result.Failure -> state.copy(isLoading = false)
        is Result.Notice -> state
    }

    /**
     * Lists the folders and items of the folder that path.guid() names and emits one Loaded for
     * them.
     */
    private fun load(path: FolderPath): Observable<Result> =
        repository.getFoldersAndItems(path.guid())
            .map { model -> Result.Loaded(path, model.entries) as Result }
            .toObservable()

    /**
     * A new selection is refused once folders plus files already reach pageSize, while deselecting
     * always goes through. With pageSize 3, two folders and one file selected, toggling a new file
     * grows files from 1 to 2, and 2 + 1 = 3 reaches the limit. The TooMuchItemsSelected notice is
     * emitted and the selection stays as it was.
     */
    private fun toggle(state: FolderListState, id: String, folder: Boolean): Action {
        val folders = state.selectedFolderGuids
        val files = state.selectedFilesGuids
        val selected = if (folder) folders else files
        val toggled = if (selected.contains(id)) selected - id else selected + id
        if (toggled.size > selected.size && folders.size + files.size >= pageSize) {
            return Action.Emit(Result.Notice(Effect.TooMuchItemsSelected("folder_something_went_select_less_items", pageSize)))
        }
        // Any toggle that gets through turns multiselect on, even one that empties the selection.
        return Action.Emit(
            if (folder) Result.Selection(true, toggled, files) else Result.Selection(true, folders, toggled)
        )
    }

    private fun selectAll(state: FolderListState): Action {
        // The check counts all listed entries, not only selectable ones. With pageSize 3, three
        // entries can be selected together and four are refused with the notice.
        if (state.entries.size > pageSize) {
            return Action.Emit(Result.Notice(Effect.TooMuchItemsSelected("folder_something_went_select_less_items", pageSize)))
        }
        // Folders are selected by folderId and items by their entry id; entries of any other type
        // stay unselected.
        val folders = state.entries.filterIsInstance<FolderEntry>().map { it.folderId }.toSet()
        val files = state.entries.filterIsInstance<ItemEntry>().map { it.id }.toSet()
        return Action.Emit(Result.Selection(true, folders, files))
    }

    /** Guids of the items whose entry ids are given; ids that are no item of this folder are kept. */
    private fun itemGuids(state: FolderListState, ids: Set<String>): Set<String> {
        // For example, an entry with id "item_42" and guid "42" maps "item_42" to "42". Mapping
        // into a set also merges ids that share a guid.
        val items = state.entries.filterIsInstance<ItemEntry>().associateBy { it.id }
        return ids.map { id -> items[id]?.guid ?: id }.toSet()
    }

    /**
     * toLong throws NumberFormatException for any value that is not a number, such as an "item_"
     * id with no matching entry in the current listing.
     */
    private fun itemIds(state: FolderListState, ids: Set<String>): List<Long> =
        itemGuids(state, ids).map { it.toLong() }
}
