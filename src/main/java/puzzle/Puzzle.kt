/*
 * Holds a puzzle's pieces, layout and image source, and lets pieces be swapped and checked for a
 * solved state.
 */
package puzzle

import java.util.Collections

data class Puzzle(
    val pieces: List<PuzzlePiece>,
    val layout: PuzzleLayout,
    val source: ImageSource,
) {

    override fun equals(other: Any?): Boolean {
        val o = other as? Puzzle
        return super.equals(other) && o?.pieces?.piecesMatch(pieces) == true
    }

    private fun List<PuzzlePiece>.piecesMatch(pieces: List<PuzzlePiece>): Boolean {
        return this.size == pieces.size && this.zip(pieces).all { it.first == it.second }
    }


    override fun hashCode(): Int {
        return super.hashCode()
    }

    /**
     * True only when every piece's original position equals its current one. reduce throws on an
     * empty piece list.
     */
    fun isSolved() = pieces.map(PuzzlePiece::isInPlace).reduce(Boolean::and)

    fun getPieceCount(): Int {
        return pieces.size
    }

    fun getPiece(i: Int): PuzzlePiece {
        return pieces[i]
    }

    /**
     * After the entries trade places, each moved piece gets its new index, so isInPlace compares
     * against the slot it now fills.
     */
    fun swapPieces(from: Int, to: Int) {
        Collections.swap(pieces, from, to)
        pieces[from].setCurrentPosition(from)
        pieces[to].setCurrentPosition(to)
    }
}
