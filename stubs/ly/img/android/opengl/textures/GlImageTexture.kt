// Stand-in for the IMG.LY SDK's GlImageTexture (outside code, OpenGL): a texture made from a Bitmap.
// OpenGL is not rebuilt: the texture holds the Bitmap's pixels (see GlTexture).
package ly.img.android.opengl.textures

import android.graphics.Bitmap

class GlImageTexture : GlTexture() {

    /** The GL texture target; always a plain 2D texture here. */
    val textureType: Int
        get() = TEXTURE_2D

    fun setBitmap(bitmap: Bitmap) {
        content = bitmap
    }

    companion object {
        const val TEXTURE_2D = 0x0DE1

        /** A texture with linear filtering. */
        fun LINEAR(): GlImageTexture = GlImageTexture().also { it.setFilter(0x2601) }
    }
}
