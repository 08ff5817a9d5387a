/*
 * Draws a decoded bitmap resource as a touchable thumb whose size is the bitmap's pixel size and
 * whose pivot follows the chosen alignment. The touch distance is measured from the element's
 * local origin, so hit testing through UIElement checks a circle around that point. The reported
 * color always reads the shared companion default.
 */
package ly.img.android.pesdk.ui.layer

import android.graphics.Canvas
import android.graphics.Color
import ly.img.android.PESDK
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.utils.BitmapDecoder
import ly.img.android.pesdk.utils.MathUtils
import ly.img.android.pesdk.utils.TransformedVector

/**
 * A thumb element that draws a bitmap resource.
 *
 */
internal class ArrowThumbUIElement(
    private val type: ArrowThumbUIElement.THUMB_ALIGNMENT,
    thumbId: Int
) : UIElement() {
    /**
     * Decoded once per instance from the given resource id; the width, the height and draw all
     * depend on this bitmap.
     */
    private val thumbBitmap = BitmapDecoder.decode(
        PESDK.getResources(),
        thumbId
    )

    /**
     * Read on each access, so changing defaultColor also affects thumbs that already exist.
     */
    override val color: Int
        get() = defaultColor

    internal enum class THUMB_ALIGNMENT {
        CENTER,
        BOTTOM
    }

    init {
        when (type) {
            THUMB_ALIGNMENT.CENTER -> {
                pivot[0] = 0.5f
                pivot[1] = 0.5f
            }
            THUMB_ALIGNMENT.BOTTOM -> {
                pivot[0] = 0.5f
                pivot[1] = 1f
            }
        }
        setWidth(thumbBitmap.width.toFloat())
        setHeight(thumbBitmap.height.toFloat())
        setEnabled(true)
    }

    override fun computeDistance(vectorPos: TransformedVector): Float {
        val tv = TransformedVector.pool.obtain()
        tv.setRotation(angle)
        tv.setPosition(vectorPos.x, vectorPos.y)
        val dis = MathUtils.distance(0f, 0f, tv.x, tv.y)
        tv.recycle()
        return dis
    }

    override fun draw(canvas: Canvas) {
        val rect = MultiRect.obtainWithInts(0, 0, thumbBitmap.width, thumbBitmap.height)
        canvas.drawBitmap(thumbBitmap, null, rect, paint)
        rect.recycle()
    }

    companion object {
        /**
         * Defines the default color for the Thumb element
         */
        var defaultColor = Color.WHITE
    }
}
