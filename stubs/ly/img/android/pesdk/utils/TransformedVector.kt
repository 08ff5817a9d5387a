// Stand-in for the IMG.LY SDK's TransformedVector (outside code): a sprite's place, width, size and
// rotation, kept relative to the picture (0..1 of its width/height; width and size relative to its
// longer side) and read or set in picture pixels (source) or through a transformation on screen
// (destination). The layers use it under several names (the sticker's set/setPlacement/relativeX,
// the text's updateTransformation/setSource/relativePositionX, the UI layer's x/y/setPosition).
package ly.img.android.pesdk.utils

import android.graphics.Matrix
import ly.img.android.pesdk.backend.model.chunk.ObjectPool
import ly.img.android.pesdk.backend.model.chunk.Recyclable
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.max

class TransformedVector : Recyclable {

    private val matrix = Matrix()
    private val inverted = Matrix()
    private var imageWidth = 1
    private var imageHeight = 1
    private var parentRecyclable: Recyclable? = null

    var relativePositionX = 0.0
        private set
    var relativePositionY = 0.0
        private set
    var relativeWidth = 0.0
        private set
    var relativeSize = 0.0
    var sourceRotation = 0f
        private set

    val relativeX: Double get() = relativePositionX
    val relativeY: Double get() = relativePositionY
    val relativeLength: Double get() = relativeWidth

    private val base: Float get() = max(imageWidth, imageHeight).toFloat()

    /** Screen pixels per picture pixel of the transformation. */
    private val scale: Float
        get() {
            val p = floatArrayOf(0f, 0f, 1f, 0f)
            matrix.mapPoints(p)
            return hypot(p[2] - p[0], p[3] - p[1])
        }

    /** Degrees the transformation turns by. */
    private val angle: Float
        get() {
            val p = floatArrayOf(0f, 0f, 1f, 0f)
            matrix.mapPoints(p)
            return Math.toDegrees(atan2((p[3] - p[1]).toDouble(), (p[2] - p[0]).toDouble())).toFloat()
        }

    fun updateTransformation(transformation: Matrix?, imageWidth: Int, imageHeight: Int) {
        if (transformation != null) matrix.set(transformation) else matrix.reset()
        matrix.invert(inverted)
        this.imageWidth = max(imageWidth, 1)
        this.imageHeight = max(imageHeight, 1)
    }

    /** The same for an image size in (rounded) float pixels. */
    fun updateTransformation(transformation: Matrix?, imageWidth: Float, imageHeight: Float) =
        updateTransformation(transformation, Math.round(imageWidth), Math.round(imageHeight))

    fun set(transformation: Matrix?, imageWidth: Int, imageHeight: Int) = updateTransformation(transformation, imageWidth, imageHeight)

    fun setTransformation(transformation: Matrix?, imageWidth: Int, imageHeight: Int) = updateTransformation(transformation, imageWidth, imageHeight)

    // region source (picture pixels)
    val sourcePositionX: Float get() = (relativePositionX * imageWidth).toFloat()
    val sourcePositionY: Float get() = (relativePositionY * imageHeight).toFloat()
    val sourceWidth: Float get() = (relativeWidth * base).toFloat()
    val sourceSize: Float get() = (relativeSize * base).toFloat()
    val sourceScale: Double get() = relativeSize * base

    fun setSource(x: Double, y: Double, width: Double, size: Double, rotation: Float) {
        relativePositionX = x
        relativePositionY = y
        relativeWidth = width
        relativeSize = size
        sourceRotation = rotation
    }

    fun setPlacement(x: Double, y: Double, size: Double, rotation: Float) = setSource(x, y, relativeWidth, size, rotation)

    fun setRelative(x: Double, y: Double, size: Double, rotation: Float) = setPlacement(x, y, size, rotation)

    fun changeSource(x: Float, y: Float) = setSourcePosition(x, y)

