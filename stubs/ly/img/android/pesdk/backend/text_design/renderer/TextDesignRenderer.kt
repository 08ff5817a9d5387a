// Stand-in for the text-design library's renderer (outside code): lays the layer's text out with
// its text design and seed (at a width of LAYOUT_WIDTH units) and draws it scaled to a bitmap's
// width, in the layer's colour, or inverted: the colour as a filled block with the text cut out.
package ly.img.android.pesdk.backend.text_design.renderer

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import ly.img.android.pesdk.backend.text_design.layout.TextLayout
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.text_design.layout.TextDesign

class TextDesignRenderer(private val stateHandler: StateHandler) {

    private var layout: TextLayout? = null

    val isLayoutReady: Boolean
        get() = layout != null

    /** Width / height of the laid out text (1 before a layout exists). */
    val aspectRatio: Float
        get() = layout?.aspectRatio ?: 1f

    fun createLayout(textDesign: TextDesign, text: String, seed: Long) {
        textDesign.bindStateHandler(stateHandler)
        textDesign.notifyListeners(seed)
        layout = textDesign.createLayout(text, LAYOUT_WIDTH)
    }

    fun draw(canvas: Canvas, width: Int, color: Int, inverted: Boolean) {
        val current = layout ?: return
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).also { it.color = color }
        canvas.save()
        canvas.scale(width / current.width, width / current.width)
        if (inverted) {
            val layer = canvas.saveLayer(0f, 0f, current.width, current.height, null)
            canvas.drawRect(0f, 0f, current.width, current.height, paint)
            current.draw(canvas, Paint(paint).also { it.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT) })
            canvas.restoreToCount(layer)
        } else {
            current.draw(canvas, paint)
        }
        canvas.restore()
    }

    companion object {
        const val LAYOUT_WIDTH = 1000f
    }
}
