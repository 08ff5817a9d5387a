// Stand-in for the IMG.LY SDK's GlProgramShiftOrderAndConvertToYUV (outside code, OpenGL): turns a
// tile into the YUV rows the JPEG encoder reads. OpenGL is not rebuilt: the program keeps its image
// and draws nothing.
package ly.img.android.opengl.programs

import ly.img.android.opengl.textures.GlTexture

class GlProgramShiftOrderAndConvertToYUV {
    private var image: GlTexture? = null

    fun useProgram() {
    }

    fun setUniformImage(image: GlTexture) {
        this.image = image
    }

    fun blitToViewPort() {
    }
}
