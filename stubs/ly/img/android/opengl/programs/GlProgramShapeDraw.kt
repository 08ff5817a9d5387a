// Stand-in for the IMG.LY SDK's GlProgramShapeDraw (outside code, OpenGL): draws a texture into a
// shape. OpenGL is not rebuilt: the program keeps its image and draws nothing.
package ly.img.android.opengl.programs

import ly.img.android.opengl.textures.GlTexture

class GlProgramShapeDraw {
    private var image: GlTexture? = null

    fun setUniformImage(image: GlTexture) {
        this.image = image
    }
}
