/*
 * Draws one corner of a frame as an L-shaped stroke whose size comes from the shared dp settings
 * times scale. Every instance builds the same path, a vertical stroke up the left side joined to a
 * horizontal stroke along the top. Its rotation is turned by 0, 90, 180 or 270 degrees by type, so
 * one shape serves all four corners. Explicit size changes are rejected, and touches are measured
 * from the local origin.
 */
package ly.img.android.pesdk.ui.layer

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import androidx.core.content.res.ResourcesCompat
import ly.img.android.ColorResources
import ly.img.android.IMGLY
import ly.img.android.pesdk.backend.layer.TransformUILayer
import ly.img.android.pesdk.utils.MathUtils
import ly.img.android.pesdk.utils.TransformedVector

/**
 * An edge indicator element.
 *
 */
internal class EdgeUIElement(private val type: EdgeUIElement.Type) : UIElement() {

    private val path: Path = Path()

    override val color: Int
        get() = paint.color

    /**
     * Adds the corner's fixed turn to the base rotation: a TOP_RIGHT edge with a base rotation of
     * 10 reports 100.
     */
    override val rotation: Float
        get() {
            var rotation = super.rotation
            when (type) {
                EdgeUIElement.Type.TOP_LEFT -> rotation += 0

                EdgeUIElement.Type.TOP_RIGHT -> rotation += 90

                EdgeUIElement.Type.BOTTOM_RIGHT -> rotation += 180

                EdgeUIElement.Type.BOTTOM_LEFT -> rotation += 270
            }
            return rotation
        }

    internal enum class Type {
        TOP_LEFT,
        TOP_RIGHT,
        BOTTOM_LEFT,
        BOTTOM_RIGHT
    }

    init {
        setEnabled(true)
        val paint = paint
        paint.color = edgeColor
        paint.style = Paint.Style.STROKE
        // The stroke width follows the transform layer's shared thickness, scaled like the other
        // sizes.
        paint.strokeWidth = TransformUILayer.lineThickness * scale

        // The path is built once from the width and height at construction, so later changes to
        // the dp values do not reshape existing paths.
        path.moveTo(0f, height)
        path.lineTo(0f, 0f)
        path.lineTo(width, 0f)
    }

    override val width: Float
        get() = edgeWidthInDp * scale

    override val height: Float
        get() = edgeHeightInDp * scale

    override fun draw(canvas: Canvas) {
        canvas.drawPath(path, paint)
    }

    override fun setHeight(height: Float) {
        throw RuntimeException("Set height is not supported, change EdgeUIElement.EDGE_HEIGHT_IN_DP instead.")
    }

    override fun setWidth(width: Float) {
        throw RuntimeException("Set width is not supported, change EdgeUIElement.EDGE_WIDTH_IN_DP instead.")
    }

    public override fun computeDistance(vectorPos: TransformedVector): Float {
        val tv = TransformedVector.pool.obtain()
        tv.setRotation(angle)
        tv.setPosition(vectorPos.x, vectorPos.y)
        val dis = MathUtils.distance(0f, 0f, tv.x, tv.y)
        tv.recycle()
        return dis
    }

    companion object {
        /**
         * The Width of the Edge indicator
         */
        var edgeWidthInDp = 14f
        /**
         * The Height of the Edge indicator
         */
        var edgeHeightInDp = 14f

        /**
         * The Color of the Edge indicator
         */
        var edgeColor = ResourcesCompat.getColor(
            IMGLY.getResources(),
            ColorResources.edgeColor,
            IMGLY.getAppContext().theme
        )
    }
}
