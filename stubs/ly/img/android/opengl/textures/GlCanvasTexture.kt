// Stand-in for the IMG.LY SDK's GlCanvasTexture (outside code, OpenGL): a texture the text and
// sticker layers draw into with an android Canvas. OpenGL is not rebuilt: the pixels stay in the
// texture's Bitmap.
package ly.img.android.opengl.textures

import android.graphics.Bitmap
import android.graphics.Canvas

class GlCanvasTexture(width: Int = 1, height: Int = 1) : GlTexture(), ReadableTexture {

    private var textureWidth = width
    private var textureHeight = height
    private var canvasOpen = false
    private var drawn = false

    /** Not an external (camera/video) texture. */
    val isExternalTexture: Boolean
        get() = false

    /** Sets the filter and the edge wrap mode (the text-design layer's name). */
    fun setBehave(filter: Int, wrap: Int) = setFilterParams(filter, wrap)

    /** True once something was drawn into the texture. */
    fun hasContent(): Boolean = isReady()

    fun setSize(width: Int, height: Int) {
        textureWidth = width.coerceAtLeast(1)
        textureHeight = height.coerceAtLeast(1)
    }

    fun setTextureSize(width: Int, height: Int) = setSize(width, height)

    /** @return a canvas on the texture's pixels (of the last set size) until [unlockCanvas] */
    fun lockCanvas(): Canvas? {
        val current = content
        if (current == null || current.width != textureWidth || current.height != textureHeight) {
            content = Bitmap.createBitmap(textureWidth, textureHeight, Bitmap.Config.ARGB_8888)
        }
        canvasOpen = true
        return Canvas(content!!)
    }

    fun unlockCanvas() {
        if (canvasOpen) {
            canvasOpen = false
            drawn = true
        }
    }

    fun openCanvas(): Canvas? = lockCanvas()

    fun closeCanvas() = unlockCanvas()

    /** True once something was drawn into the texture. */
    fun isReady(): Boolean = drawn && content != null

    override fun isAlive(): Boolean = content != null
}
