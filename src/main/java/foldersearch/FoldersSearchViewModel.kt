/*
 * An MVI view model for searching items inside one folder. Intents become actions in
 * intentToAction, actions become result streams in execute, and reduce folds each result into
 * ViewState. Failure results are also emitted once as an Error effect. A search uses the folderId
 * held in the current state, so InitializeIntent must come first, or the repository is queried
 * with the empty default folder.
 */
package foldersearch

import app.mvi.MviViewModel
import com.gallavio.folders.FoldersViewRepository
import io.reactivex.Observable
import io.reactivex.functions.Function as RxFunction

class FoldersSearchViewModel(private val repository: FoldersViewRepository) :
    MviViewModel<FoldersSearchViewModel.Intent, FoldersSearchViewModel.ViewState, FoldersSearchViewModel.Action, FoldersSearchViewModel.Result, FoldersSearchViewModel.Effect>() {

    sealed class Intent {
        class InitializeIntent(val folderId: String) : Intent()
        class SearchQueryIntent(val searchQuery: String) : Intent()
    }

    data class ViewState(
        val folderId: String = "",
        val searchQuery: String = "",
        val entries: List<FoldersViewRepository.ItemEntry> = emptyList(),
        val isLoading: Boolean = true
    )

    sealed class Action {
        class InitializeAction(val folderId: String) : Action()
        object ClearSearchAction : Action()
        class SearchAction(val folderId: String, val searchQuery: String) : Action()
    }

    sealed class Result {
        object Loading : Result()
        class FolderLoaded(val folderId: String) : Result()
        class SearchSuccess(val searchQuery: String, val entries: List<FoldersViewRepository.ItemEntry>) : Result()
        class Failure(val message: String) : Result()
    }

    sealed class Effect {
        data class Error(val message: String) : Effect()
    }

    override fun initialState() = ViewState()

    /**
     * Every error maps to the same message key, and the throwable itself is dropped.
     */
    override fun errorState(throwable: Throwable) =
        Result.Failure("common_something_went_wrong_please_try_again")

    override fun toEvent(result: Result): Effect? {
        return when (result) {
            is Result.Failure -> Effect.Error(message = result.message)
            else -> null
        }
    }

    override fun intentToAction(intent: Intent, currentViewState: ViewState): Observable<Action> {
        return when (intent) {
            is Intent.InitializeIntent -> {
                Observable.just(Action.InitializeAction(intent.folderId))
            }

            is Intent.SearchQueryIntent -> {
                when {
                    // An empty query clears the results without calling the repository.
                    intent.searchQuery.isEmpty() -> Observable.just(Action.ClearSearchAction)
                    // A repeated query is skipped: with the state query "cat", a new "cat" yields
                    // Observable.empty(). The state query changes only when SearchSuccess is
                    // reduced, so a repeat sent while a search is still running is not skipped.
                    intent.searchQuery != currentViewState.searchQuery -> Observable.just(
                        Action.SearchAction(
                            currentViewState.folderId,
                            intent.searchQuery
                        )
                    )

                    else -> Observable.empty()
                }
            }
        }
    }

    override fun execute(action: Action): Observable<Result> {
        return when (action) {
            is Action.InitializeAction -> {
                Observable.just(Result.FolderLoaded(action.folderId))
            }

            is Action.ClearSearchAction -> {
                Observable.just(Result.SearchSuccess("", emptyList()))
            }

            is Action.SearchAction -> {
                // Emits Loading first, then the repository's result mapped to SearchSuccess, which
                // carries the query it answered.
                repository.searchItems(action.searchQuery, action.folderId)
                    .map(SearchResultMapper(action))
                    .toObservable()
                    .startWith(Result.Loading)
            }
        }
    }

    override fun reduce(result: Result, currentViewState: ViewState): ViewState {
        return when (result) {
            is Result.Loading -> currentViewState.copy(isLoading = true)
            is Result.FolderLoaded ->
                currentViewState.copy(folderId = result.folderId, isLoading = false)

            is Result.SearchSuccess ->
                currentViewState.copy(
                    searchQuery = result.searchQuery,
                    entries = result.entries, isLoading = false
                )

            is Result.Failure -> currentViewState.copy(isLoading = false)
        }
    }

    private class SearchResultMapper(private val action: Action) :
        RxFunction<List<FoldersViewRepository.ItemEntry>, Result> {
        override fun apply(t: List<FoldersViewRepository.ItemEntry>): Result {
            // The cast holds because execute builds this mapper only for SearchAction.
            val searchAction = action as Action.SearchAction
            return Result.SearchSuccess(searchAction.searchQuery, t)
        }
    }
}
