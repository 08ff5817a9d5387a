/*
 * Wraps one GL shader program. The handle is built during construction from both shader sources,
 * use makes it current, and delete releases it.
 */
package app.gl

import android.opengl.GLES20

open class ShaderProgram protected constructor(vertexShader: String, fragmentShader: String) : ShaderBinding {

    protected val handle : Int =
            GlRenderer.createProgram(
                    GlRenderer.loadShader(GLES20.GL_VERTEX_SHADER, vertexShader),
                    GlRenderer.loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader))

    override fun use() {
        GLES20.glUseProgram(handle)
    }

    open fun delete() {
        GLES20.glDeleteProgram(handle)
    }

}
