// Stand-in for the IMG.LY SDK's GL program of a LUT colour filter (outside code, OpenGL). OpenGL is
// not rebuilt: the program keeps its uniforms and draws nothing.
package filterprograms

import ly.img.android.opengl.textures.GlTexture

class GlProgram3DLut {
    private var textureType = 0
    private var lutTexture: GlTexture? = null
    private var horizontalTileCount = 0
    private var verticalTileCount = 0
    private var intensity = 1f
    private var textureSize = 0
    private var image: GlTexture? = null

    fun setTextureType(textureType: Int) {
        this.textureType = textureType
    }

    fun setLutTexture(lutTexture: GlTexture) {
        this.lutTexture = lutTexture
    }

    fun setHorizontalTileCount(count: Int) {
        horizontalTileCount = count
    }

    fun setVerticalTileCount(count: Int) {
        verticalTileCount = count
    }

    fun setIntensity(intensity: Float) {
        this.intensity = intensity
    }

    fun setTextureSize(textureSize: Int) {
        this.textureSize = textureSize
    }

    fun setImage(image: GlTexture) {
        this.image = image
    }
}
