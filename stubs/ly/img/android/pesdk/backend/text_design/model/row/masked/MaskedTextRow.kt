// Stand-in for the text-design library's MaskedTextRow (outside code): a banderole image as wide as
// the row, with the line's words cut out of it inside the mask rect.
package ly.img.android.pesdk.backend.text_design.model.row.masked

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.text_design.model.row.LayoutElement
import ly.img.android.pesdk.backend.text_design.model.row.PlainTextLine
import ly.img.android.pesdk.backend.text_design.type.LineAttributes
import ly.img.android.pesdk.backend.text_design.type.Words

/**
 * @param maskRect where the words go, in the row (its height sets the row's height)
 * @param frame an extra rect around the words to cut out too, or null
 * @param bandColor colour of the band where the image can't be read (-1 = white)
 */
class MaskedTextRow(
    words: Words,
    width: Float,
    attributes: LineAttributes,
    private val image: ImageSource,
    private val maskRect: RectF,
    private val frame: RectF?,
    private val bandColor: Int
) : LayoutElement(width) {

    private val line = PlainTextLine(words, maskRect.width(), attributes)

    override fun calculate() {
        line.calculate()
        height = maxOf(maskRect.bottom, maskRect.top + line.height)
    }

    override fun draw(canvas: Canvas, paint: Paint) {
        val layer = canvas.saveLayer(0f, 0f, width, height, null)
        val bitmap = image.bitmap
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, null, RectF(0f, 0f, width, height), Paint(paint).also { it.colorFilter = null })
        } else {
            canvas.drawRect(0f, 0f, width, height, Paint(paint).also { it.color = bandColor })
        }
        val cut = Paint(paint).also { it.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT) }
        frame?.let { canvas.drawRect(it, cut) }
        canvas.translate(maskRect.left, maskRect.top + (maskRect.height() - line.height).coerceAtLeast(0f) / 2f)
        line.draw(canvas, cut)
        canvas.restoreToCount(layer)
    }
}
