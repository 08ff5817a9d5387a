/*
 * Moves a puzzle can receive. Only Swap carries data: the two piece indexes.
 */
package puzzle

sealed class PuzzleAction {
    object Shuffle : PuzzleAction()
    object Solve : PuzzleAction()
    object Reset : PuzzleAction()
    object Hint : PuzzleAction()
    data class Swap(val from: Int, val to: Int) : PuzzleAction()
    object Undo: PuzzleAction()
    object Redo: PuzzleAction()
}
