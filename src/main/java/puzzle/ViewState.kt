package puzzle

/**
 * State of the puzzle screen: the puzzle being played, null while one is loading, and whether the
 * help button may be used.
 */
data class ViewState(
    val puzzle: Puzzle?,
    val loading: Boolean,
    val helpEnabled: Boolean
) {
    /** The state showing [puzzle], or loading when it is null. */
    fun withPuzzle(puzzle: Puzzle?, helpEnabled: Boolean = this.helpEnabled) =
        copy(puzzle = puzzle, loading = puzzle == null, helpEnabled = helpEnabled)

    companion object {
        fun initial() = ViewState(puzzle = null, loading = true, helpEnabled = false)
    }
}
