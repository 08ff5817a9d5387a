package ly.img.android.pesdk.ui.layer

import ly.img.android.pesdk.utils.TransformedVector

/**
 *
 * This is the base for all UI elements in [UiElementLayer]
 *
 */
internal abstract class UIElement protected constructor() : ReleaseAction() {
    private var enabled: Boolean = false
    /**
     * Id of the UIElement, -1 until one is set.
     */
    private var id = -1

    /**
     * A disabled element never counts as touched, however close the point is.
     */
    open fun isTouched(vectorPos: TransformedVector): Boolean {
        return enabled && isInTouchRadius(vectorPos)
    }

    abstract fun computeDistance(vectorPos: TransformedVector): Float

    /**
     * The distance from computeDistance is passed through matrix.mapRadius before it is compared
     * with the scaled touch radius.
     */
    open fun getDistance(vectorPos: TransformedVector): Float {
        return if (enabled)
            matrix.mapRadius(computeDistance(vectorPos))
        else
            Float.MAX_VALUE
    }

    open fun isInTouchRadius(vectorPos: TransformedVector): Boolean {
        // A point exactly on the boundary counts. With touchRadius 20 and scale 2, a distance of
        // 40 returns true.
        return touchRadius * scale >= getDistance(vectorPos)
    }

    fun setId(id: Int) {
        this.id = id
    }

    fun getId(): Int {
        return id
    }

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    companion object {

        /**
         * Radius within which the UI Element counts as touched, multiplied by the scale
         */
        var touchRadius: Float = 20f
    }
}
