// Stand-in for the IMG.LY SDK's UiElementLayer (outside code, part of its canvas drawing of the
// editor's handles): a frame of UI elements around a sprite. The sprite's layer says where the frame
// is on the screen (transformation, centre, rotation, size); the frame lays its elements out on its
// own (unrotated) plane from the top left, draws them and finds the one under a touch.
package ly.img.android.pesdk.ui.layer

import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Matrix
import kotlin.math.max
import ly.img.android.pesdk.utils.TransformedVector

internal open class UiElementLayer {

    /** The display density: sizes given in dp are multiplied by it. */
    val scale: Float = Resources.getSystem().displayMetrics.density

    /** The point of the frame at its centre position, as a fraction of the frame's size. */
    val pivot: FloatArray = floatArrayOf(0f, 0f)

    /** The elements of the frame, in drawing order. */
    protected val elementGroup: MutableList<UIElement> = ArrayList()

    /** The least distance of the outer elements from the frame. */
    protected var baseHeight = 0f

    private val transformation = Matrix()
    private val center = floatArrayOf(0f, 0f)
    private var rotation = 0f
    private var width = 0f
    private var height = 0f
    private var minFrameWidth = 0f
    private var minFrameHeight = 0f
    /** Room around the sprite, as a share of its size on each side. */
    private var padding = 0f
    private var inverted = false

    open val frameWidth: Float
        get() = max(width * (1 + padding * 2), minFrameWidth)

    open val frameHeight: Float
        get() = max(height * (1 + padding * 2), minFrameHeight)

    fun setFrameWidth(width: Float) {
        minFrameWidth = width
    }

    fun setFrameHeight(height: Float) {
        minFrameHeight = height
    }

    /** Sets the sprite's width alone; the frame is laid out again by the next setSize. */
    fun setWidth(width: Float) {
        this.width = width
    }

    /** The sprite's size on the screen: the frame is laid out around it. */
    open fun setSize(width: Float, height: Float) {
        this.width = width
        this.height = height
        onLayout(frameWidth, frameHeight)
    }

    /** Places the elements on a frame of the given size. */
    open fun onLayout(width: Float, height: Float) {
    }

    fun <T : UIElement> addElement(element: T, group: MutableList<UIElement>): T {
        group.add(element)
        return element
    }

    fun <T : UIElement> wrapElements(elements: List<T>, group: MutableList<UIElement>): List<T> {
        group.addAll(elements)
        return elements
    }

    /** The transformation of the picture onto the screen. */
    fun setTransformation(transformation: Matrix) {
        this.transformation.set(transformation)
    }

    fun setWidgetMatrix(matrix: Matrix) = setTransformation(matrix)

    /** The sprite's centre in the picture. */
    fun setCenter(x: Float, y: Float) {
        center[0] = x
        center[1] = y
    }

    fun setPosition(x: Float, y: Float) = setCenter(x, y)

    fun setPivot(x: Float, y: Float) = setCenter(x, y)

    fun setRotation(rotation: Float) {
        this.rotation = rotation
    }

    fun setPadding(padding: Float) {
        this.padding = padding
    }

    /** An inverted sprite is tinted with its colour (setColor); the frame keeps the flag only. */
    fun setInverted(inverted: Boolean) {
        this.inverted = inverted
    }

    fun setColor(color: Int) {
        elementGroup.forEach { it.paint.color = color }
    }

    fun resetColor() {
        elementGroup.forEach { it.paint.color = it.color }
    }

    /**
     * @return a new matrix from the frame's plane to the screen
     */
    private fun obtainFrameMatrix(): Matrix {
        val screenCenter = floatArrayOf(center[0], center[1])
        transformation.mapPoints(screenCenter)
        return Matrix().apply {
            setTranslate(-frameWidth * pivot[0], -frameHeight * pivot[1])
            postRotate(rotation)
            postTranslate(screenCenter[0], screenCenter[1])
        }
    }

    fun draw(canvas: Canvas) {
        val frameMatrix = obtainFrameMatrix()
        for (element in elementGroup) {
            if (!element.isVisible) continue
            canvas.save()
            canvas.concat(frameMatrix)
            canvas.translate(element.x, element.y)
            canvas.rotate(element.rotation)
            canvas.translate(-element.anchorX(), -element.anchorY())
            element.draw(canvas)
            canvas.restore()
        }
    }

    /**
     * @return the element nearest to the screen point among those it touches, or null
     */
    fun findElementAt(screenPoint: FloatArray): UIElement? {
        val frameMatrix = obtainFrameMatrix()
        val point = floatArrayOf(screenPoint[0], screenPoint[1])
        Matrix().apply { frameMatrix.invert(this) }.mapPoints(point)
        var nearest: UIElement? = null
        var nearestDistance = Float.MAX_VALUE
        for (element in elementGroup) {
            element.matrix.set(frameMatrix)
            // The point as the element sees it: from its (x, y), turned back by its rotation
            val local = floatArrayOf(point[0] - element.x, point[1] - element.y)
            Matrix().apply { setRotate(-element.rotation) }.mapPoints(local)
            val vector = TransformedVector.pool.obtain()
            vector.setPosition(local[0], local[1])
            if (element.isVisible && element.isTouched(vector)) {
                val distance = element.getDistance(vector)
                if (distance < nearestDistance) {
                    nearest = element
                    nearestDistance = distance
                }
            }
            vector.recycle()
        }
        return nearest
    }

    fun getEdgeUIElement(screenPoint: FloatArray): UIElement? = findElementAt(screenPoint)

    /**
     * @return a new vector that maps points of the frame's plane onto the screen; the caller recycles it
     */
    fun obtainTransformedVector(): TransformedVector =
        TransformedVector.pool.obtain().apply { updateTransformation(obtainFrameMatrix(), 1, 1) }

    fun obtainConstraintVector(): TransformedVector = obtainTransformedVector()
}

/** Hands out the ids of the UI elements. */
internal object idGenerator {
    private var lastId = 0

    @Synchronized
    fun nextId(): Int = ++lastId
}
