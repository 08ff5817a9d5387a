package com.gallavio.android.activities.puzzle

import android.content.ClipData
import android.os.Build
import android.view.DragEvent
import android.view.MotionEvent
import android.view.View

/**
 * Serves as both touch and drag listener and keeps no state of its own, so a fresh instance per
 * bind is fine.
 */
class PieceDragListener(
    private val listener: OnPieceSwapListener
) : View.OnTouchListener, View.OnDragListener {

    /**
     * Interface definition for callbacks to be invoked
     * when two pieces swap places
     */
    interface OnPieceSwapListener {
        /**
         * Called when two pieces swap places
         *
         * @param from the starting position of the piece
         * @param to the position where the piece ends
         */
        fun onPiecesSwapped(from: Int, to: Int)
    }

    /**
     * Attach this listener to a view
     *
     * @param view the piece view
     */
    fun attachTo(view: View) {
        // Touch starts a drag from this piece; the drag listener lets it receive drops from other
        // pieces.
        view.setOnTouchListener(this);
        view.setOnDragListener(this)
    }

    /**
     * Detach this listener from the view.
     *
     * @param view the piece view
     */
    fun detachFrom(view: View) {
        // Clearing both makes a piece neither draggable nor a drop target.
        view.setOnTouchListener(null)
        view.setOnDragListener(null)
    }

    /**
     * Listener action
     *
     * @param view the view that was clicked/dropped
     * @param event the drag event
     *
     * @return always true
     */
    override fun onDrag(view: View, event: DragEvent): Boolean {
        // Returning true for every action, including ACTION_DRAG_STARTED, keeps this view
        // receiving the rest of the drag.
        when (event.action) {
            DragEvent.ACTION_DROP -> { // Dropped, swap pieces
                // localState is the piece view passed in onTouch; drags without it are ignored.
                val from: View? = event.localState as? View

                // We started the drag from some piece so we can swap the items
                if (from != null) {
                    // Both positions are the tags set by PuzzlePieceAdapter.onBindViewHolder.
                    val dragPosition = from.tag as Int
                    val dropPosition = view.tag as Int

                    // Restores the dragged piece hidden in onTouch.
                    view.alpha = 1f
                    from.alpha = 1f

                    listener.onPiecesSwapped(dragPosition, dropPosition)
                }

            }
            DragEvent.ACTION_DRAG_ENDED -> {
                // Every listening view is made opaque again, so the dragged piece reappears even
                // when dropped outside any piece.
                view.alpha = 1f
            }
        }
        return true;
    }

    /**
     * Listener action
     *
     * @param view the view that was clicked/dropped
     * @param motionEvent the drag event
     *
     * @return true if the touch event was consumed
     */
    override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
        var consumed = false

        // The drag starts on the first touch, without waiting for movement.
        if (motionEvent.action == MotionEvent.ACTION_DOWN) {
            // Create a simple DragShadowBuilder
            val data = ClipData.newPlainText("", "")

            // you can send any data in dragstate
            val shadow = View.DragShadowBuilder(view)

            // Start the local piece drag&drop
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Use the new API for Android 7.0 and above
                view.startDragAndDrop(data, shadow, view, 0)
            } else {
                // Use the deprecated API for earlier versions
                @Suppress("DEPRECATION")
                view.startDrag(data, shadow, view, 0)
            }

            // The original stays hidden while its shadow is dragged, until drop or drag end.
            view.alpha = 0f
            consumed = true
        }

        return consumed // True if the touch event was consumed
    }
}