    fun setSourcePosition(x: Float, y: Float) {
        relativePositionX = x.toDouble() / imageWidth
        relativePositionY = y.toDouble() / imageHeight
    }

    /** Sets the width relative to the picture, as the settings keep it. */
    fun setSourceWidth(width: Double) {
        relativeWidth = width
    }
    // endregion

    // region destination (through the transformation)
    val destinationPositionX: Float get() = mapped()[0]
    val destinationPositionY: Float get() = mapped()[1]
    val destinationWidth: Float get() = sourceWidth * scale
    val destinationLength: Float get() = destinationWidth
    var destinationSize: Float
        get() = sourceSize * scale
        @JvmName("assignDestinationSize")
        set(value) = setDestinationSize(value)

    /** The sticker layer's name of the destination size. */
    var destinationScale: Double
        get() = destinationSize.toDouble()
        set(value) = setDestinationSize(value.toFloat())

    var destinationRotation: Float
        get() = sourceRotation + angle
        @JvmName("assignDestinationRotation") set(value) = setDestinationRotation(value)

    private fun mapped(): FloatArray {
        val p = floatArrayOf(sourcePositionX, sourcePositionY)
        matrix.mapPoints(p)
        return p
    }

    fun setDestinationPosition(x: Float, y: Float) {
        val p = floatArrayOf(x, y)
        inverted.mapPoints(p)
        setSourcePosition(p[0], p[1])
    }

    fun setDestinationWidth(width: Float) {
        relativeWidth = width / scale / base.toDouble()
    }

    fun setDestinationTextWidth(width: Float) = setDestinationWidth(width)

    fun setDestinationLength(length: Float) = setDestinationWidth(length)

    fun setDestinationSize(size: Float) {
        relativeSize = size / scale / base.toDouble()
    }

    fun setDestinationRotation(rotation: Float) {
        sourceRotation = rotation - angle
    }

    fun setDestination(x: Float, y: Float, scale: Double, rotation: Float) = setDestination(x, y, scale.toFloat(), rotation)

    fun setDestination(x: Float, y: Float, scale: Float = destinationSize, rotation: Float = destinationRotation) {
        setDestinationPosition(x, y)
        setDestinationSize(scale)
        setDestinationRotation(rotation)
    }

    fun setDestination(x: Float, y: Float, length: Float, size: Float, rotation: Float) {
        setDestination(x, y, size, rotation)
        setDestinationLength(length)
    }

    fun setDestinationTransform(x: Float, y: Float, scale: Float = destinationSize, rotation: Float = destinationRotation) =
        setDestination(x, y, scale, rotation)

    fun translateDestination(dx: Float, dy: Float) = setDestinationPosition(destinationPositionX + dx, destinationPositionY + dy)

    fun moveDestinationBy(dx: Float, dy: Float) = translateDestination(dx, dy)

    fun offsetDestination(dx: Float, dy: Float) = translateDestination(dx, dy)

    fun changeDestination(x: Float, y: Float, scale: Float = destinationSize, rotation: Float = destinationRotation) =
        setDestination(x, y, scale, rotation)
    // endregion

    // region the UI layer's names: a point on screen with a rotation
    val x: Float get() = destinationPositionX
    val y: Float get() = destinationPositionY

    fun setPosition(x: Float, y: Float) = setDestinationPosition(x, y)

    fun setRotation(rotation: Float) = setDestinationRotation(rotation)
    // endregion

    override fun clear() {
        matrix.reset()
        inverted.reset()
        imageWidth = 1
        imageHeight = 1
        setSource(0.0, 0.0, 0.0, 0.0, 0f)
    }

    override fun setParent(parent: Recyclable?) {
        parentRecyclable = parent
    }

    override fun getParent(): Recyclable? = parentRecyclable

    override fun recycle() = pool.release(this)

    companion object {
        @JvmField
        val pool = ObjectPool(1000) { TransformedVector() }

        @JvmStatic
        fun obtain(): TransformedVector = pool.obtain()
    }
}
