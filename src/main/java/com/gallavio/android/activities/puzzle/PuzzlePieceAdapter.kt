package com.gallavio.android.activities.puzzle

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.gallavio.zefiro.R
import puzzle.Puzzle

/**
 * Binds each puzzle piece to a cell; only pieces not yet in place get drag handling.
 */
class PuzzlePieceAdapter(
    var puzzle: Puzzle,
    private val container: ViewGroup,
    private val dragAndDropListener: PieceDragListener.OnPieceSwapListener,
    private val context: Context
) : RecyclerView.Adapter<PuzzlePieceAdapter.PuzzlePieceViewHolder>() {

    override fun onBindViewHolder(holder: PuzzlePieceViewHolder, position: Int) {
        val itemView = holder.itemView

        // Make sure you look up views using the holder's itemView
        val piece = puzzle.getPiece(position)

        val image = itemView.findViewById<ImageView>(R.id.puzzle_piece_image)
        image.setImageBitmap(piece.bitmap)

        // Blink if the help was requested since this was last bound
        if (piece.isPendingHelpAnimation()) {
            // The flag is cleared after animating, so a later rebind of the same piece does not
            // blink again.
            PuzzleAnimations.blinkHelpBorder(itemView)
            piece.setPendingHelpAnimation(false)
        }

        if (piece.isInPlace()) {
            // Flash the border if the piece was just solved
            if (piece.isPendingAnimation()) {
                // Keep track of whether a solved piece was already animated
                PuzzleAnimations.flashSolvedBorder(itemView)
                // Cleared after flashing, so scrolling or rebinding a solved piece does not replay
                // the flash.
                piece.setPendingAnimation(false)
            }

            // Detach the dragAndDropListener so this piece can't be moved anymore
            val dragListener = PieceDragListener(dragAndDropListener)
            // A recycled view may still carry listeners from an unsolved piece, so they are
            // cleared explicitly.
            dragListener.detachFrom(itemView)
        } else {
            // Attach the dragAndDropListener so users can move this piece
            val dragListener = PieceDragListener(dragAndDropListener)
            dragListener.attachTo(itemView)
        }

        // PieceDragListener reads this tag as the piece's position when reporting a swap, so it
        // must be refreshed on every bind.
        itemView.tag = position
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PuzzlePieceViewHolder {
        // Inflate the custom layout
        val contactView = LayoutInflater.from(context).inflate(R.layout.vw_puzzle_piece, parent, false)
        // Cell size comes from the puzzle's layout and the container, not from the parent passed
        // in.
        val layout = puzzle.layout.createLayoutParams(container)
        contactView.layoutParams = layout
        // Return a new holder instance
        return PuzzlePieceViewHolder(contactView)
    }

    inner class PuzzlePieceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * One cell per puzzle piece.
     */
    override fun getItemCount(): Int {
        return puzzle.getPieceCount()
    }
}
