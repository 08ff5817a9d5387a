package puzzle

/**
 * What the app does around the puzzle game: reset() runs when a puzzle is completed.
 */
interface PuzzleCustomization {
    fun reset()
}
