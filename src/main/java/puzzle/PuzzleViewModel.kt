/*
 * Runs a picture-swapping puzzle screen as an MVI pipeline. User intents become Actions, and
 * execute turns each Action into a stream of Results. reduce folds those Results into a new
 * ViewState, and toEvent turns some of them into one-off Effects. A puzzle is built by loading an
 * image source, center-cropping its bitmap to at most cropRatio, cutting it into rows times
 * columns pieces and shuffling them. Analytics are logged inside reduce.
 */
package puzzle

import android.content.Intent
import android.graphics.Bitmap
import analytics.monitor.AnalyticsMonitor
import app.mvi.MviViewModel
import com.gallavio.analytics.constants.Event
import com.gallavio.util.Dimension
import com.gallavio.util.toMaybe
import io.reactivex.Observable

/**
 * rows and columns fix the grid size; cropRatio is the largest long-to-short side ratio kept
 * before the image is center-cropped.
 */
class PuzzleViewModel(
    private val bitmapProvider: SourceProvider,
    private val rows: Int,
    private val columns: Int,
    private val cropRatio: Double,
    private val analytics: AnalyticsMonitor,
    private val puzzleCustomization: PuzzleCustomization
) : MviViewModel<PuzzleAction, ViewState, PuzzleViewModel.Action, PuzzleViewModel.Result, PuzzleViewModel.Effect>() {

    override fun initialState() = ViewState.initial()

    /**
     * Pipeline failures surface as GenericError, which toEvent passes on as an Effect.
     */
    override fun errorState(throwable: Throwable) = Result.GenericError(throwable)

    /**
     * Each intent yields exactly one action, except Hint, which yields none until the state holds
     * a puzzle and then shares that puzzle's source.
     */
    override fun intentToAction(intent: PuzzleAction, currentViewState: ViewState): Observable<Action> = when (intent) {
        is PuzzleAction.Undo -> Observable.just(Action.Initialize)
        is PuzzleAction.Swap -> Observable.just(Action.Swap(intent.from, intent.to))
        is PuzzleAction.Hint -> currentViewState.puzzle?.let { Observable.just<Action>(Action.Share(it.source)) } ?: Observable.empty()
        is PuzzleAction.Redo -> Observable.just(Action.OneMore)
        is PuzzleAction.Reset -> Observable.just(Action.Help);
        is PuzzleAction.Solve -> Observable.just(Action.Close)
        is PuzzleAction.Shuffle -> Observable.just(Action.ForceClose)
    }

    private fun trackEvent(event: Event) = analytics.logEvent(event)

    /**
     * Initialize emits the new puzzle, then Ready, then an analytics result; if the puzzle Maybe
     * completes empty, only Ready and the analytics follow. OneMore first emits Loading, which
     * clears the puzzle, and never emits Ready.
     */
    override fun execute(action: Action): Observable<Result> = when (action) {
        is Action.Initialize ->
            createPuzzle()
                .map<Result> { Result.NewPuzzle(it) }
                .toObservable()
                .concatWith(Observable.just(Result.Ready))
                .concatWith(Observable.just(Result.Analytics(Event.PUZZLE_OPENED)))
        is Action.Swap -> Observable.just(Result.Swap(action.from, action.to))
        is Action.Share -> Observable.just<Result>(Result.Share(action.bitmapSource.getIntent()))
            .concatWith(Observable.just(Result.Analytics(Event.PUZZLE_SHARED)))
        is Action.OneMore ->
            createPuzzle()
                .map<Result> { Result.NewPuzzle(it) }
                .toObservable()
                .startWith(Result.Loading)
                .concatWith(Observable.just(Result.Analytics(Event.PUZZLE_ONE_MORE)))
        is Action.Help -> Observable.just(Result.Help)
        is Action.Close -> Observable.just(Result.ShowCloseWarning)
        is Action.ForceClose -> Observable.just(Result.Exit as Result)
                .concatWith(Observable.just(Result.Analytics(Event.PUZZLE_EXIT)))
    }

    /**
     * Loads one image source, then crops and slices its bitmap into row-major pieces. It shuffles
     * the pieces and wraps them with the grid layout and the source. The result is empty when
     * toMaybe gives no bitmap.
     */
    private fun createPuzzle() =
        bitmapProvider.get()
            .flatMapMaybe { imageSource ->
                imageSource.bitmap.toMaybe().map(::cropToRatio).map { bitmap ->
                    val pieceSize = computePieceSize(bitmap)
                    // Inside apply, size is the list length before each add, so a piece's original
                    // position is its row-major index: with 4 columns, row 1, column 2 gets 6.
                    val pieces = mutableListOf<PuzzlePiece>().apply {
                        for (row in 0 until rows) {
                            for (column in 0 until columns) {
                                add(
                                    PuzzlePiece(
                                        bitmap = Bitmap.createBitmap(
                                            bitmap,
                                            column * pieceSize.width,
                                            row * pieceSize.height,
                                            pieceSize.width,
                                            pieceSize.height
                                        ),
                                        originalPosition = size,
                                        currentPosition = size
                                    )
                                )
                            }
                        }
                        shuffle()
                        // After shuffling, each piece's current position is reset to its new list
                        // index, so list order matches board order.
                        forEachIndexed { index, piece -> piece.setCurrentPosition(index) }
                    }

                    Puzzle(
                        pieces = pieces,
                        layout = PuzzleLayout(
                            rowsCount = rows,
                            columnsCount = columns,
                            aspectRatio = bitmap.aspectRatio(),
                            landscape = bitmap.isLandscape()
                        ),
                        source = imageSource
                    )
                }
            }

    // Crops the bitmap around its center when its long side exceeds cropRatio times its short side.
    private fun cropToRatio(bitmap: Bitmap): Bitmap = when {
        bitmap.aspectRatio() <= cropRatio -> bitmap
        bitmap.isLandscape() -> {
            // With height 1000, width 2000 and cropRatio 1.5, newWidth is 1500 and the crop starts
            // at x 250.
            val newWidth = (bitmap.height * cropRatio).toInt()
            Bitmap.createBitmap(
                bitmap,
                (bitmap.width - newWidth) / 2,
                0,
                newWidth,
                bitmap.height
            )
        }
        else -> {
            val newHeight = (bitmap.width * cropRatio).toInt()
            Bitmap.createBitmap(
                bitmap,
                0,
                (bitmap.height - newHeight) / 2,
                bitmap.width,
                newHeight
            )
        }
    }

    /**
     * Integer division drops leftover pixels: a 1003-pixel-wide bitmap with 4 columns gives
     * 250-pixel pieces, and the right 3 pixels belong to no piece.
     */
    private fun computePieceSize(bitmap: Bitmap) =
        Dimension(bitmap.width / columns, bitmap.height / rows)

    override fun reduce(result: Result, currentViewState: ViewState) = when (result) {
        is Result.NewPuzzle -> currentViewState.withPuzzle(result.puzzle, true)
        is Result.Loading -> currentViewState.withPuzzle(null, false)
        is Result.Swap -> {
            // The swap is applied to the puzzle returned by copy(), which then replaces the
            // state's puzzle; with no puzzle loaded, the state gets null.
            val puzzle = currentViewState.puzzle?.copy()?.apply {
                swapPieces(result.from, result.to)
            }
            // A solving swap logs completion, resets the customization and calls withPuzzle with
            // false, while other swaps use its one-argument form.
            if (puzzle != null && puzzle.isSolved()) {
                trackEvent(Event.PUZZLE_COMPLETED)
                puzzleCustomization.reset()
                currentViewState.withPuzzle(puzzle, false)
            } else
                currentViewState.withPuzzle(puzzle)
        }
        // Flags the first misplaced piece, and the piece at its original position, for the help animation.
        is Result.Help -> currentViewState.withPuzzle(
            currentViewState.puzzle?.copy()?.also {
                // If every piece is in place, nothing is flagged, but the copy still replaces the
                // puzzle.
                it.pieces.firstOrNull { !it.isInPlace() }?.apply {
                    setPendingHelpAnimation(true)
                    currentViewState.puzzle.getPiece(originalPosition).setPendingHelpAnimation(true)
                }
            },
            false
        )
        is Result.Analytics -> {
            // Analytics results only log the event and leave the state unchanged.
            trackEvent(result.event)
            currentViewState
        }
        else -> {
            // Ready, Share, ShowCloseWarning, Exit and GenericError leave the state as is; toEvent
            // handles them.
            currentViewState;
        }
    }

    /**
     * Only these five results become one-off effects; null means the result produces none.
     */
    override fun toEvent(result: Result) = when (result) {
        is Result.Ready -> Effect.Ready
        is Result.Share -> Effect.SendShareIntent(result.intent)
        is Result.ShowCloseWarning -> Effect.ShowCloseWarning
        is Result.Exit -> Effect.Exit
        is Result.GenericError -> Effect.GenericError(result.throwable)
        else -> null
    }

    /**
     * Internal commands derived from intents; Share carries the image source whose intent is sent.
     */
    sealed class Action {
        object Initialize: Action()
        data class Swap(val from: Int, val to: Int) : Action()
        data class Share(val bitmapSource: ImageSource) : Action()
        object OneMore : Action()
        object Help : Action()
        object Close : Action()
        object ForceClose : Action()
    }

    /**
     * Outputs of execute, read by reduce for state and by toEvent for effects.
     */
    sealed class Result {
        data class NewPuzzle(val puzzle: Puzzle) : Result()
        object Ready : Result()
        data class Swap(val from: Int, val to: Int) : Result()
        object Loading : Result()
        data class Share(val intent: Intent) : Result()
        data class GenericError(val throwable: Throwable) : Result()
        object Help : Result()
        object ShowCloseWarning : Result()
        object Exit : Result()
        data class Analytics(val event: Event) : Result()
    }

    /**
     * One-shot signals for the view, matching the Result cases of the same names.
     */
    sealed class Effect {
        object Ready : Effect()
        data class SendShareIntent(val intent: Intent) : Effect()
        object ShowCloseWarning : Effect()
        object Exit : Effect()
        data class GenericError(val throwable: Throwable) : Effect()
    }
}
