/*
 * Sets up a GL shader for drawing textured, tinted shapes. It looks up the uniform and attribute
 * locations once, when it is built. bind points the position and UV attributes at an interleaved
 * array buffer, and the setters upload the matrix, colour and texture before a draw. unbind then
 * releases the buffer binding and turns off both attribute arrays.
 */
package app.media4

import android.graphics.Color
import android.opengl.GLES20
import app.gl.GlUtils
import app.gl.ShaderProgram

class ConfettiProgram : ShaderProgram(vertexSource, fragmentSource), BufferBinder {
    private val matrixLocation = GlUtils.getUniformLocation(handle, "u_Matrix")
    private val colorLocation = GlUtils.getUniformLocation(handle, "uColor")
    private val textureUnitLocation = GlUtils.getUniformLocation(handle, "uTextureUnit")

    private val positionLocation = GlUtils.getAttribLocation(handle, "aConfettiPosition")
    private val uvLocation = GlUtils.getAttribLocation(handle, "aUV")

    override fun unbind() {
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
        GLES20.glDisableVertexAttribArray(positionLocation)
        GLES20.glDisableVertexAttribArray(uvLocation)
    }

    override fun bind(vertexDef: VertexDef, bufferId: Int) {
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, bufferId)
        GLES20.glEnableVertexAttribArray(positionLocation)
        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, vertexDef.getStride(), 0)
        GLES20.glEnableVertexAttribArray(uvLocation)
        // The UV pair starts 8 bytes into each vertex, right after the two 4-byte position floats.
        // Both attributes share the stride from vertexDef.
        GLES20.glVertexAttribPointer(uvLocation, 2, GLES20.GL_FLOAT, false, vertexDef.getStride(), 8)
    }

    /**
     * Each channel is scaled from 0–255 to 0–1. For example, 0xFF808080 uploads about 0.502 for
     * red, green and blue, and 1.0 for alpha.
     */
    fun setColor(color: Int) {
        GLES20.glUniform4f(
                colorLocation,
                Color.red(color) / 255f,
                Color.green(color) / 255f,
                Color.blue(color) / 255f,
                Color.alpha(color) / 255f
        )
    }

    fun setMatrix(matrix: FloatArray) {
        GLES20.glUniformMatrix4fv(matrixLocation, 1, false, matrix, 0)
    }

    /**
     * The sampler uniform is set to texture unit 0.
     */
    fun setTexture(texture: Int) {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture)
        GLES20.glUniform1i(textureUnitLocation, 0)
    }
}
