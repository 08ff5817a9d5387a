// Stand-in for the text-design library's PlainTextLine (outside code): the line's words in its
// font, sized so that they fill the row's width.
package ly.img.android.pesdk.backend.text_design.model.row

import android.graphics.Canvas
import android.graphics.Paint
import android.text.TextPaint
import ly.img.android.pesdk.backend.text_design.type.LineAttributes
import ly.img.android.pesdk.backend.text_design.type.Words

open class PlainTextLine(val words: Words, width: Float, val attributes: LineAttributes) : LayoutElement(width) {

    protected val text: String = words.joinToLine()
    protected var textSize = 0f
    private var ascent = 0f

    protected fun textPaint(paint: Paint): TextPaint = TextPaint(paint).also {
        it.typeface = attributes.font.typeface
        it.textAlign = Paint.Align.LEFT
    }

    override fun calculate() {
        val paint = textPaint(Paint(Paint.ANTI_ALIAS_FLAG))
        paint.textSize = 100f
        val measured = paint.measureText(text)
        textSize = if (measured > 0f) 100f * width / measured else 100f
        paint.textSize = textSize
        val metrics = paint.fontMetrics
        ascent = -metrics.ascent
        height = metrics.descent - metrics.ascent
    }

    override fun draw(canvas: Canvas, paint: Paint) {
        val textPaint = textPaint(paint)
        textPaint.textSize = textSize
        canvas.drawText(text, 0f, ascent, textPaint)
    }
}
