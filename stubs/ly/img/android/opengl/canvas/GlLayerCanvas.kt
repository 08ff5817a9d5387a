// Stand-in for the IMG.LY SDK's GlLayerCanvas (outside code, OpenGL): the quad the sticker layer's
// texture is drawn on. OpenGL is not rebuilt: nothing is drawn.
package ly.img.android.opengl.canvas

import android.graphics.Matrix
import ly.img.android.pesdk.backend.model.chunk.MultiRect

class GlLayerCanvas {
    private var program: Any? = null

    fun setPosition(rect: MultiRect, transformation: Matrix, region: MultiRect) {
    }

    fun setRotation(rect: MultiRect, transformation: Matrix, widgetRect: MultiRect) {
    }

    fun setProgram(program: Any) {
        this.program = program
    }

    fun setVertexShape(rect: MultiRect, transformation: Matrix?, region: MultiRect) {
    }

    fun setTextureShape(rect: MultiRect, transformation: Matrix?, textureRect: MultiRect) {
    }

    fun enable(program: Any) {
        this.program = program
    }

    fun draw() {
    }

    fun disable() {
    }

    fun renderBounds() {
    }

    fun afterDraw() {
    }
}
