// Stand-in for the IMG.LY SDK's GlRect (outside code, OpenGL): the quad a GL program draws into.
// OpenGL is not rebuilt: the rect keeps its shape (relative to its shape space) and draws nothing.
package ly.img.android.opengl.canvas

import ly.img.android.pesdk.backend.model.chunk.MultiRect

class GlRect {
    /** left, top, right, bottom of the shape, 0 to 1 of the shape space. */
    private val shape = FloatArray(4)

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
}
