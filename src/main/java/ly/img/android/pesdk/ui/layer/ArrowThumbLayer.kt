package ly.img.android.pesdk.ui.layer

import kotlin.math.max
import kotlin.ranges.coerceAtLeast

/**
 *  An edge frame with two arrow thumbs above and below it
 *
 */

internal class ArrowThumbLayer(
    thumbResId: Int
) : EdgeFrameLayer() {

    private val thumbs: List<ArrowThumbUIElement>
    var thumbsShown = false
        set(show) {
            // Thumbs are only toggled when the value changes. The field is written either way.
            if (thumbsShown != show) {
                thumbs.forEach {
                    it.isVisible = show
                    it.setEnabled(show)
                }
            }
            field = show
        }
    /**
     * Factor of the larger layer size that sets the distance of the thumbs from the frame
     */
    var offsetFactor: Float = 0.1f
    private var lastWidth: Float = 0f
    private var lastHeight: Float = 0f

    init {
        val tmp = ArrayList<ArrowThumbUIElement>(2)
        for (i in 0..1) {
            val thumb = ArrowThumbUIElement(
                ArrowThumbUIElement.THUMB_ALIGNMENT.CENTER,
                thumbResId
            )
            setWidth(thumbSize * scale)
            thumb.setEnabled(thumbsShown)
            thumb.isVisible = thumbsShown
            tmp.add(thumb)
        }
        @Suppress("LeakingThis")
        thumbs = wrapElements(tmp, elementGroup)

        // Thumb size adds to baseHeight, which onLayout uses as the minimum thumb offset.
        baseHeight += thumbSize * scale

        thumbs[0].setId(thumbId)
        thumbs[1].setId(thumbId)
    }

    override fun setSize(width: Float, height: Float) {
        // The size is recorded before delegating, so any layout started by super.setSize sees the
        // new values.
        lastWidth = width
        lastHeight = height
        super.setSize(width, height)
    }

    override fun onLayout(width: Float, height: Float) {
        super.onLayout(width, height)

        // The offset is offsetFactor times the larger recorded side, never less than baseHeight.
        // For 400x300 at 0.1 it is 40, unless baseHeight is larger.
        val yOffset = (max(lastWidth, lastHeight) * offsetFactor).coerceAtLeast(baseHeight)

        thumbs[0].apply {
            x = width / 2f
            y = 0f - yOffset
        }
        thumbs[1].apply {
            x = width / 2f
            y = height + yOffset
            // The lower thumb is turned 180° to mirror the upper one. Setting it on every layout
            // gives the same result.
            setRotation(180f)
        }
    }

    companion object {
        /**
         * Defines the size of the thumbs, multiplied by the scale
         */
        var thumbSize = 28f

        /**
         * Id of the thumbs
         */
        val thumbId: Int

        init {
            // Both thumbs of every instance share this id.
            thumbId = idGenerator.nextId()
        }
    }
}
