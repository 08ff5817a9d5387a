/*
 * Shows a color-picker loupe over the image and moves its position, which is stored in
 * ColorPipetteState, in response to touch. onEvent turns a short tap into a jump to the touched
 * point and other gestures into a clamped, smoothed drag from the position recorded on touch-down.
 * onUpdate and onBoundsChanged keep that position inside the transformed image bounds or give it a
 * centered start. onDraw reads the same state to draw the current color, the masked screen
 * capture, the rings and the crosshair, and releases the capture bitmap after each frame.
 */
package ly.img.android.pesdk.backend.layer

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import ly.img.android.pesdk.backend.layer.base.LayerBase
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.state.ColorPipetteState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.utils.MathUtils
import ly.img.android.pesdk.utils.MathUtils2
import ly.img.android.pesdk.utils.TouchEvent
import kotlin.math.round

class ColorPipetteLayer(stateHandler: StateHandler) : LayerBase(stateHandler) {
    private val colorPipetteState: ColorPipetteState = stateHandler.getStateModel(ColorPipetteState::class.java)
    /**
     * Permanent rect reused by every getTransformedBounds call, so each call overwrites the result
     * of the previous one.
     */
    private val permanentRect: MultiRect = MultiRect.obtainPermanent()
    private val layerPaint: Paint = Paint().apply {
        isAntiAlias = true
        isFilterBitmap = true
    }
    private val maskPaint: Paint = Paint().apply {
        xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)

