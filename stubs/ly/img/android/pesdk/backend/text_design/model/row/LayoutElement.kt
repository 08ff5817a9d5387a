// Stand-in for the text-design library's LayoutElement (outside code): one row of a text design's
// layout, as wide as the layout; it measures its height and draws itself from (0, 0).
package ly.img.android.pesdk.backend.text_design.model.row

import android.graphics.Canvas
import android.graphics.Paint

abstract class LayoutElement(val width: Float) {

    /** The row's height, known once it is calculated. */
    var height = 0f
        protected set

    /** Measures the row. */
    abstract fun calculate()

    /** The same, under the name the decoration rows are measured by. */
    fun prepare() = calculate()

    /** Draws the row with the paint's colour. */
    abstract fun draw(canvas: Canvas, paint: Paint)
}
