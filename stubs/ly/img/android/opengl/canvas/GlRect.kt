// Stand-in for the IMG.LY SDK's GlRect (outside code, OpenGL): the quad a GL program draws into.
// OpenGL is not rebuilt: the rect keeps its shape (relative to its shape space) and draws nothing.
package ly.img.android.opengl.canvas

import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.Transformation

class GlRect {
    /** left, top, right, bottom of the shape, 0 to 1 of the shape space. */
    private val shape = FloatArray(4)

    constructor()

    /** A rect of the given GL vertices (see GlConstants), drawn as they are. */
    constructor(vertices: FloatArray, isStatic: Boolean)

    fun setShape(rect: MultiRect, shapeSpace: MultiRect) {
        shape[0] = (rect.left - shapeSpace.left) / shapeSpace.width()
        shape[1] = (rect.top - shapeSpace.top) / shapeSpace.height()
        shape[2] = (rect.right - shapeSpace.left) / shapeSpace.width()
        shape[3] = (rect.bottom - shapeSpace.top) / shapeSpace.height()
    }

    fun enable(program: Any) {
    }

    fun draw() {
    }

    fun disable() {
    }

    /** Places the quad at rect of the shape space (the texture's own rect, flip: none here). */
    fun applyWithOfAndTexRectAndFlip(rect: MultiRect, texRect: MultiRect?, shapeSpace: MultiRect) {
        setShape(rect, shapeSpace)
    }

    /** Places the rect in a width x height space. */
    fun setRect(rect: MultiRect, width: Int, height: Int) {
        placeInView(rect, width, height)
    }

    /** Places the rect (view pixels) in the view. */
    fun placeInView(rect: MultiRect, viewWidth: Int, viewHeight: Int) {
        val view = MultiRect.obtainWith(0f, 0f, viewWidth.toFloat(), viewHeight.toFloat())
        setShape(rect, view)
        view.recycle()
    }

    /** Places the rect, mapped by the transformation, relative to the rect itself. */
    fun placeSizeAtEdge(rect: MultiRect, transformation: Transformation) {
        val mapped = MultiRect.obtainCopy(rect)
        transformation.mapRect(mapped)
        setShape(mapped, rect)
        mapped.recycle()
    }
}
