// Stand-in for the IMG.LY SDK's GL program that draws a texture as it is (outside code, OpenGL).
// OpenGL is not rebuilt: the program keeps its texture and draws nothing.
package shaderprograms

import ly.img.android.opengl.textures.GlTexture

class ShaderProgram {
    private var textureType = 0
    private var image: GlTexture? = null

    fun setTextureType(textureType: Int) {
        this.textureType = textureType
    }

    fun setImage(image: GlTexture) {
        this.image = image
    }
}
