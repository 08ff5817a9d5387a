// Stand-in for the text-design library's backgrounds of the "equal width" design (outside code): a
// frame line around the text, or a frame with a second, inner line.
package ly.img.android.pesdk.backend.text_design.model.background

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF

class TextDesignEqualWidthBackground(private val lines: Int) : TextBackground() {

    override fun draw(canvas: Canvas, rect: RectF, paint: Paint) {
        val stroke = rect.width() / 60f
        val line = Paint(paint).also {
            it.style = Paint.Style.STROKE
            it.strokeWidth = stroke
        }
        val r = RectF(rect)
        for (i in 0 until lines) {
            r.inset(stroke, stroke)
            canvas.drawRect(r, line)
            r.inset(stroke, stroke)
        }
    }

    companion object {
        @JvmStatic
        fun all(): Array<TextBackground> = arrayOf(TextDesignEqualWidthBackground(1), TextDesignEqualWidthBackground(2))
    }
}