        isAntiAlias = true
        isFilterBitmap = false
    }
    private val whiteCirclePaint: Paint = Paint().apply {
        this.isAntiAlias = true
        this.isFilterBitmap = true
    }
    private val fillPaint: Paint = Paint().apply {
        this.style = Paint.Style.FILL
        this.color = Color.argb(102, 255, 255, 255)

        this.isAntiAlias = true
        this.isFilterBitmap = true
    }
    private val outerRingPaint: Paint = Paint().apply {
        style = Paint.Style.STROKE
        strokeWidth = density * 2.0f
        this.isAntiAlias = true
        this.isFilterBitmap = true
    }
    private val innerRingPaint: Paint = Paint().apply {
        style = Paint.Style.STROKE
        strokeWidth = density * 1.0f
        this.isAntiAlias = true
        this.isFilterBitmap = true
    }
    /**
     * Recolors and returns the shared 1dp innerRingPaint on each access, so its color always
     * matches the latest brightness check.
     */
    private val ringPaint: Paint
        get() = innerRingPaint.apply {
            color = if (isLightBackground) Color.argb(41, 0, 0, 0) else Color.argb(41, 255, 255, 255)
        }

    /**
     * Reuses the 2dp outerRingPaint, recolored on each access; because of this the crosshair is
     * drawn twice as thick as the rings.
     */
    private val crosshairPaint: Paint
        get() = outerRingPaint.apply {
            color = if (isLightBackground) Color.argb(102, 0, 0, 0) else Color.argb(102, 255, 255, 255)
        }

    private var lastPositionX: Float = 0.0f
    private var lastPositionY: Float = 0.0f
    private var lightBackground: Boolean = false
    private var lastTouchTime: Long = 0

    override fun isInteractive(): Boolean {
        return false
    }

    /**
     * Returns the shared permanentRect rather than a pooled copy, so callers must not recycle it.
     */
    private fun getTransformedBounds(): MultiRect {
        val transformedBounds = permanentRect
        layerTransform.transform(transformation, transformedBounds)
        // Shrinking right and bottom by one keeps clamped positions on the last pixel instead of
        // one pixel past it.
        transformedBounds.bottom -= 1.0f
        transformedBounds.right -= 1.0f
        transformedBounds.roundToIntegers()
        return transformedBounds
    }

    override fun onEvent(event: TouchEvent) {
        super.onEvent(event)
        val eventN: TouchEvent = event.screenEvent
        val difference = eventN.obtainTransformDifference()
        val bounds = getTransformedBounds()

        // A tap counts only if the gesture ends within 150 ms of touch-down and moved less than 20
        // density-scaled pixels.
        if (event.isActionUp && 150 > System.currentTimeMillis() - lastTouchTime && 20 * density > MathUtils.distance(0f, 0f, difference.deltaX, difference.deltaY)) {
            // Short tap: move the pipette to the touched position
            val center = eventN.getPosition(0)
            colorPipetteState.setPosition(MathUtils2.clamp(center[0] - difference.deltaX, bounds.left, bounds.right),
                    MathUtils2.clamp(center[1] - difference.deltaY, bounds.top, bounds.bottom))
        } else if (event.isActionDown) {
            // Records the start time and start position that the tap test and the drag branch
            // measure against.
            lastTouchTime = System.currentTimeMillis()
            lastPositionX = colorPipetteState.positionX
            lastPositionY = colorPipetteState.positionY
        } else {
            // Drag moves relative to the position recorded on touch-down, not to the finger's
            // absolute location.
            var targetPositionX = lastPositionX + difference.deltaX
            var targetPositionY = lastPositionY + difference.deltaY

            if (bounds.left > targetPositionX) {
                // Moving the start by the overshoot lets a reversed drag respond at once: with
                // start 100, deltaX -150 and left 0, the target -50 becomes 0 and the start
                // becomes 150, so a later deltaX of -140 gives 10.
                lastPositionX = lastPositionX + bounds.left - targetPositionX // Correct the start position
                targetPositionX = bounds.left
            }
            if (bounds.right < targetPositionX) {
                lastPositionX = lastPositionX + bounds.right - targetPositionX // Correct the start position
                targetPositionX = bounds.right
            }
            if (bounds.top > targetPositionY) {
                lastPositionY = lastPositionY + bounds.top - targetPositionY // Correct the start position
                targetPositionY = bounds.top
            }
            if (bounds.bottom < targetPositionY) {
                lastPositionY = lastPositionY + bounds.bottom - targetPositionY // Correct the start position
                targetPositionY = bounds.bottom
            }

            // Smoothing
            targetPositionX = colorPipetteState.positionX * 0.5f + targetPositionX * 0.5f
            targetPositionY = colorPipetteState.positionY * 0.5f + targetPositionY * 0.5f

            colorPipetteState.setPosition(targetPositionX, targetPositionY)
        }

        colorPipetteState.enableReset()

        // Both the difference and the screen event are pooled objects that are handed back here.
        difference.recycle()
        eventN.recycle()

        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        if (colorPipetteState.isActive) {
            // Draw loupe
            val loupeRect = createLoupeRect()
            val loupeCenterX = loupeRect.centerX()
            val loupeCenterY = loupeRect.centerY()
            // Fill the whole loupe with the active color
            val fillRadius = outerRadius * density
            fillPaint.color = colorPipetteState.currentColor
            canvas.drawCircle(loupeCenterX, loupeCenterY, fillRadius, fillPaint)
            // Offscreen layer so that the SRC_IN bitmap below composites only against the white
            // circle, not against the image underneath.
            canvas.saveLayer(loupeRect, layerPaint, Canvas.ALL_SAVE_FLAG)

            // Draw the circle that masks the screen capture
            val maskRadius = innerRadius * density
            whiteCirclePaint.color = -0x1
            canvas.drawCircle(loupeRect.centerX(), loupeRect.centerY(), maskRadius, whiteCirclePaint)

            // Draw the screen capture in the mask
            colorPipetteState.bitmap?.let {
                canvas.drawBitmap(it, null, loupeRect, maskPaint)
            }
            // The capture is released on every frame, whether or not a bitmap was present.
            colorPipetteState.releaseBitmap()
            canvas.restore()

            // Draw a border around
            canvas.drawCircle(loupeRect.centerX(), loupeRect.centerY(), innerRadius * density, ringPaint)
            canvas.drawCircle(loupeRect.centerX(), loupeRect.centerY(), outerRadius * density, ringPaint)


            // Draw a crosshair
            val crosshairStart = 2 * density
            val crosshairEnd = 3 * density + crosshairStart
            canvas.drawLine(loupeRect.centerX(), loupeRect.centerY() - crosshairStart, loupeRect.centerX(), loupeRect.centerY() - crosshairEnd, crosshairPaint)
            canvas.drawLine(loupeRect.centerX(), loupeRect.centerY() + crosshairStart, loupeRect.centerX(), loupeRect.centerY() + crosshairEnd, crosshairPaint)
            canvas.drawLine(loupeRect.centerX() - crosshairStart, loupeRect.centerY(), loupeRect.centerX() - crosshairEnd, loupeRect.centerY(), crosshairPaint)
            canvas.drawLine(loupeRect.centerX() + crosshairStart, loupeRect.centerY(), loupeRect.centerX() + crosshairEnd, loupeRect.centerY(), crosshairPaint)
            loupeRect.recycle()
        }
    }

    /**
     * Check if the target color is light
     *
     * @return true once the brightness rises over 0.7, false again once it drops under 0.3
     */
    private val isLightBackground: Boolean
        get() {
            // Rec. 709 luma, rounded before division by 255: white gives 1.0 and switches to
            // light, while gray 128 gives about 0.5 and keeps the previous state.
            val averageBrightness =
                    (round(Color.red(colorPipetteState.targetColor) * 0.2126f +
                            Color.green(colorPipetteState.targetColor) * 0.7152f +
                            Color.blue(colorPipetteState.targetColor) * 0.0722f) / 255)
            if (!lightBackground && averageBrightness > 0.7) {
                lightBackground = true
            } else if (lightBackground && averageBrightness < 0.3) {
                lightBackground = false
            }
            return lightBackground
        }

    /**
     * Square with a side of twice the inner radius times density (45 × 2 × 2 = 180 px at density
     * 2), centered on the pipette.
     */
    private fun createLoupeRect(): MultiRect {
        val resultRect = MultiRect.obtainWith(-innerRadius * density, -innerRadius * density, innerRadius * density, innerRadius * density)
        resultRect.moveCenterTo(colorPipetteState.positionX, colorPipetteState.positionY)
        return resultRect
    }

    override fun onBoundsChanged(bounds: Rect) {
        // Only sets a start position at the view center while the state holds none, so a chosen
        // position survives later bounds changes.
        if (!colorPipetteState.hasPosition()) {
            colorPipetteState.setPosition(bounds.exactCenterX(), bounds.exactCenterY())
        }
    }

    /**
     * Pulls an existing position back inside the bounds after the image transform has changed.
     */
    override fun onUpdate() {
        super.onUpdate()
        val bounds = getTransformedBounds()
        if (colorPipetteState.hasPosition()) {
            colorPipetteState.setPosition(MathUtils2.clamp(colorPipetteState.positionX, bounds.left, bounds.right),
                    MathUtils2.clamp(colorPipetteState.positionY, bounds.top, bounds.bottom))
        }
    }


    /**
     * Returns false; the movement logic lives in onEvent instead.
     */
    override fun onTouchEvent(event: TouchEvent): Boolean {
        return false
    }

    companion object {
        // Loupe radii, multiplied by the display density
        @JvmField
        var innerRadius: Int = 45
        @JvmField
        var outerRadius: Int = 53
    }
}
