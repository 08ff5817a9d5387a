// Stand-in for the sprite layers' touch snapper (outside code): while a sticker or text is dragged,
// its centre snaps to the middle of the visible picture (and, with edge snapping, its sides to the
// picture's edges) when it comes within a threshold, and its rotation snaps to the given angles.
// The text layer calls it by one set of names (snapX, reverseSnapX, ...), the sticker layer by
// another (getX, getStartX, ...).
package snapping

import android.graphics.Canvas
import android.graphics.Paint
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.utils.TransformedVector
import kotlin.math.abs

/**
 * @param rotationThreshold degrees within which the rotation snaps to one of [snapAngles]
 * @param thresholdY part of the picture's height within which a vertical position snaps
 * @param thresholdX part of the picture's width within which a horizontal position snaps
 * @param edgeOffsetX part of the width kept between a snapped side and the picture's edge
 * @param edgeOffsetY part of the height kept between a snapped side and the picture's edge
 * @param snapEdges whether the sides snap to the picture's edges
 * @param snapCenter whether the centre snaps to the picture's middle
 */
class StickerTouchSnapper(
    private val rotationThreshold: Float,
    private val thresholdY: Float,
    private val thresholdX: Float,
    private val edgeOffsetX: Float,
    private val edgeOffsetY: Float,
    private val snapEdges: Boolean,
    private val snapCenter: Boolean,
    private val snapAngles: FloatArray
) {
    var snapOffsetX = 0f
        private set
    var snapOffsetY = 0f
        private set
    private var rotationOffset = 0f

    private val guidePaint = Paint().apply {
        color = 0x80FFFFFF.toInt()
        strokeWidth = 2f
    }

    fun reset() {
        snapOffsetX = 0f
        snapOffsetY = 0f
        rotationOffset = 0f
    }

    fun hasSnapOffset(): Boolean = snapOffsetX != 0f || snapOffsetY != 0f

    private fun snap(value: Float, center: Float, low: Float, high: Float, threshold: Float): Float {
        val candidates = ArrayList<Float>(3)
        if (snapCenter) candidates.add(center)
        if (snapEdges) {
            candidates.add(low)
            candidates.add(high)
        }
        return candidates.filter { abs(value - it) < threshold }.minByOrNull { abs(value - it) } ?: value
    }

    fun snapX(x: Float, bounds: MultiRect, spriteRect: MultiRect): Float {
        val half = spriteRect.width() / 2f
        val inset = edgeOffsetX * bounds.width()
        val snapped = snap(x, bounds.centerX(), bounds.left + inset + half, bounds.right - inset - half, thresholdX * bounds.width())
        snapOffsetX = snapped - x
        return snapped
    }

    fun snapY(y: Float, bounds: MultiRect, spriteRect: MultiRect): Float {
        val half = spriteRect.height() / 2f
        val inset = edgeOffsetY * bounds.height()
        val snapped = snap(y, bounds.centerY(), bounds.top + inset + half, bounds.bottom - inset - half, thresholdY * bounds.height())
        snapOffsetY = snapped - y
        return snapped
    }

    /** The position before the last snap (a new gesture goes on from there). */
    fun reverseSnapX(x: Float, bounds: MultiRect, spriteRect: MultiRect): Float = x - snapOffsetX

    fun reverseSnapY(y: Float, bounds: MultiRect, spriteRect: MultiRect): Float = y - snapOffsetY

    /**
     * @param rotating true for gestures that can turn the sprite (two fingers or a handle)
     */
    fun snapRotation(rotation: Float, distance: Float, rotating: Boolean): Float {
        if (!rotating) {
            return rotation
        }
        val normalized = ((rotation % 360f) + 360f) % 360f
        val nearest = snapAngles.minByOrNull { abs(normalized - it) }
        if (nearest != null && abs(normalized - nearest) < rotationThreshold) {
            rotationOffset = nearest - normalized
            return rotation + rotationOffset
        }
        rotationOffset = 0f
        return rotation
    }

    fun reverseSnapRotation(rotation: Float, distance: Float): Float = rotation - rotationOffset

    /** Draws a guide line through the sprite's centre on each axis it snapped on. */
    fun drawSnapGuides(canvas: Canvas, vector: TransformedVector, spriteRect: MultiRect, rotatedRect: MultiRect, stage: MultiRect) {
        if (snapOffsetX != 0f) {
            canvas.drawLine(vector.destinationPositionX, stage.top, vector.destinationPositionX, stage.bottom, guidePaint)
        }
        if (snapOffsetY != 0f) {
            canvas.drawLine(stage.left, vector.destinationPositionY, stage.right, vector.destinationPositionY, guidePaint)
        }
    }

    // The text-design layer's names.
    val offsetX: Float get() = snapOffsetX
    val offsetY: Float get() = snapOffsetY

    fun hasOffset(): Boolean = hasSnapOffset()

    fun snapPositionX(x: Float, bounds: MultiRect, spriteRect: MultiRect) = snapX(x, bounds, spriteRect)

    fun snapPositionY(y: Float, bounds: MultiRect, spriteRect: MultiRect) = snapY(y, bounds, spriteRect)

    fun snapStartPositionX(x: Float, bounds: MultiRect, spriteRect: MultiRect) = reverseSnapX(x, bounds, spriteRect)

    fun snapStartPositionY(y: Float, bounds: MultiRect, spriteRect: MultiRect) = reverseSnapY(y, bounds, spriteRect)

    fun snapStartRotation(rotation: Float, angle: Float) = reverseSnapRotation(rotation, angle)

    fun drawSnapLines(canvas: Canvas, vector: TransformedVector, spriteRect: MultiRect, rotatedRect: MultiRect, stage: MultiRect) =
        drawSnapGuides(canvas, vector, spriteRect, rotatedRect, stage)

    // The sticker layer's names.
    val snappedDx: Float get() = snapOffsetX
    val snappedDy: Float get() = snapOffsetY

    fun hasSnapped(): Boolean = hasSnapOffset()

    fun getX(x: Float, bounds: MultiRect, spriteRect: MultiRect) = snapX(x, bounds, spriteRect)

    fun getY(y: Float, bounds: MultiRect, spriteRect: MultiRect) = snapY(y, bounds, spriteRect)

    fun getStartX(x: Float, bounds: MultiRect, spriteRect: MultiRect) = reverseSnapX(x, bounds, spriteRect)

    fun getStartY(y: Float, bounds: MultiRect, spriteRect: MultiRect) = reverseSnapY(y, bounds, spriteRect)

    fun getRotation(rotation: Float, angle: Float, rotating: Boolean) = snapRotation(rotation, angle, rotating)

    fun getStartRotation(rotation: Float, angle: Float) = reverseSnapRotation(rotation, angle)

    fun draw(canvas: Canvas, vector: TransformedVector, spriteRect: MultiRect, rotatedRect: MultiRect, stage: MultiRect) =
        drawSnapGuides(canvas, vector, spriteRect, rotatedRect, stage)
}
