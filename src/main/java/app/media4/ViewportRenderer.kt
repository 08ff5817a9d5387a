/*
 * Sets the GL viewport for the output area and refreshes projectionMatrix from the viewport's
 * aspect ratio. It then calls the subclass hooks onPrepare, onDraw and onFinish, in that order,
 * all after the shader program is made current.
 */
package app.media4

import android.opengl.GLES20
import app.gl.ShaderBinding
import kotlin.math.roundToInt

abstract class ViewportRenderer<T : ShaderBinding>(protected val shaderProgram: T) {

    protected val projectionMatrix = FloatArray(16)

    fun render(
        time: Float,
        leftInset: Int,
        bottomInset: Int,
        outputWidth: Int,
        outputHeight: Int,
        renderScale: Float,
        renderAspectRatio: Float
    ) {
        shaderProgram.use()

        var width = outputWidth
        // The 16:9 ratio check runs only when leftInset is positive. Otherwise leftInset is used
        // directly as the x origin.
        val x: Int = if (leftInset > 0) {

            val declaredRatio = 16.0f / 9.0f
            val actualRatio: Float = (outputWidth * renderScale / (renderAspectRatio * outputHeight.toFloat()))

            // Example: output 2400×1000 with scale 1 and aspect 1 gives a ratio of 2.4, more than
            // 0.05 above 1.778. The width becomes round(1000 * 16 / 9) = 1778, and x = (2400 -
            // 1778) / 2 = 311, which centres the view.
            if (actualRatio - declaredRatio > 0.05f) {
                // we're too wide!
                val diffWidth: Float = (outputHeight.toFloat()) * 16.0f / 9.0f
                width = diffWidth.roundToInt()
                ((outputWidth * renderScale - width) / 2).roundToInt()

            } else if (declaredRatio - actualRatio > 0.05f) {
                // we're too tall!
                width = (outputWidth * renderScale).roundToInt()
                0
            } else {
                // it's approximately right
                width = (outputWidth * renderScale).roundToInt()
                0
            }
        } else {
            leftInset
        }

        // Uses the width chosen above, so the projection matches the viewport actually set.
        val aspectRatio = width.toFloat() / outputHeight.toFloat()

        GLES20.glViewport(x, bottomInset, width, outputHeight)
        AnimationMath.setScaleMatrix(projectionMatrix, aspectRatio)

        onPrepare()
        onDraw(time)
        onFinish()
    }

    abstract fun onPrepare()

    abstract fun onDraw(time: Float)

    abstract fun onFinish()
}
