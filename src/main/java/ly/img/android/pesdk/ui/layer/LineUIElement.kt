/*
 * Draws a straight line from its origin along its local x axis, with its length set by width and
 * its thickness by height. placeAlongEdge turns two end points into a position, a length and a
 * rotation, and computeDistance gives a touch distance for a band around the line.
 */
package ly.img.android.pesdk.ui.layer

import android.graphics.Canvas
import android.graphics.Paint
import androidx.core.content.res.ResourcesCompat
import ly.img.android.ColorResources
import ly.img.android.PESDK
import ly.img.android.pesdk.backend.layer.TransformUILayer
import ly.img.android.pesdk.utils.MathUtils
import ly.img.android.pesdk.utils.TransformedVector
import kotlin.ranges.coerceAtLeast

/**
 * A simple ui line element
 *
 */

internal class LineUIElement @JvmOverloads constructor(
    /**
     * The Color of the Line
     */
    private var lineColor: Int = ResourcesCompat.getColor(
        PESDK.getResources(),
        ColorResources.lineColor,
        PESDK.getAppContext().theme
    ),
    /**
     * The thickness of the Line, multiplied by the scale
     */
    thickness: Float = TransformUILayer.lineThickness
) : UIElement() {

    /**
     * Captured at construction; draw reapplies lineColor to the paint before every stroke.
     */
    override val color: Int = lineColor

    init {

        origin[0] = 0f
        origin[1] = 0f

        setHeight(scale * thickness)

        paint.color = lineColor
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = thickness * scale
    }

    /**
     * Inside the accepted x range, the distance is how far the point lies outside the band from 0
     * to height: with a height of 4, y = 10 gives |2 - 10| - 2 = 6 and y = 1 gives 0. Outside that
     * x range it returns Float.MAX_VALUE.
     */
    public override fun computeDistance(vectorPos: TransformedVector): Float {
        val tv = TransformedVector.pool.obtain()
        tv.setRotation(angle)
        tv.setPosition(vectorPos.x, vectorPos.y)
        val touchRadius = touchRadius * scale
        val halfLineWidth = width
        val left = (touchRadius - halfLineWidth).coerceAtLeast(0f)
        val right = left + halfLineWidth

        val dis: Float
        dis = if (tv.x >= -left && tv.x <= right) {
            (Math.abs(height / 2 - tv.y) - height / 2).coerceAtLeast(0f)
        } else {
            Float.MAX_VALUE
        }
        tv.recycle()
        return dis
    }

    override fun draw(canvas: Canvas) {
        paint.color = lineColor
        canvas.drawLine(0f, 0f, width, 0f, paint)
    }

    public override val width: Float
        get() = super.width

    public override fun setWidth(width: Float) {
        super.setWidth(width)
    }

    fun placeAlongEdge(
        x1: Float,
        y1: Float,
        x2: Float,
        y2: Float,
        type: LineUIElement.ThicknessDirection
    ) {
        this.x = x1
        // Shifts y by none, half or all of the thickness and sets the matching vertical origin, so
        // the stroke sits on the chosen side of the edge.
        this.y = y1 + when (type) {
            LineUIElement.ThicknessDirection.TOP -> 0f
            LineUIElement.ThicknessDirection.CENTER -> height / 2f
            LineUIElement.ThicknessDirection.BOTTOM -> height
        }
        origin[1] = when (type) {
            LineUIElement.ThicknessDirection.TOP -> 0f
            LineUIElement.ThicknessDirection.CENTER -> 0.5f
            LineUIElement.ThicknessDirection.BOTTOM -> 1f
        }

        setWidth(MathUtils.distance(x1, y1, x2, y2))

        setRotation(MathUtils.angle(x1, y1, x2, y2) + 180f)
    }


    enum class ThicknessDirection {
        TOP, CENTER, BOTTOM
    }


}
