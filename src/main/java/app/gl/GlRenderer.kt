package app.gl

import android.graphics.SurfaceTexture
import android.opengl.GLES11Ext
import android.opengl.GLES20
import com.altarel.IMP.realtimes.RealTimesFilter
import com.altarel.IMP.realtimes.RealTimesTransition
import java.nio.FloatBuffer

/**
 * Draws the story's frames: a photo texture or a video's SurfaceTexture into the current
 * viewport, blended by alpha. This is a plain stand-in for the engine's renderer (its filter looks,
 * transitions and zoomed regions are not drawn): it keeps the filter and transition it is given
 * and draws each frame whole. The companion compiles shaders and links them into programs for
 * ShaderProgram. Needs a current GL context.
 */
class GlRenderer(private var filter: RealTimesFilter?, var transition: RealTimesTransition) {

    private var textureProgram = 0
    private var externalProgram = 0
    private val quad: FloatBuffer = GlUtils.createFloatBuffer(floatArrayOf(
            -1f, -1f, 0f, 0f,
            1f, -1f, 1f, 0f,
            -1f, 1f, 0f, 1f,
            1f, 1f, 1f, 1f))

    fun initialize() {
        textureProgram = createProgram(loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER),
                loadShader(GLES20.GL_FRAGMENT_SHADER, TEXTURE_SHADER))
        externalProgram = createProgram(loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER),
                loadShader(GLES20.GL_FRAGMENT_SHADER, EXTERNAL_SHADER))
    }

    fun setFilter(filter: RealTimesFilter?) {
        this.filter = filter
    }

    fun createTextureId(): Int {
        val ids = IntArray(1)
        GLES20.glGenTextures(1, ids, 0)
        return ids[0]
    }

    /**
     * Draws the photo texture textureId into the viewport given by corners (x, y, width, height).
     */
    fun drawTexture(textureId: Int, corners: IntArray, x: Int, y: Int, width: Int, height: Int, fbo: Boolean,
                    alpha: Float, renderMode: Int, slideIndex: Int, scaleX: Float, scaleY: Float,
                    filterEnabled: Boolean) {
        draw(textureProgram, GLES20.GL_TEXTURE_2D, textureId, corners, alpha)
    }

    /**
     * Draws the video frame the caller latched into texture (its OES textureId) into the viewport.
     */
    fun drawSurfaceTexture(texture: SurfaceTexture, textureId: Int, corners: IntArray, fbo: Boolean, alpha: Float,
                           renderMode: Int, slideIndex: Int, filterEnabled: Boolean) {
        draw(externalProgram, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId, corners, alpha)
    }

    private fun draw(program: Int, target: Int, textureId: Int, corners: IntArray, alpha: Float) {
        GLES20.glViewport(corners[0], corners[1], corners[2], corners[3])
        GLES20.glUseProgram(program)
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(target, textureId)
        val position = GLES20.glGetAttribLocation(program, "aPosition")
        val coordinate = GLES20.glGetAttribLocation(program, "aTextureCoord")
        quad.position(0)
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, quad)
        GLES20.glEnableVertexAttribArray(position)
        quad.position(2)
        GLES20.glVertexAttribPointer(coordinate, 2, GLES20.GL_FLOAT, false, 16, quad)
        GLES20.glEnableVertexAttribArray(coordinate)
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uAlpha"), alpha)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        GLES20.glDisableVertexAttribArray(position)
        GLES20.glDisableVertexAttribArray(coordinate)
        GLES20.glBindTexture(target, 0)
    }

    companion object {

        private const val VERTEX_SHADER = "attribute vec4 aPosition;\n" +
                "attribute vec2 aTextureCoord;\n" +
                "varying vec2 vTextureCoord;\n" +
                "void main() { gl_Position = aPosition; vTextureCoord = aTextureCoord; }\n"

        private const val TEXTURE_SHADER = "precision mediump float;\n" +
                "varying vec2 vTextureCoord;\n" +
                "uniform sampler2D sTexture;\n" +
                "uniform float uAlpha;\n" +
                "void main() { vec4 c = texture2D(sTexture, vTextureCoord); gl_FragColor = vec4(c.rgb, c.a * uAlpha); }\n"

        private const val EXTERNAL_SHADER = "#extension GL_OES_EGL_image_external : require\n" +
                "precision mediump float;\n" +
                "varying vec2 vTextureCoord;\n" +
                "uniform samplerExternalOES sTexture;\n" +
                "uniform float uAlpha;\n" +
                "void main() { vec4 c = texture2D(sTexture, vTextureCoord); gl_FragColor = vec4(c.rgb, c.a * uAlpha); }\n"

        /**
         * Returns the shader name; a source that does not compile throws with GL's log.
         */
        @JvmStatic
        fun loadShader(type: Int, source: String): Int {
            val shader = GLES20.glCreateShader(type)
            GLES20.glShaderSource(shader, source)
            GLES20.glCompileShader(shader)
            val status = IntArray(1)
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0)
            if (status[0] == 0) {
                val log = GLES20.glGetShaderInfoLog(shader)
                GLES20.glDeleteShader(shader)
                throw RuntimeException("Could not compile shader $type: $log")
            }
            return shader
        }

        /**
         * Links the two shaders; they are freed once the program holds them.
         */
        @JvmStatic
        fun createProgram(vertexShader: Int, fragmentShader: Int): Int {
            val program = GLES20.glCreateProgram()
            GLES20.glAttachShader(program, vertexShader)
            GLES20.glAttachShader(program, fragmentShader)
            GLES20.glLinkProgram(program)
            GLES20.glDeleteShader(vertexShader)
            GLES20.glDeleteShader(fragmentShader)
            val status = IntArray(1)
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0)
            if (status[0] != GLES20.GL_TRUE) {
                val log = GLES20.glGetProgramInfoLog(program)
                GLES20.glDeleteProgram(program)
                throw RuntimeException("Could not link program: $log")
            }
            return program
        }
    }
}
