/*
 * Draws textured streamers as a full-screen quad through FrameMaskProgram. onDraw sets the texture
 * once, skips streamers whose start time lies after the current time, and gives each active
 * streamer four matrices and a colour before drawing. The path matrix moves and scales the
 * projection along waypoints. The pulse, entry and exit matrices all start from resetMatrix. Each
 * Streamer reuses its own arrays, so a returned matrix is overwritten by that streamer's next call
 * to the same method.
 */
package app.media4

import android.graphics.PointF
import android.opengl.Matrix
import kotlin.math.abs
import kotlin.math.sin

class StreamerEffect(
        shaderProgram: FrameMaskProgram,
        private val textureId: Int
) : ShaderEffect<FrameMaskProgram, Vertex2D>(shaderProgram) {

    override val shape: DrawBatch<Vertex2D> = with(VertexBufferBuilder(Vertex2D())) {
        // The quad covers -1..1 on both axes before the path matrix is applied.
        addShape(RectShape(-1f, -1f, 2f, 2f, 0f))
        build()
    }

    private val streamers: List<Streamer>

    init {
        // A single streamer with start time 0 and colour -1, which as an ARGB int is opaque white.
        // Its two waypoints differ only in their first argument.
        val st = PointF(0f, 0f)
        streamers = listOf(
                Streamer(0, 0f, -1, 0f, 0f, listOf(
                        Waypoint(0f, st, 1f, 0f),
                        Waypoint(1f, st, 1f, 0f)))
        )
    }

    override fun onDraw(normalizedTime: Float) {
        shaderProgram.setTexture(textureId)

        streamers.filter {
            it.isActive(normalizedTime)
        }.forEach {
            val pathMatrix = it.getPathMatrix(projectionMatrix, normalizedTime)

            shaderProgram.setMatrices(
                    pathMatrix,
                    it.getPulseMatrix(normalizedTime),
                    it.getEntryMatrix(normalizedTime),
                    it.getExitMatrix(normalizedTime))
            shaderProgram.setColor(it.color)
            shape.drawAll()
        }
    }

    class Streamer(
            index : Int,
            private val startTime: Float,
            val color: Int,
            delay: Float,
            speed: Float,
            private val animation: List<Waypoint>) {

        // Maps -1..1 to texture space 0..1 with the y axis flipped.
        private fun resetMatrix(matrix : FloatArray){
            Matrix.setIdentityM(matrix, 0 )
            // The steps are post-multiplied, so they act on a point in reverse order. Example: (1,
            // -1) flips to (1, 1), shifts to (2, 2), then halves to (1, 1).
            Matrix.scaleM(matrix, 0, 0.5f, 0.5f, 0f )
            Matrix.translateM(matrix, 0, 1f, 1f, 0f)
            Matrix.scaleM(matrix, 0, 1f, -1f, 1f)
        }

        private val pathMatrix = FloatArray(16)

        private val entryMatrix = FloatArray(16)

        private val pulseMatrix = FloatArray(16)
        fun getPulseMatrix(t: Float) : FloatArray {
            val matrix = pulseMatrix
            resetMatrix(matrix)

            val pulseDuration = 1.5f

            // This value peaks at t = 0.5 and falls to 0 at t = 0 and t = 1. It is clamped to 1
            // between about 0.33 and 0.67.
            val localTime = (pulseDuration - abs(0.5f - t) * 3f).coerceIn(0f, 1f)
            val s = AnimationMath.smoothstep(localTime)

            // The rotation swings from 15 degrees at s = 0 to -15 degrees at s = 1.
            Matrix.rotateM(matrix, 0, 15f - 30f * s, 0f, 0f, 1f )

            val pulseStrength = 1.75f
            val h = s * pulseStrength

            // The scale grows with s up to 1.75, and it is 0 whenever s is 0.
            val scale = h + 0f

            Matrix.scaleM(matrix, 0, scale, scale, scale )

            return matrix
        }

        private val exitMatrix = FloatArray(16)
        fun getPathMatrix(matrixViewport: FloatArray, time: Float): FloatArray {
            // The projection matrix is copied into pathMatrix, then moved and scaled by the
            // interpolated waypoint.
            val matrix = matrixViewport.copyInto(pathMatrix, 0, 0, pathMatrix.size)

            val options = InterpolationOptions(smoothPosition = true)
            val waypoint = AnimationMath.interpolateWaypoint(animation, time, options)

            Matrix.translateM(
                    matrix, 0, waypoint.pos.x, waypoint.pos.y, 0f)
            Matrix.scaleM(
                    matrix, 0, waypoint.scale.x, waypoint.scale.y, 1f )
            return matrix
        }

        fun getEntryMatrix(t: Float): FloatArray {
            val matrix = entryMatrix

            resetMatrix(matrix)

            // Only the first half animates. From t = 0.5 on, the matrix is fixed.
            if ( t < 0.5f){
                val startTime = 0.2f
                val duration = 0.3f

                // p reaches 1 at t = 0.5. At s = 1 the rotation is 20 degrees and the offset is
                // (-1.7, -0.6); at s = 0 it is -100 degrees and (-3.7, 0.4).
                val p = ((t - startTime) / duration).coerceIn(0f, 1f)
                val s = AnimationMath.smoothstep(p)

                Matrix.rotateM(matrix, 0, -100f + s * 120f, 0f, 0f, 1f )

                val h = s
                val dx = -3.7f + h * 2
                val dy = 0.4f - h
                Matrix.translateM(matrix, 0, dx, dy, 0f)
                val scale = 2.5f
                Matrix.scaleM(matrix, 0, scale, scale, scale)
            } else {
                Matrix.rotateM(matrix, 0, 20f, 0f, 0f, 1f )
                Matrix.translateM(matrix, 0, 1.8f, 0.6f, 0f)
                val scale = 2.5f
                Matrix.scaleM(matrix, 0, scale, scale, scale)
            }

            return matrix
        }

        fun getExitMatrix(t: Float): FloatArray {
            val matrix = exitMatrix
            resetMatrix(matrix)

            val startTime = 0.2f
            val duration = 0.6f

            // The upper clamp of 1.1 lets p exceed 1. p reaches 1 at t = 0.8 and 1.1 at t ≈ 0.86.
            val p = ((t - startTime) / duration).coerceIn(0f, 1.1f)
            val s = AnimationMath.smoothstep(p)

            Matrix.rotateM(matrix, 0, 35f - s * 60f, 0f, 0f, 1f )

            // dx runs from 1.9 at s = 0 to -1.55 at s = 1, and dy starts at -0.15.
            val dx = 1.9f - s * 3.45f
            val dy = sin(2.8559933f * s) / 2f - 0.15f
            Matrix.translateM(matrix, 0, dx, dy, 0f)

            val scale = 0.4f
            Matrix.scaleM(matrix, 0, scale, scale, scale)

            return matrix
        }

        /**
         * A streamer counts as active from its start time onward.
         */
        fun isActive(t: Float) = t >= startTime
    }
}
