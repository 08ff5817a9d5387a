/*
 * A draw call that renders a vertex range as a triangle fan.
 */
package app.media4

import android.opengl.GLES20

class TriangleFan(
    vertexOffset: Int,
    vertexCount: Int
) : ArrayDrawCall(GLES20.GL_TRIANGLE_FAN, vertexOffset, vertexCount)
