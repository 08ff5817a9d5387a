// Stand-in for the text-design library's TextDesignRowForm (outside code): a decoration row of
// lines across the width.
package ly.img.android.pesdk.backend.text_design.model.row.shearing

import android.graphics.Canvas
import android.graphics.Paint
import ly.img.android.pesdk.backend.text_design.model.row.LayoutElement

/**
 * @param rowHeight the row's height
 * @param shear horizontal shift of the lines' ends, in parts of the width
 */
class TextDesignRowForm(width: Float, private val rowHeight: Float, private val shear: Float, private val type: FormType) : LayoutElement(width) {

    enum class FormType { longLine, longAndShortLine }

    override fun calculate() {
        height = rowHeight
    }

    override fun draw(canvas: Canvas, paint: Paint) {
        val stroke = height / 4f
        val fill = Paint(paint).also { it.style = Paint.Style.FILL }
        val dx = shear * width
        when (type) {
            FormType.longLine -> canvas.drawRect(dx, (height - stroke) / 2f, width - dx, (height + stroke) / 2f, fill)
            FormType.longAndShortLine -> {
                canvas.drawRect(dx, 0f, width - dx, stroke, fill)
                canvas.drawRect(width / 4f, height - stroke, width * 3f / 4f, height, fill)
            }
        }
    }
}
