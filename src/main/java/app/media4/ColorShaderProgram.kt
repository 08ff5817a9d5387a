/*
 * A flat-color GL program: the vertex shader multiplies each position by a single matrix uniform,
 * and the fragment shader fills every pixel with a single color uniform. Uniform and attribute
 * locations are looked up once, when the program is constructed. The expected order is bind,
 * setMatrix and setColor, draw, then unbind.
 */
package app.media4

import android.graphics.Color
import android.opengl.GLES20.GL_ARRAY_BUFFER
import android.opengl.GLES20.GL_FLOAT
import android.opengl.GLES20.glBindBuffer
import android.opengl.GLES20.glDisableVertexAttribArray
import android.opengl.GLES20.glEnableVertexAttribArray
import android.opengl.GLES20.glUniform4f
import android.opengl.GLES20.glUniformMatrix4fv
import android.opengl.GLES20.glVertexAttribPointer
import app.gl.GlUtils
import app.gl.ShaderProgram

class ColorShaderProgram: ShaderProgram(vertexShader, fragmentShader), BufferBinder {

    private val matrixLocation = GlUtils.getUniformLocation(handle, "u_Matrix")
    private val colorLocation = GlUtils.getUniformLocation(handle, "uColor")

    /**
     * bind feeds two floats per vertex into this vec4 attribute, so GL supplies z = 0 and w = 1.
     */
    val positionLocation: Int = GlUtils.getAttribLocation(handle, "aConfettiPosition")

    /**
     * Reverses bind: clears the array-buffer binding and disables the position attribute.
     */
    override fun unbind() {
        glBindBuffer(GL_ARRAY_BUFFER, 0)
        glDisableVertexAttribArray(positionLocation)
    }

    /**
     * Reads x and y from offset 0 of each vertex, stepping by the vertex format's stride.
     */
    override fun bind(vertexDef: VertexDef, bufferId: Int) {
        glBindBuffer(GL_ARRAY_BUFFER, bufferId)
        glEnableVertexAttribArray(positionLocation)
        glVertexAttribPointer(positionLocation, 2, GL_FLOAT, false, vertexDef.getStride(), 0)
    }

    /**
     * Splits a packed ARGB int into 0–1 channels; 0x80FF0000 becomes (1, 0, 0, ≈0.502).
     */
    fun setColor(c: Int) {
        glUniform4f(
            colorLocation,
            Color.red(c) / 255f,
            Color.green(c) / 255f,
            Color.blue(c) / 255f,
            Color.alpha(c) / 255f,
        )
    }

    fun setMatrix(matrix: FloatArray) {
        glUniformMatrix4fv(matrixLocation, 1, false, matrix, 0)
    }

    /**
     * The sources sit in the companion because the class header passes them to the superclass
     * constructor, where instance members are not yet available.
     */
    companion object Factory {
        private val vertexShader = """
            uniform mat4 u_Matrix;
            attribute vec4 aConfettiPosition;
            void main()
            {
                gl_Position = u_Matrix * aConfettiPosition;
             }
        """.trimIndent()

        private val fragmentShader = """
            precision mediump float;
            uniform vec4 uColor;
            void main()
            {
                gl_FragColor = uColor;
             }
        """.trimIndent()
    }

}
