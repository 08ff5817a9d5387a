/*
 * Drives a local file import for the import screen in MVI style. An Import intent becomes an
 * Import action with the same URIs. execute hands them to LocalItemHandler and turns its per-item
 * outcomes into a few distinct results, and toEvent maps each result to a one-shot effect. The
 * view state never changes, so the outcome reaches the screen only through effects.
 */
package app.localimport

import android.net.Uri
import com.gallavio.storage.LocalItemHandler
import io.reactivex.Maybe
import io.reactivex.Observable
import app.mvi.MviViewModel

internal class ImportViewModel(private val localItemHandler: LocalItemHandler) :
    MviViewModel<ImportIntent, ImportViewState, ImportViewModel.ImportAction, ImportViewModel.ImportResult, ImportViewModel.ImportEffect>() {

    sealed class ImportAction {
        data class Import(val uris: List<Uri>) : ImportAction()
    }

    sealed class ImportResult {
        object ImportSuccess : ImportResult()
        object ImportEmpty : ImportResult()
        data class GenericError(val throwable: Throwable) : ImportResult()
    }

    sealed class ImportEffect {
        object Finished : ImportEffect()
        object Dismissed : ImportEffect()
        data class GenericError(val throwable: Throwable) : ImportEffect()
    }

    override fun initialState(): ImportViewState = ImportViewState.getInstance()

    /**
     * Wraps a stream failure as a GenericError result, which toEvent turns into a GenericError
     * effect.
     */
    override fun errorState(throwable: Throwable): ImportResult = ImportResult.GenericError(throwable)

    override fun intentToAction(intent: ImportIntent, currentViewState: ImportViewState): Observable<ImportAction> = when (intent) {
        is ImportIntent.Import -> Observable.just(ImportAction.Import(intent.uris))
    }

    /**
     * Flattens the list of per-item outcomes and keeps only TwinDetected, NotSupported and
     * GenericError; any other outcome emits nothing. distinct drops repeats, so for example
     * [TwinDetected, TwinDetected, NotSupported] yields ImportSuccess and then ImportEmpty, each
     * once.
     */
    override fun execute(action: ImportAction): Observable<ImportResult> = when (action) {
        is ImportAction.Import -> localItemHandler
            .importUris(action.uris, LocalItemHandler.OperationType.Manual)
            .flatMapObservable { Observable.fromIterable(it) }
            .flatMapMaybe {
                when (it) {
                    is LocalItemHandler.ImportResult.TwinDetected -> Maybe.just(ImportResult.ImportSuccess)
                    is LocalItemHandler.ImportResult.NotSupported -> Maybe.just(ImportResult.ImportEmpty)
                    is LocalItemHandler.ImportResult.GenericError -> Maybe.just(ImportResult.GenericError(it.throwable))
                    else -> Maybe.empty()
                }
            }
            .distinct()
    }

    /**
     * Returns the state untouched, since it holds no data.
     */
    override fun reduce(result: ImportResult, currentViewState: ImportViewState): ImportViewState {
        return currentViewState
    }

    override fun toEvent(result: ImportResult): ImportEffect? = when (result) {
        // Import effects
        is ImportResult.GenericError -> ImportEffect.GenericError(result.throwable)
        is ImportResult.ImportSuccess -> ImportEffect.Finished
        is ImportResult.ImportEmpty -> ImportEffect.Dismissed
    }
}
