// Stand-in for the IMG.LY SDK's GlTextureInfo (outside code, OpenGL): a GL texture that a decoder
// draws into through a SurfaceTexture. OpenGL is not rebuilt: it keeps its size and, once a GL
// thread hands it a texture name, the SurfaceTexture/Surface over that name.
package ly.img.android.opengl.textures

import android.graphics.SurfaceTexture
import android.opengl.EGL14
import android.view.Surface

open class GlTextureInfo(private var width: Int, private var height: Int) : GlTexture() {
    private var surfaceTexture: SurfaceTexture? = null
    private var surface: Surface? = null

    override fun getWidth() = width

    override fun getHeight() = height

    fun setSize(width: Int, height: Int) {
        this.width = width
        this.height = height
    }

    /** Called on the GL thread with the texture name the decoder's frames go to. */
    open fun initTexture(textureId: Int) {
        surfaceTexture = SurfaceTexture(textureId).also { surface = Surface(it) }
    }

    fun getSurfaceTexture(): SurfaceTexture? = surfaceTexture

    fun getSurface(): Surface? = surface

    /** @return true on a thread with a current GL context */
    fun isInOpenGlThread() = EGL14.eglGetCurrentContext() != EGL14.EGL_NO_CONTEXT

    /** Called by the decoder after it drew a frame onto the surface (no GL here to latch it). */
    protected open fun onFrameDecoded() {
    }

    /** Called when the texture is released. */
    open fun onRelease() {
        surface?.release()
        surfaceTexture?.release()
        surface = null
        surfaceTexture = null
    }

    override fun releaseGlContext() {
        onRelease()
        super.releaseGlContext()
    }
}
