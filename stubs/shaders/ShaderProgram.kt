// Stand-in for the GL program that draws a layer's texture (outside code, OpenGL). OpenGL is not
// rebuilt: the program keeps its texture and draws nothing.
package shaders

import ly.img.android.opengl.textures.GlTexture

class ShaderProgram {
    private var texture: GlTexture? = null

    fun bindTexture(texture: GlTexture) {
        this.texture = texture
    }
}
