// Stand-in for the IMG.LY SDK's base of the editor's canvas UI elements (outside code, part of its
// canvas drawing; the first commit names it ReleaseAction): where an element sits on its layer (x, y),
// its size, rotation, origin and pivot (fractions of its size at (x, y)), its paint and the matrix
// that maps it onto the screen. The element draws itself; this draws nothing.
package ly.img.android.pesdk.ui.layer

import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import ly.img.android.pesdk.backend.model.chunk.MultiRect

internal abstract class ReleaseAction {

    /** The display density: sizes given in dp are multiplied by it. */
    val scale: Float = Resources.getSystem().displayMetrics.density

    val paint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)

    /** Maps the element's layer onto the screen (set by the layer). */
    val matrix: Matrix = Matrix()

    val origin: FloatArray = floatArrayOf(0f, 0f)

    val pivot: FloatArray = floatArrayOf(0f, 0f)

    var x: Float = 0f

    var y: Float = 0f

    var isVisible: Boolean = true

    private var elementWidth = 0f
    private var elementHeight = 0f
    private var elementRotation = 0f

    abstract val color: Int

    open val width: Float
        get() = elementWidth

    open val height: Float
        get() = elementHeight

    open fun setWidth(width: Float) {
        elementWidth = width
    }

    open fun setHeight(height: Float) {
        elementHeight = height
    }

    /** The rotation, in degrees, around (x, y). */
    open val rotation: Float
        get() = elementRotation

    fun setRotation(rotation: Float) {
        elementRotation = rotation
    }

    /** The rotation the element is drawn and touched with. */
    val angle: Float
        get() = rotation

    /** The share of the size that lies before (x, y): origin plus pivot. */
    fun anchorX() = width * (origin[0] + pivot[0])

    fun anchorY() = height * (origin[1] + pivot[1])

    /**
     * @return a new rect around the element on its layer, rotated; the caller recycles it
     */
    val bounds: MultiRect
        get() {
            val rect = RectF(-anchorX(), -anchorY(), width - anchorX(), height - anchorY())
            Matrix().apply {
                setRotate(rotation)
                postTranslate(x, y)
            }.mapRect(rect)
            return MultiRect.obtainWith(rect.left, rect.top, rect.right, rect.bottom)
        }

    abstract fun draw(canvas: Canvas)
}
