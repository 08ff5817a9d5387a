/*
 * Wraps a confetti shader. Uniform and attribute locations are looked up once, when the program is
 * constructed. bind feeds a buffer's interleaved position and UV floats to those attributes, and
 * the setters upload a per-draw matrix, colour and texture unit. Callers bind before drawing and
 * unbind after.
 */
package app.media4

import android.graphics.Color
import android.opengl.GLES20
import app.gl.GlUtils
import app.gl.ShaderProgram

class ConfettiShaderProgram : ShaderProgram(ShaderSources.getVertexShader(), ShaderSources.getFragmentShader()), BufferBinder {
    private val matrixLocation = GlUtils.getUniformLocation(handle, "u_Matrix")
    private val colorLocation = GlUtils.getUniformLocation(handle, "uColor")
    private val textureLocation = GlUtils.getUniformLocation(handle, "uTextureUnit")
    private val positionLocation = GlUtils.getAttribLocation(handle, "aConfettiPosition")
    private val uvLocation = GlUtils.getAttribLocation(handle, "aUV")

    fun getUvLocation(): Int {
        return uvLocation
    }

    fun getPositionLocation(): Int {
        return positionLocation
    }

    override fun unbind() {
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
        GLES20.glDisableVertexAttribArray(positionLocation)
        GLES20.glDisableVertexAttribArray(uvLocation)
    }

    override fun bind(vertexDef: VertexDef, bufferId: Int) {
        val stride = vertexDef.getStride()
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, bufferId)
        GLES20.glEnableVertexAttribArray(positionLocation)
        // Each vertex starts with two position floats; UV follows at byte offset 8 (two 4-byte
        // floats), and the stride comes from VertexDef in bytes.
        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, stride, 0)
        GLES20.glEnableVertexAttribArray(uvLocation)
        GLES20.glVertexAttribPointer(uvLocation, 2, GLES20.GL_FLOAT, false, stride, 8)
    }

    fun setColor(color: Int) {
        // Splits an ARGB int into 0..1 floats; Color.WHITE gives (1, 1, 1, 1).
        val red = Color.red(color) / 255.0f
        val green = Color.green(color) / 255.0f
        val blue = Color.blue(color) / 255.0f
        val alpha = Color.alpha(color) / 255.0f

        GLES20.glUniform4f(colorLocation, red, green, blue, alpha)
    }

    fun setMatrix(matrix: FloatArray) {
        GLES20.glUniformMatrix4fv(matrixLocation, 1, false, matrix, 0)
    }

    fun bindTexture(texture: Int) {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture)
        // The sampler reads unit 0 while the texture binds to the active unit, so unit 0 must be
        // active.
        GLES20.glUniform1i(textureLocation, 0)
    }
}
