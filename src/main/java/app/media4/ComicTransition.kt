/*
 * Draws a comic-style transition with the stencil buffer. A rounded rectangle, scaled by
 * scaleAnimation, is stamped as stencil value 1, and a rotating oversized rectangle is painted
 * outside it. Bursts then draw black and white rings using stencil values of their own, and a
 * textured quad is drawn twice with the stencil test off. All passes share one DrawBatch, and
 * execute is given 0 to 3, the order in which init adds the four shapes. Every matrix holder
 * returns its own 16-float array, overwritten on each call, so a result must be used before the
 * next call on the same holder.
 */
package app.media4

import android.graphics.Color
import android.graphics.PointF
import android.opengl.GLES20
import android.opengl.Matrix

class ComicTransition(
    comicShader: DotColorProgram,
    private val maskColor: Int,
    private val maskId: Int,
    private val overlayId: Int
) : ShaderEffect<DotColorProgram, QuadVertexFormat>(comicShader) {
    class AnimatedMatrix(
        id: Int,
        startTime: Float,
        zOrder: Int,
        private val animation: List<Waypoint>
    ) {
        private val matrix = FloatArray(16)

        /**
         * Post-multiplies rotation, translation and scale, so a vertex is scaled, moved, then
         * rotated about the origin; Burst.computeMatrix uses the reverse order.
         */
        fun computeMatrix(projectionMatrix: FloatArray, time: Float): FloatArray {
            projectionMatrix.copyInto(matrix, 0, 0, matrix.size)

            val state = AnimationMath.interpolateWaypoint(
                animation,
                time,
                InterpolationOptions(true)
            )

            if (state.rotation != 0f) {
                Matrix.rotateM(matrix, 0, state.rotation, 0f, 0f, 1f)
            }

            Matrix.translateM(matrix, 0, state.pos.x, state.pos.y, 0f)
            Matrix.scaleM(matrix, 0, state.scale.x, state.scale.y, 1f)

            return matrix
        }
    }

    /**
     * Each ring is a circle with a disk cut from it through the stencil: first a black one shifted
     * by (0.01, -0.05) as a shadow, then a white one in place.
     */
    class Burst(
        private val id: Int,
        private val startTime: Float,
        private val zOrder: Int,
        private val transparentAnimation: List<Waypoint>,
        private val whiteAnimation: List<Waypoint>
    ) {
        private val matrix = FloatArray(16)

        /**
         * GL_ALWAYS with GL_REPLACE gives every fragment the next draw covers the value
         * stencilRef, drawn in a transparent colour.
         */
        private fun beginStencilWrite(stencilRef: Int, shaderProgram: DotColorProgram) {
            GLES20.glStencilOp(GLES20.GL_KEEP, GLES20.GL_KEEP, GLES20.GL_REPLACE)
            GLES20.glStencilFunc(GLES20.GL_ALWAYS, stencilRef, 0xff)
            GLES20.glStencilMask(0xff)

            shaderProgram.setColor(Color.TRANSPARENT)
        }

        /**
         * Later draws pass only where the stencil differs from stencilRef and write nothing, so
         * the disk just stamped is cut from the next circle, while the mask's 1 and other bursts'
         * values let it through.
         */
        private fun applyStencilTest(stencilRef: Int) {
            GLES20.glStencilFunc(GLES20.GL_NOTEQUAL, stencilRef, 0xff)
            GLES20.glStencilMask(0)
        }

        /**
         * Rotation first, then scale and translation: the circle turns about its own centre before
         * being sized and placed, with offset added to the position.
         */
        private fun computeMatrix(projectionMatrix: FloatArray, time: Float, animation: List<Waypoint>, offset: PointF = PointF(0f, 0f)): FloatArray {
            projectionMatrix.copyInto(matrix, 0, 0, matrix.size)

            val state = AnimationMath.interpolateWaypoint(animation, time, InterpolationOptions(true))

            Matrix.translateM(matrix, 0, state.pos.x + offset.x, state.pos.y + offset.y, 0f)
            Matrix.scaleM(matrix, 0, state.scale.x, state.scale.y, 1f)

            if (state.rotation != 0f) {
                Matrix.rotateM(matrix, 0, state.rotation, 0f, 0f, 1f)
            }

            return matrix
        }

        /**
         * Start times are 0.02 to 0.04, so each burst shows from then until progress 0.4.
         */
        fun isActive(time: Float): Boolean = time >= startTime && time < 0.4f

        fun draw(shaderProgram: DotColorProgram, vertexBuffer: DrawBatch<QuadVertexFormat>, projectionMatrix: FloatArray, time: Float) {
            // Each burst uses two stencil values: one for the offset shadow, one for the burst itself
            val stencilRef = (id * 2) + 2
            val offset = PointF(0f, 0f)
            offset.x += 0.01f
            offset.y -= 0.05f

            // Burst 0 uses 2 and 3 and burst 8 uses 18 and 19, so no two bursts share a value and
            // none reuses onDraw's 1.
            beginStencilWrite(stencilRef, shaderProgram)
            shaderProgram.setMatrix(computeMatrix(projectionMatrix, time, transparentAnimation, offset))
            vertexBuffer.execute(zOrder)

            applyStencilTest(stencilRef)
            shaderProgram.setMatrix(computeMatrix(projectionMatrix, time, whiteAnimation, offset))
            shaderProgram.setColor(Color.BLACK)
            vertexBuffer.execute(zOrder)

            // The unshifted pair repeats the passes with stencilRef + 1 and white, drawn after the
            // black shadow.
            beginStencilWrite(stencilRef + 1, shaderProgram)
            shaderProgram.setMatrix(computeMatrix(projectionMatrix, time, transparentAnimation))
            vertexBuffer.execute(zOrder)

            applyStencilTest(stencilRef + 1)
            shaderProgram.setMatrix(computeMatrix(projectionMatrix, time, whiteAnimation))
            shaderProgram.setColor(Color.WHITE)
            vertexBuffer.execute(zOrder)
        }
    }

    private val vertexBuffer: DrawBatch<QuadVertexFormat>
    private val scaleAnimation: AnimatedMatrix
    private val fadeAnimation: AnimatedMatrix
    private val wobbleAnimation: AnimatedMatrix
    private val bursts: List<Burst>

    companion object {
        // Origin is (0.33, -0.18) plus 0.85 times position: burst 0's (-0.08, 0) gives (0.262,
        // -0.18).
        private fun createBurst(id: Int, startTime: Float, position: PointF, delta: PointF, size: Float, range: ClosedFloatingPointRange<Float>): Burst {
            val origin = PointF(0.33f, -0.18f)
            origin.x += 0.85f * position.x
            origin.y += 0.85f * position.y
            val whiteList = mutableListOf<Waypoint>()

            // The white circle stays at origin, holding range.start until startTime and reaching
            // range.endInclusive at 0.2.
            whiteList.add(
                Waypoint(0f, origin, range.start, 0f)
            )
            whiteList.add(
                Waypoint(startTime, origin, range.start, 0f)
            )
            whiteList.add(
                Waypoint(0.2f, origin, range.endInclusive, 0f)
            )
            whiteList.add(
                Waypoint(1f, origin, range.endInclusive, 0f)
            )

            val transparentList = mutableListOf<Waypoint>()
            // The disk moves from origin plus delta, (0.362, -0.28) for burst 0, to origin with
            // range.endInclusive at 0.2; from then on it matches the white circle exactly and cuts
            // the whole ring away.
            val moved = PointF(origin.x + delta.x, origin.y + delta.y)
            transparentList.add(
                Waypoint(0f, moved, size, 0f)
            )
            transparentList.add(
                Waypoint(startTime, moved, size, 0f)
            )
            transparentList.add(
                Waypoint(0.2f, origin, range.endInclusive, 0f)
            )
            transparentList.add(
                Waypoint(1f, origin, range.endInclusive, 0f)
            )

            // 2 is the position at which init adds the CircleShape.
            val order = 2
            return Burst(id, startTime, order, transparentList, whiteList)
        }
    }

    init {
        val builder = VertexBufferBuilder(QuadVertexFormat())

        // A 2 by 1.125 rounded rectangle, the 16:9 stencil shape, centred on the origin; the 2.4
        // square after it reaches past it on every side.
        builder.addShape(ThickenedShape(RoundedRectShape(-1f, -0.5625f, 2f, 1.125f, 0.15f, 8)))
        builder.addShape(ThickenedShape(RectShape(-1.2f, -1.2f, 2.4f, 2.4f, 0f), 0f, 10f))
        builder.addShape(ThickenedShape(CircleShape(PointF(0f, 0f), 1f, 24)))
        builder.addShape(QuadShape(-1f, -1f, 2f, 2f, 0f, 0f, 1f))

        vertexBuffer = builder.build()

        val fadeWaypoints = mutableListOf<Waypoint>()
        // Only the rotation value changes, from 0 to -100 degrees across the whole progress.
        fadeWaypoints.add(Waypoint(0f, PointF(0f, 0f), PointF(1f, 1f), 0f))
        fadeWaypoints.add(Waypoint(1f, PointF(0f, 0f), PointF(1f, 1f), -100f))

        val scaleWaypoints = mutableListOf<Waypoint>()
        scaleWaypoints.add(Waypoint(0f, PointF(0f, 0f), PointF(1.2f, 1.2f), 0f))
        scaleWaypoints.add(Waypoint(0.2f, PointF(0f, 0f), PointF(0.8f, 0.8f), 0f))
        scaleWaypoints.add(Waypoint(0.4f, PointF(0f, 0f), PointF(0.9f, 0.9f), 0f))
        // A y scale of 0 at 0.5 flattens the stencilled rectangle, so around then little is kept
        // out of the outer rectangle's pass; the shape grows back to 1.2 by 1.
        scaleWaypoints.add(Waypoint(0.5f, PointF(0f, 0f), PointF(0.9f, 0f), 0f))
        scaleWaypoints.add(Waypoint(0.6f, PointF(0f, 0f), PointF(0.9f, 0.9f), 0f))
        scaleWaypoints.add(Waypoint(1f, PointF(0f, 0f), PointF(1.2f, 1.2f), 0f))

        val wobbleWaypoints = mutableListOf<Waypoint>()
        wobbleWaypoints.add(Waypoint(0f, PointF(-0.5f, 0.38f), 0f, 0f))
        wobbleWaypoints.add(Waypoint(0.15f, PointF(-0.5f, 0.38f), 0f, 0f))
        // The overlay's size value is 0.45 at 0.27 and 0 at every other waypoint.
        wobbleWaypoints.add(Waypoint(0.27f, PointF(-0.5f, 0.38f), 0.45f, 0f))
        wobbleWaypoints.add(Waypoint(0.4f, PointF(-0.5f, 0.38f), 0f, 0f))
        wobbleWaypoints.add(Waypoint(1f, PointF(-0.5f, 0.38f), 0f, 0f))

        scaleAnimation = AnimatedMatrix(
            0,
            0f,
            0,
            scaleWaypoints
        )

        fadeAnimation = AnimatedMatrix(
            1,
            0f,
            -1,
            fadeWaypoints
        )

        wobbleAnimation = AnimatedMatrix(
            2,
            0f,
            -1,
            wobbleWaypoints
        )

        bursts = mutableListOf(createBurst(0, 0.02f, PointF(-0.08f, 0f), PointF(0.1f, -0.1f), 0.08f, 0.05f..0.15f),
                createBurst(1, 0.03f, PointF(0.12f, -0.1f), PointF(-0.1f, 0.1f), 0.08f, 0.05f..0.15f),
                createBurst(2, 0.024f, PointF(-0.18f, -0.17f), PointF(0.03f, 0f), 0.06f, 0.06f..0.13f),
                createBurst(3, 0.024f, PointF(0.22f, 0.03f), PointF(-0.02f, -0.02f), 0.06f, 0.06f..0.13f),
                createBurst(4, 0.026f, PointF(0.05f, -0.03f), PointF(0f, -0.15f), 0.01f, 0.04f..0.09f),
                createBurst(5, 0.028f, PointF(0.05f, 0.1f), PointF(-0f, -0.17f), 0.06f, 0.06f..0.13f),
                createBurst(6, 0.02f, PointF(0f, -0.15f), PointF(0.01f, 0.04f), 0.03f, 0.03f..0.15f),
                createBurst(7, 0.035f, PointF(0.17f, -0.02f), PointF(0f, -0.08f), 0.007f, 0.02f..0.05f),
                createBurst(8, 0.04f, PointF(-0.21f, -0.02f), PointF(0f, -0.1f), 0.005f, 0.02f..0.05f),)
    }

    override fun onDraw(progress: Float) {
        val shaderProgram = shaderProgram
        val projectionMatrix = projectionMatrix
        // Write the first shape into the stencil buffer
        GLES20.glEnable(GLES20.GL_STENCIL_TEST)
        GLES20.glStencilOp(GLES20.GL_KEEP, GLES20.GL_KEEP, GLES20.GL_REPLACE)
        // glClear respects the stencil write mask, which the end of onDraw resets to 255 for this
        // reason.
        GLES20.glClear(GLES20.GL_STENCIL_BUFFER_BIT)
        GLES20.glStencilFunc(GLES20.GL_ALWAYS, 1, 255)
        GLES20.glStencilMask(255)

        shaderProgram.setTexture(maskId)
        shaderProgram.setColor(Color.TRANSPARENT)
        shaderProgram.setDotColor(Color.TRANSPARENT)
        shaderProgram.setMatrix(scaleAnimation.computeMatrix(projectionMatrix, progress))
        shape.execute(0)

        // Draw only outside the stencilled area
        GLES20.glStencilFunc(GLES20.GL_NOTEQUAL, 1, 255)
        GLES20.glStencilMask(0)

        shaderProgram.setTexture(maskColor)
        shaderProgram.setColor(Color.WHITE)
        shaderProgram.setDotColor(Color.BLACK)
        shaderProgram.setMatrix(fadeAnimation.computeMatrix(projectionMatrix, progress))
        shape.execute(1)

        shaderProgram.setTexture(maskId)
        shaderProgram.setDotColor(Color.TRANSPARENT)

        // After progress 0.4 no burst draws. Bursts overwrite stencil values, but nothing after
        // them tests the stencil.
        val activeBursts = bursts.filter { it.isActive(progress) }
        activeBursts.forEach {
            it.draw(shaderProgram, shape, projectionMatrix, progress)
        }

        // The write mask is 0 here; without raising it, the next frame's glClear would leave the
        // stencil values uncleared.
        GLES20.glStencilMask(255)
        GLES20.glStencilFunc(GLES20.GL_ALWAYS, 1, 255)
        GLES20.glDisable(GLES20.GL_STENCIL_TEST)

        shaderProgram.setTexture(overlayId)
        shaderProgram.setColor(Color.TRANSPARENT)
        shaderProgram.setDotColor(Color.BLACK)

        // Scaling the returned array in place enlarges the black pass by 3%; the next
        // computeMatrix rebuilds the array, so the white pass is unscaled and the scale never
        // accumulates.
        val wobbleMatrix = wobbleAnimation.computeMatrix(projectionMatrix, progress)
        Matrix.scaleM(wobbleMatrix, 0, 1.03f, 1.03f, 1.03f)
        shaderProgram.setMatrix(wobbleMatrix)
        shape.execute(3)

        shaderProgram.setDotColor(Color.WHITE)
        shaderProgram.setMatrix(wobbleAnimation.computeMatrix(projectionMatrix, progress))
        shape.execute(3)
    }

    override val shape: DrawBatch<QuadVertexFormat> get() {
        return vertexBuffer
    }
}
