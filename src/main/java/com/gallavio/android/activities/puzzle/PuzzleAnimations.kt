/*
 * Runs the puzzle screen's short view animations: alpha blinks on a piece's help and solved
 * borders, and a dim-and-restore of the whole piece container followed by a confetti burst. Each
 * animation is an AnimatorSet of ObjectAnimators on View.ALPHA that play one after another and
 * start immediately, so callers fire them and move on. The celebration passes its second stage to
 * CelebrationRunnable, which is posted on the puzzle view to start when the fade-out ends. That
 * runnable then posts the caller's completion callback after the confetti lifetime.
 */
package com.gallavio.android.activities.puzzle

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.graphics.Color
import android.view.View
import com.gallavio.zefiro.R
import nl.dionsegijn.konfetti.core.Party
import nl.dionsegijn.konfetti.core.Position
import nl.dionsegijn.konfetti.core.emitter.Emitter
import nl.dionsegijn.konfetti.core.models.Shape
import nl.dionsegijn.konfetti.core.models.Size
import nl.dionsegijn.konfetti.xml.KonfettiView
import java.util.concurrent.TimeUnit

/**
 * Provides all the animations used by the puzzle screen
 */
class PuzzleAnimations {

    companion object {
        /**
         * Blinks the piece's help border (if exists).
         *
         * @param pieceView the piece view
         */
        fun blinkHelpBorder(pieceView: View) {
            // The view is looked up twice. A piece layout without this border view is skipped
            // silently rather than failing on the cast below.
            if (pieceView.findViewById<View>(R.id.puzzle_piece_border_help) != null) {
                val helpBorderView = pieceView.findViewById(R.id.puzzle_piece_border_help) as View

                // Four 200 ms steps make two full blinks, 800 ms in all. Each step sets alpha from
                // its own start value, so the border ends fully transparent whatever its alpha was
                // before.
                val a1 = ObjectAnimator.ofFloat(helpBorderView, View.ALPHA, 0f, 1f).setDuration(200)
                val a2 = ObjectAnimator.ofFloat(helpBorderView, View.ALPHA, 1f, 0f).setDuration(200)
                val a3 = ObjectAnimator.ofFloat(helpBorderView, View.ALPHA, 0f, 1f).setDuration(200)
                val a4 = ObjectAnimator.ofFloat(helpBorderView, View.ALPHA, 1f, 0f).setDuration(200)


                val animatorSet = AnimatorSet()
                animatorSet.playSequentially(a1, a2, a3, a4)
                animatorSet.start()
            }
        }

        /**
         * Flashes the piece's solved border (if exists).
         *
         * @param pieceView the piece view
         */
        fun flashSolvedBorder(pieceView: View) {
            if (pieceView.findViewById<View>(R.id.puzzle_piece_border_solved) != null) {
                val solvedBorderView = pieceView.findViewById(R.id.puzzle_piece_border_solved) as View

                // Same pattern with a single 400 ms fade in and out, which leaves the border
                // hidden afterwards.
                val a1 = ObjectAnimator.ofFloat(solvedBorderView, View.ALPHA, 0f, 1f).setDuration(200)
                val a2 = ObjectAnimator.ofFloat(solvedBorderView, View.ALPHA, 1f, 0f).setDuration(200)

                val animatorSet = AnimatorSet()
                animatorSet.playSequentially(a1, a2)
                animatorSet.start()
            }

        }

        /**
         * Quickly dim out the puzzleView and then back in, with a nice firework display of Konfetti
         *
         * @param puzzleView the piece container to be dimmed
         * @param celebratingView the KonfettiView for celebration
         * @param onCompleted called after the celebration is completed with a delay
         */
        fun celebrate(puzzleView: View, celebratingView: KonfettiView, onCompleted: () -> Unit) {

            // The view is invisible at 1500 ms and fully visible again at 1800 ms.
            val a1 = ObjectAnimator.ofFloat(puzzleView, View.ALPHA, 1f, 0f).setDuration(1500)
            val a2 = ObjectAnimator.ofFloat(puzzleView, View.ALPHA, 0f, 1f).setDuration(300)

            val animatorSet = AnimatorSet()
            animatorSet.playSequentially(a1, a2)
            animatorSet.start()

            // The delay equals a1's duration, so the confetti starts when the container reaches
            // zero alpha. The runnable runs on the view's UI thread.
            puzzleView.postDelayed(
                CelebrationRunnable(celebratingView, onCompleted),
                1500
            )
        }

        internal class CelebrationRunnable : Runnable {
            private val celebratingView: KonfettiView
            private val onCompleted: () -> Unit

            constructor(celebratingView: KonfettiView, onCompleted: () -> Unit) {
                this.celebratingView = celebratingView
                this.onCompleted = onCompleted
            }

            /**
             * Runs 1500 ms after celebrate(). The completion callback fires 2000 ms later,
             * matching timeToLive, so about 3500 ms after celebrate() was called.
             */
            override fun run() {
                // The origin is the view's x and y plus half its width and a third of its height,
                // using integer division. For a view at x=0, y=100 sized 1080x1800, that gives
                // (540, 700). The emitter releases up to 100 particles over 100 ms.
                celebratingView.start(
                    Party(
                        angle = 0,
                        spread = 360,
                        speed = 1.0f,
                        maxSpeed = 5.0f,
                        size = listOf(Size(12), Size(16, 6f)),
                        colors = listOf(
                            Color.parseColor("#D4AF37"),
                            Color.parseColor("#C0C0C0"),
                            Color.parseColor("#FFFFFF")
                        ),
                        shapes = listOf(Shape.Square, Shape.Circle),
                        timeToLive = 2000L,
                        fadeOutEnabled = true,
                        position = Position.Absolute(
                            celebratingView.x + celebratingView.width / 2,
                            celebratingView.y + celebratingView.height / 3
                        ),
                        emitter = Emitter(duration = 100, TimeUnit.MILLISECONDS).max(100)
                    )
                )

                // Notify the caller once the celebration is over.
                celebratingView.postDelayed({ onCompleted.invoke() }, 2000L)
            }
        }
    }
}
