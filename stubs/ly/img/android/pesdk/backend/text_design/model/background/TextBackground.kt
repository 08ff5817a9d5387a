// Stand-in for the text-design library's TextBackground (outside code): what is drawn behind a
// whole text design.
package ly.img.android.pesdk.backend.text_design.model.background

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF

abstract class TextBackground {
    /** Draws the background into the rect, with the paint's colour. */
    abstract fun draw(canvas: Canvas, rect: RectF, paint: Paint)
}
