/*
 * Wraps a shader program that draws textured, colour-tinted geometry from an interleaved vertex
 * buffer. It looks up its uniform and attribute locations once at construction, then lets callers
 * set a matrix, two colours and a texture. Callers are expected to call bind with a buffer before
 * drawing and unbind afterwards, so the position and UV arrays are enabled only while that buffer
 * is in use.
 */
package app.media4

import android.graphics.Color
import android.opengl.GLES20
import app.gl.GlUtils
import app.gl.ShaderProgram

class DotColorProgram : ShaderProgram(
    DotColorShaderSources.getVertexShader(), DotColorShaderSources.getFragmentShader()
), BufferBinder {
    // Uniform locations
    private val matrixHandle = GlUtils.getUniformLocation(handle, "u_Matrix")
    private val colorHandle = GlUtils.getUniformLocation(handle, "uColor")
    private val dotColorHandle = GlUtils.getUniformLocation(handle, "uDotColor")
    private val textureUnitHandle = GlUtils.getUniformLocation(handle, "uTextureUnit")

    // Attribute locations
    private val positionLocation = GlUtils.getAttribLocation(handle, "aConfettiPosition")
    private val uvLocation = GlUtils.getAttribLocation(handle, "aUV")

    /**
     * Undoes bind by clearing the array-buffer binding and disabling the same two attribute
     * arrays, so later draws with other programs do not read through them.
     */
    override fun unbind() {
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)

        GLES20.glDisableVertexAttribArray(getPositionLocation())
        GLES20.glDisableVertexAttribArray(getUvLocation())
    }

    /**
     * Each vertex is interleaved as two position floats followed by two UV floats at byte offset
     * 8. vertexDef.getStride() must therefore be at least 16.
     */
    override fun bind(vertexDef: VertexDef, bufferId: Int) {
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, bufferId)

        GLES20.glEnableVertexAttribArray(getPositionLocation())
        GLES20.glVertexAttribPointer(
            getPositionLocation(),
            2,
            GLES20.GL_FLOAT,
            false,
            vertexDef.getStride(),
            0
        )

        GLES20.glEnableVertexAttribArray(getUvLocation())
        GLES20.glVertexAttribPointer(
            getUvLocation(),
            2,
            GLES20.GL_FLOAT,
            false,
            vertexDef.getStride(),
            2 * Float.SIZE_BYTES
        )
    }

    /**
     * Splits a packed ARGB int into channels and scales each by 1/255 into a vec4; for example,
     * 0x80FF0000 gives (1.0, 0.0, 0.0, about 0.502).
     */
    private fun setUniformColor(location: Int, color: Int) {
        GLES20.glUniform4f(
            location,
            Color.red(color) / 255f,
            Color.green(color) / 255f,
            Color.blue(color) / 255f,
            Color.alpha(color) / 255f
        )
    }

    fun setDotColor(color: Int) {
        setUniformColor(dotColorHandle, color)
    }

    fun setMatrix(matrix: FloatArray) {
        GLES20.glUniformMatrix4fv(matrixHandle, 1, false, matrix, 0)
    }

    /**
     * The argument is bound as the GL_TEXTURE_2D name on whichever unit is active, while the
     * sampler uniform is always set to unit 0.
     */
    fun setTexture(unit: Int) {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, unit)
        GLES20.glUniform1i(textureUnitHandle, 0)
    }

    fun setColor(color: Int) {
        setUniformColor(colorHandle, color)
    }

    fun getPositionLocation() = positionLocation
    fun getUvLocation() = uvLocation
}
