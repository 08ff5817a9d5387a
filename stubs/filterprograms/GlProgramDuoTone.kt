// Stand-in for the IMG.LY SDK's GL program of a duotone filter (outside code, OpenGL). OpenGL is
// not rebuilt: the program keeps its uniforms and draws nothing.
package filterprograms

import ly.img.android.opengl.textures.GlTexture

class GlProgramDuoTone {
    private var textureType = 0
    private var intensity = 1f
    private var image: GlTexture? = null
    private var lightColor = 0
    private var darkColor = 0

    fun setTextureType(textureType: Int) {
        this.textureType = textureType
    }

    fun setIntensity(intensity: Float) {
        this.intensity = intensity
    }

    fun setImage(image: GlTexture) {
        this.image = image
    }

    fun setLightColor(color: Int) {
        lightColor = color
    }

    fun setDarkColor(color: Int) {
        darkColor = color
    }
}
