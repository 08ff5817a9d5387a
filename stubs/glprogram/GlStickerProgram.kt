// Stand-in for the GL program that draws the sticker layer's texture (outside code, OpenGL). OpenGL
// is not rebuilt: the program keeps its uniforms and draws nothing.
package glprogram

import android.graphics.ColorMatrix
import ly.img.android.opengl.textures.GlTexture

class GlStickerProgram {
    var blend = false
    var texture: GlTexture? = null
    var colorMatrix: ColorMatrix? = null
    var backgroundColor: FloatArray? = null
    var aspectRatio = 1f
    private val range = FloatArray(4)
    private var shaderType = 0

    private var color: FloatArray? = null

    // The text-design layer's names of the same uniforms.
    fun setUseBlending(blend: Boolean) {
        this.blend = blend
    }

    fun setUniformImage(texture: GlTexture) {
        this.texture = texture
    }

    fun setUniformColorFilter(colorMatrix: ColorMatrix) {
        this.colorMatrix = colorMatrix
    }

    fun setUniformColor(color: FloatArray) {
        this.color = color
    }

    fun setUniformAspectRatio(aspectRatio: Float) {
        this.aspectRatio = aspectRatio
    }

    fun setUniformRect(centerX: Float, centerY: Float, width: Float, height: Float) = setTransformation(centerX, centerY, width, height)

    /** Selects the shader for the texture kind. */
    fun use(shaderType: Int) {
        this.shaderType = shaderType
    }

    fun setTransformation(centerX: Float, centerY: Float, scaleX: Float, scaleY: Float) {
        range[0] = centerX
        range[1] = centerY
        range[2] = scaleX
        range[3] = scaleY
    }
}
