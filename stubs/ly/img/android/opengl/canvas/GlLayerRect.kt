// Stand-in for the IMG.LY SDK's GlLayerRect (outside code, OpenGL): the quad the text layer's
// texture is drawn on. OpenGL is not rebuilt: the quad keeps its shape and draws nothing.
package ly.img.android.opengl.canvas

import android.graphics.Matrix
import ly.img.android.pesdk.backend.model.chunk.MultiRect

class GlLayerRect {
    /** The shape's corners in the region, after the transformation. */
    private val shape = FloatArray(8)

    fun setShape(rect: MultiRect, transformation: Matrix?, region: MultiRect) {
        rect.getPoints(shape)
        transformation?.mapPoints(shape)
        for (i in shape.indices step 2) {
            shape[i] -= region.left
            shape[i + 1] -= region.top
        }
    }

    fun setTexture(rect: MultiRect, transformation: Matrix?, viewPort: MultiRect) {
    }

    fun enable(program: Any) {
    }

    fun draw() {
    }

    fun disable() {
    }
}
