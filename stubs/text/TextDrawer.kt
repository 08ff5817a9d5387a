// Stand-in for the text layer's text drawer (outside code): lays a text out with android's
// StaticLayout in "text units" (the font size is FONT_SIZE; the layer scales them onto the sprite),
// measures it and draws it. A snapshot keeps the last layout for drawing off the main thread.
package text

import android.graphics.Canvas
import android.graphics.Paint
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

class TextDrawer {

    val textPaint: TextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).also { it.textSize = FONT_SIZE }

    var text: String = ""
        private set

    private var layoutWidth = -1
    private var useRecalculatedBounds = true

    @Volatile
    var snapshot: Snapshot = Snapshot("", TextPaint(textPaint), 1, useRecalculatedBounds)
        private set

    val fontSize: Float
        get() = textPaint.textSize

    fun setText(text: String, useRecalculatedBounds: Boolean) {
        this.text = text
        this.useRecalculatedBounds = useRecalculatedBounds
    }

    fun setTextWithPaint(text: String, useRecalculatedBounds: Boolean, paint: Paint) {
        if (paint !== textPaint) textPaint.set(paint)
        textPaint.textSize = FONT_SIZE
        setText(text, useRecalculatedBounds)
    }

    fun setUseRecalculatedBounds(useRecalculatedBounds: Boolean) {
        this.useRecalculatedBounds = useRecalculatedBounds
    }

    /** Sets the width the text wraps at, in text units. */
    fun setLayoutWidth(width: Int) {
        layoutWidth = width
    }

    /** @return the width the text needs unwrapped (its widest paragraph), at most [maxWidth] */
    fun calculateAutoWidth(maxWidth: Int): Int {
        val widest = text.split('\n').maxOfOrNull { textPaint.measureText(it) } ?: 0f
        return min(ceil(widest).toInt() + 1, maxWidth).coerceAtLeast(1)
    }

    /** Lays the text out again with the current paint and width and keeps it as the snapshot. */
    fun updateLayout() {
        val width = if (layoutWidth > 0) layoutWidth else calculateAutoWidth(Int.MAX_VALUE)
        snapshot = Snapshot(text, TextPaint(textPaint), width, useRecalculatedBounds)
    }

    /** Sets the rect to the bounds of the laid out text (from 0,0) and returns it. */
    fun getBounds(rect: MultiRect): MultiRect = snapshot.fillBounds(rect)

    class Snapshot(private val text: String, private val paint: TextPaint, private val width: Int, private val recalculated: Boolean) {

        fun obtainWorker(): Worker = Worker(text, TextPaint(paint), width, recalculated)

        fun fillBounds(rect: MultiRect): MultiRect {
            val bounds = obtainWorker().obtainBounds()
            rect.set(bounds)
            bounds.recycle()
            return rect
        }
    }

    /** Draws one layout of the text; its paint may be changed (colour, style) between draws. */
    class Worker(text: String, val paint: TextPaint, width: Int, private val recalculated: Boolean) {

        private val layout: StaticLayout = StaticLayout.Builder
            .obtain(text, 0, text.length, paint, max(width, 1))
            .setAlignment(
                when (paint.textAlign) {
                    Paint.Align.RIGHT -> Layout.Alignment.ALIGN_OPPOSITE
                    Paint.Align.CENTER -> Layout.Alignment.ALIGN_CENTER
                    else -> Layout.Alignment.ALIGN_NORMAL
                }
            )
            .build()

        private val alignPaint = paint.textAlign

        /** @return the text's bounds: the widest line when recalculated, else the layout's width */
        fun obtainBounds(): MultiRect {
            var width = layout.width.toFloat()
            if (recalculated) {
                width = 0f
                for (line in 0 until layout.lineCount) width = max(width, layout.getLineWidth(line))
            }
            return MultiRect.obtainWith(0f, 0f, max(width, 1f), max(layout.height.toFloat(), 1f))
        }

        fun draw(canvas: Canvas, outline: Boolean) {
            // StaticLayout aligns by itself; the paint's own alignment would shift every line again.
            paint.textAlign = Paint.Align.LEFT
            layout.draw(canvas)
            paint.textAlign = alignPaint
        }
    }

    companion object {
        /** The font size of the layout, in text units. */
        const val FONT_SIZE = 100f

        /** Texts with emoji (characters outside the basic plane) are drawn with an outline. */
        @JvmStatic
        fun requiresOutline(text: String): Boolean = text.codePoints().anyMatch { Character.isSupplementaryCodePoint(it) }
    }
}
