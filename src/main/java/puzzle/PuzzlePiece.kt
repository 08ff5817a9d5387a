package puzzle

import android.graphics.Bitmap

/**
 * A simple data class that represents a single piece in the puzzle.
 *
 * @param bitmap The bitmap for this puzzle piece
 * @param originalPosition The position this piece is supposed to be
 * @param currentPosition The position this piece is now at
 */
class PuzzlePiece(
    val bitmap: Bitmap,
    val originalPosition: Int,
    private var currentPosition: Int,
    private var pendingAnimation: Boolean = true,
    private var pendingHelpAnimation: Boolean = false,
) {

    /**
     * Validates whether this piece is in it's place
     */
    fun isInPlace(): Boolean {
        // Only meaningful if currentPosition is kept equal to the piece's index in the list.
        return originalPosition == currentPosition
    }

    /**
     * Puzzle.swapPieces calls this after the swap, so the stored position matches the new index.
     */
    fun setCurrentPosition(currentPosition: Int) {
        this.currentPosition = currentPosition
    }

    fun isPendingAnimation(): Boolean = pendingAnimation

    fun isPendingHelpAnimation(): Boolean = pendingHelpAnimation

    fun setPendingAnimation(pendingAnimation: Boolean) {
        this.pendingAnimation = pendingAnimation
    }

    fun setPendingHelpAnimation(pendingHelpAnimation: Boolean) {
        this.pendingHelpAnimation = pendingHelpAnimation
    }


    /**
     * Covers position and both animation flags, so the same piece stops being equal to an earlier
     * copy after it moves or its flags change.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PuzzlePiece) return false

        if (bitmap != other.bitmap) return false
        if (originalPosition != other.originalPosition) return false
        if (currentPosition != other.currentPosition) return false
        if (pendingAnimation != other.pendingAnimation) return false
        if (pendingHelpAnimation != other.pendingHelpAnimation) return false

        return true
    }

    /**
     * Uses the same fields as equals with multiplier 31. The hash changes on a move or flag
     * change, so a piece kept in a hash set is no longer found afterwards.
     */
    override fun hashCode(): Int {
        var result = bitmap.hashCode()
        result = 31 * result + originalPosition
        result = 31 * result + currentPosition
        result = 31 * result + if (pendingAnimation) 1 else 0
        result = 31 * result + if (pendingHelpAnimation) 1 else 0
        return result
    }

    override fun toString(): String {
        return "PuzzlePiece(bitmap=$bitmap, originalPosition=$originalPosition, currentPosition=$currentPosition, pendingAnimation=$pendingAnimation, pendingHelpAnimation=$pendingHelpAnimation)"
    }
}
