package ly.img.android.pesdk.backend.encoder.video

import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLExt
import android.opengl.GLES20
import android.view.Surface
import ly.img.android.opengl.canvas.GlMakeCurrent

/**
 * Wraps an EGL window surface over the given Surface as the encoder's input. release() also
 * releases that Surface.
 */
class EncoderEglSurface(private var surface: Surface) {
    private var eglDisplay = EGL14.EGL_NO_DISPLAY
    private var eglContext = EGL14.EGL_NO_CONTEXT

    private var eglSurface = EGL14.EGL_NO_SURFACE

    private val glMakeCurrent: GlMakeCurrent

    init {
        eglSurface = EGL14.EGL_NO_SURFACE
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        if (eglDisplay === EGL14.EGL_NO_DISPLAY) {
            throw RuntimeException("unable to get EGL14 display")
        }
        // init egl
        val version = IntArray(2)
        // eglInitialize writes the major version into version[0] and the minor version into
        // version[1].
        requireTrue(
                EGL14.eglInitialize(eglDisplay, version, 0, version, 1),
                "unable to initialize EGL14"
        )
        // config
        val attribList = intArrayOf(
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                recordableFlag, 1,
                EGL14.EGL_NONE
        )
        val checkedConfigs = arrayOfNulls<EGLConfig>(1)
        val numConfigs = IntArray(1)
        // Only one config slot is passed, so at most the first matching config is used.
        if (!EGL14.eglChooseConfig(eglDisplay, attribList, 0, checkedConfigs, 0, checkedConfigs.size, numConfigs, 0)) {
            throw RuntimeException("unable to find RGB888+recordable ES2 EGL config")
        }
        val config: EGLConfig? = checkedConfigs[0]
        // Reports any EGL error left pending by eglChooseConfig before the surface is created.
        checkEglError("eglCreateContext RGB888+recordable ES2")
        eglContext = EGL14.eglGetCurrentContext()

        // Create a window surface, and attach it to the Surface we received.
        val surfaceAttribs = intArrayOf(
                EGL14.EGL_NONE
        )
        // The attribute list holds only its EGL_NONE terminator, so the surface is created with
        // default attributes.
        eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, config, this.surface, surfaceAttribs, 0)
        if (this.eglSurface == null || this.eglSurface == EGL14.EGL_NO_SURFACE) {
            throw RuntimeException("surface was null")
        }

        glMakeCurrent = GlMakeCurrent(eglDisplay, eglSurface)
    }

    /**
     * Checks for EGL errors.
     */
    private fun checkEglError(msg: String) {
        val error = EGL14.eglGetError()
        if (error != EGL14.EGL_SUCCESS) {
            throw RuntimeException(msg + ": EGL error: 0x" + Integer.toHexString(error))
        }
    }

    /**
     * Throws an exception if the specified condition is not true.
     */
    private fun requireTrue(`val`: Boolean, msg: String) {
        if (!`val`) {
            throw RuntimeException(msg)
        }
    }

    /**
     * Make this surface to current one
     */
    fun makeCurrent() {
        glMakeCurrent.makeCurrent()
    }

    /**
     * Make this surface to current but don't wait last sync
     */
    fun makeCurrentNoVsync() {
        // A swap interval of 0 keeps eglSwapBuffers from waiting for vsync.
        glMakeCurrent.makeCurrentNoSync()
        EGL14.eglSwapInterval(eglDisplay, 0)
    }

    /**
     * Destroys the EGL surface, terminates the display and releases the Surface.
     */
    fun release() {
        // A second release() skips the EGL calls here, but surface.release() is still called every
        // time.
        if (eglDisplay !== EGL14.EGL_NO_DISPLAY) {
            EGL14.eglDestroySurface(eglDisplay, eglSurface)
            EGL14.eglTerminate(eglDisplay)
        }
        surface.release()

        // After this, later EGL calls in this class act on no display and no surface.
        eglDisplay = EGL14.EGL_NO_DISPLAY
        eglContext = EGL14.EGL_NO_CONTEXT
        eglSurface = EGL14.EGL_NO_SURFACE
    }

    /**
     * Sends the presentation time stamp to EGL.  Time is expressed in nanoseconds.
     */
    fun setPresentationTime(nsecs: Long) {
        // The time stamp applies to the next eglSwapBuffers on this surface, so call this before
        // swapBuffers.
        EGLExt.eglPresentationTimeANDROID(eglDisplay, eglSurface, nsecs)
        checkEglError("eglPresentationTimeANDROID")
    }

    /**
     * Calls eglSwapBuffers.  Use this to "publish" the current frame.
     *
     * @return false on failure
     */
    fun swapBuffers(): Boolean {
        // Blocks until all queued GL commands have finished, so the frame is complete before it is
        // handed to the Surface.
        GLES20.glFinish()
        val result = EGL14.eglSwapBuffers(eglDisplay, eglSurface)
        // If EGL recorded an error, this throws instead of returning false.
        checkEglError("eglSwapBuffers")
        return result
    }

    companion object {
        // EGL_RECORDABLE_ANDROID
        private var recordableFlag = 0x3142
    }
}
