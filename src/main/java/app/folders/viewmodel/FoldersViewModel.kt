/*
 * Drives a folder browser in MVI form: intents become actions based on the current path, actions
 * run against the repository, and the reducer folds their results into ViewState. Each load emits
 * Loading before FolderLoaded, so the reducer raises and then clears isLoading. Failures become an
 * ErrorResult through errorState, which clears loading in the state and reaches the view as an
 * Error effect carrying a message key. The initial state has an empty path and no entries and is
 * already loading until a folder arrives.
 */
package app.folders.viewmodel

import app.mvi.MviViewModel
import com.gallavio.folders.FolderPath
import com.gallavio.folders.FolderPathEntry
import com.gallavio.folders.FoldersViewRepository
import com.gallavio.folders.FoldersViewRepository.FolderEntry
import io.reactivex.Observable

class FoldersViewModel(
    private val repository: FoldersViewRepository
) : MviViewModel<
        FoldersViewModel.ViewIntent,
        FoldersViewModel.ViewState,
        FoldersViewModel.Action,
        FoldersViewModel.Result,
        FoldersViewModel.ViewEffect>() {

    /**
     * Exposes the repository, which execute also uses to reload a folder after creating one.
     */
    fun getRepository() = repository

    sealed class ViewIntent {
        object OpenRootFolder : ViewIntent()
        class OpenSubfolder(val folder: FolderPathEntry) : ViewIntent()
        object NavigateUp : ViewIntent()
        class CreateFolder(val folderName: String) : ViewIntent()
        class OpenPath(val folderPath: FolderPath) : ViewIntent()
    }

    sealed class Action {
        class LoadFolder(val folderPath: FolderPath) : Action()
        class CreateFolderAction(val currentPath: FolderPath, val folderName: String) : Action()
    }

    sealed class Result {
        class FolderLoaded(val currentPath: FolderPath, val entries: List<FolderEntry>) : Result()
        object Loading: Result()
        class ErrorResult(val messageKey: String) : Result()
    }

    sealed class ViewEffect {
        data class Error(val message: String) : ViewEffect()
    }

    /**
     * isLoading defaults to true, so the first screen shows loading until a load result or an
     * error arrives.
     */
    data class ViewState(
        val currentPath: FolderPath = FolderPath.empty(),
        val entries: List<FolderEntry> = emptyList(),
        val isLoading: Boolean = true
    )

    /**
     * ErrorResult keeps the previous path and entries and only clears loading, so the last folder
     * stays on screen after a failure.
     */
    override fun reduce(
        result: Result,
        currentViewState: ViewState
    ): ViewState {
        return when (result) {
            is Result.FolderLoaded -> {
                currentViewState.copy(
                    currentPath = result.currentPath,
                    entries = result.entries,
                    isLoading = false
                )
            }
            is Result.Loading -> {
                currentViewState.copy(isLoading = true)
            }
            is Result.ErrorResult -> {
                currentViewState.copy(isLoading = false)
            }
        }
    }

    /**
     * Only ErrorResult makes a one-off effect; its text is a message key that the view resolves,
     * not display text.
     */
    override fun toEvent(result: Result): ViewEffect? {
        return when (result) {
            is Result.ErrorResult -> ViewEffect.Error(result.messageKey)
            else -> null
        }
    }

    override fun intentToAction(
        intent: ViewIntent,
        currentViewState: ViewState
    ): Observable<Action> {
        // Child and parent paths come from the path in the state at the time the intent arrives,
        // so a second intent sent before a load lands still works from the old path.
        // OpenRootFolder builds a path with only the root entry. The casts widen each stream to
        // Action so that every branch has the same type.
        return when (intent) {
            is ViewIntent.OpenRootFolder -> repository.getRootFolder()
                .toObservable()
                .map { entry ->
                    Action.LoadFolder(FolderPath.create(
                        FolderPathEntry(entry.name, entry.folderId, entry.isShared)
                    )) as Action
                }
            is ViewIntent.OpenSubfolder -> Observable.just(
                Action.LoadFolder(currentViewState.currentPath.pathToChildFolder(intent.folder))
            )
            is ViewIntent.NavigateUp -> Observable.just(
                Action.LoadFolder(currentViewState.currentPath.pathToParent())
            )
            is ViewIntent.CreateFolder -> Observable.just(
                Action.CreateFolderAction(currentViewState.currentPath, intent.folderName)
            )
            is ViewIntent.OpenPath -> Observable.just(
                Action.LoadFolder(intent.folderPath)
            )
        }
    }

    /**
     * startWith puts Loading ahead of the result; for example, LoadFolder emits Loading and then
     * FolderLoaded(path, entries).
     */
    override fun execute(action: Action): Observable<Result> {
        return when (action) {
            is Action.LoadFolder -> {
                repository.queryFolders(action.folderPath.guid())
                    .map { entries ->
                        Result.FolderLoaded(action.folderPath, entries) as Result
                    }
                    .toObservable()
                    .startWith(Result.Loading)
            }
            is Action.CreateFolderAction -> {
                // The value from createFolder is dropped; flatMap then queries the current folder
                // again, so the new folder shows up among the loaded entries.
                repository.createFolder(action.folderName, action.currentPath.guid().toLong())
                    .flatMap {
                        // After creating folder, load the current directory contents
                        getRepository().queryFolders(action.currentPath.guid())
                    }
                    .map { entries ->
                        Result.FolderLoaded(action.currentPath, entries) as Result
                    }
                    .toObservable()
                    .startWith(Result.Loading)
            }
        }
    }

    /**
     * The initial state is the default ViewState, which is empty and loading.
     */
    override fun initialState(): ViewState {
        return ViewState()
    }

    override fun errorState(throwable: Throwable): Result {
        // The throwable is not used; every failure maps to this same message key.
        return Result.ErrorResult("common_something_went_wrong_please_try_again")
    }
}
