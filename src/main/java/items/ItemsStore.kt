/*
 * Turns a single get-items intent into a stream of results that drive an immutable view state in
 * an MVI view model. The intent maps to one action, and executing that action subscribes to the
 * loader. The result stream emits a loading result first, then one display result for each list
 * the loader emits. reduce folds each result into the current state, while toEvent turns errors
 * into one-off effects instead of state. errorState wraps a throwable as an Error result, which
 * reduce and toEvent handle like any other result.
 */
package items

import com.gallavio.media.model.Item
import io.reactivex.Observable
import app.media.ItemsLoader
import app.mvi.MviViewModel
import io.reactivex.functions.Function as RxFunction

class ItemsStore(
    private val loader: ItemsLoader
) : MviViewModel<
        ItemsStore.Intent2,
        ItemsStore.ViewState,
        ItemsStore.Action,
        ItemsStore.Result,
        ItemsStore.Effect
        >() {

    // startWith puts the loading result ahead of anything the loader emits, so the view shows
    // loading before items arrive.
    private fun observeItems(): Observable<Result> {
        return loader
            .loadItems()
            .map(ItemsMapper)
            .startWith(Result.LoadingResult)
    }

    override fun initialState(): ViewState {
        return ViewState.initial()
    }

    override fun errorState(throwable: Throwable): Result = Result.Error(throwable)

    //// BUSINESS LOGIC

    override fun intentToAction(
        intent: Intent2,
        currentViewState: ViewState
    ): Observable<Action> {
        return when (intent) {
            Intent2.GetItemsIntent -> Observable.just(Action.GetItemsAction)
        }
    }

    override fun execute(action: Action): Observable<Result> {
        return when (action) {
            Action.GetItemsAction -> observeItems()
        }
    }

    override fun reduce(
        result: Result,
        currentViewState: ViewState
    ): ViewState {
        return when(result) {
            Result.LoadingResult -> {
                currentViewState.copy(isLoading = true)
            }
            is Result.DisplayItems -> {
                currentViewState.copy(items = result.items, isLoading = false)
            }
            is Result.Error -> {
                // An error clears loading but keeps any items already shown; the error itself
                // reaches the view only through toEvent.
                currentViewState.copy(isLoading = false)
            }
        }
    }

    // Only errors become effects, and each other result returns null so it yields no event.
    override fun toEvent(result: Result): Effect? {
        return when(result) {
            is Result.Error -> Effect.Error(result.error)
            else -> null
        }
    }

    private object ItemsMapper : RxFunction<List<Item>, Result> {
        override fun apply(items: List<Item>): Result {
            return Result.DisplayItems(items)
        }
    }

    sealed class Intent2 {
        object GetItemsIntent : Intent2()
    }

    sealed class Action {
        object GetItemsAction : Action()
    }

    sealed class Result {
        object LoadingResult : Result()

        data class DisplayItems(
            val items: List<Item>
        ) : Result()

        data class Error(
            val error: Throwable
        ) : Result()
    }

    sealed class Effect {
        data class Error(
            val error: Throwable
        ) : Effect()
    }

    data class ViewState(
        val isLoading: Boolean,
        val items: List<Item>
    ) {
        /**
         * The initial state is not loading and has an empty list, so nothing shows until a
         * GetItemsIntent runs.
         */
        companion object ViewStateFactory {
            fun initial(): ViewState = ViewState(
                isLoading = false,
                items = emptyList()
            )
        }
    }
}
