// Stand-in for the OpenGL error check the IMG.LY SDK's savers call (outside code, OpenGL): logs a
// pending GL error.
package gl

import android.opengl.GLES20
import android.util.Log

object GlErrorCheck {
    @JvmStatic
    fun checkGlError() {
        val error = GLES20.glGetError()
        if (error != GLES20.GL_NO_ERROR) {
            Log.e("GlErrorCheck", "GL error 0x" + Integer.toHexString(error))
        }
    }
}
