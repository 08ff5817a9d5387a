// Stand-in for the text-design library's TextLayout (outside code): a text design's rows stacked
// with the line spacing, inside the design's insets, over its background. Sizes are in the units of
// the width the layout was made for.
package ly.img.android.pesdk.backend.text_design.layout

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.text_design.model.background.TextBackground
import ly.img.android.pesdk.backend.text_design.model.row.LayoutElement
import ly.img.android.pesdk.backend.text_design.type.Words

/**
 * @param insets left, top, right and bottom space, in parts of the width
 * @param lineSpacing space between rows, in parts of the width
 */
class TextLayout(
    val text: String,
    val lines: ArrayList<Words>,
    insets: MultiRect,
    private val lineSpacing: Float,
    val elements: List<LayoutElement>,
    private val background: TextBackground?,
    val width: Float
) {
    private val left = insets.left * width
    private val top = insets.top * width
    private val bottom = insets.bottom * width

    /** The layout's height: its rows, the spacing between them and the insets. */
    val height: Float = top + bottom + elements.sumOf { it.height.toDouble() }.toFloat() +
        lineSpacing * width * (elements.size - 1).coerceAtLeast(0)

    val aspectRatio: Float
        get() = if (height > 0f) width / height else 1f

    fun draw(canvas: Canvas, paint: Paint) {
        background?.draw(canvas, RectF(0f, 0f, width, height), paint)
        canvas.save()
        canvas.translate(left, top)
        for (element in elements) {
            element.draw(canvas, paint)
            canvas.translate(0f, element.height + lineSpacing * width)
        }
        canvas.restore()
    }
}
