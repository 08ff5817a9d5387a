/*
 * Animates a fixed list of square sparkles that appear at staggered start times, change size over
 * their first 0.1 of time, then move along +y at a constant speed until time 1. Each particle
 * keeps a keyframe list built from its start time, start point, vertical speed and three scales.
 * On each frame the active particles are interpolated at the current time, and the same quad is
 * drawn once per particle with the resulting matrix.
 */
package app.media4

import android.graphics.PointF
import android.opengl.Matrix

class SparkleEffect(
    shaderProgram: ConfettiProgram,
    private val drawColor: Int
) : ShaderEffect<ConfettiProgram, QuadVertexFormat>(shaderProgram) {

    private val pipeline = VertexBufferBuilder(QuadVertexFormat()).run {
        val width = 0.5f
        val halfWidth = width / 2
        val halfHeight = halfWidth
        val x = -halfWidth
        val y = -halfHeight

        addShape(QuadShape(x, y, width, width, 0f))
        build()
    }

    private fun buildKeyframes(
        t0: Float,
        p0: PointF,
        vyf: Float,
        s0: Float,
        s1: Float,
        s2: Float
    ) = buildList {
        // A particle that starts later than 0 gets a leading keyframe at time 0, placed at its
        // start point with scale 0.
        if (t0 != 0f) {
            add(Waypoint(0f, p0, 0f, 0f))
        }
        // The scale is s0 at t0, peaks at s2 after 0.05, settles to s1 after 0.1 and holds s1
        // until time 1.
        add(makeKeyframe(t0, 0f, p0, vyf, s0))
        add(makeKeyframe(t0, 0.05f, p0, vyf, s2))
        add(makeKeyframe(t0, 0.1f, p0, vyf, s1))
        add(makeKeyframe(t0, 1f, p0, vyf, s1))
    }

    /**
     * Times past 1 are clamped to 1, and y is computed from the clamped time. For t0 0.03, p0
     * (0.85, -0.43) and vyf 1.13, the keyframes sit at times 0.03, 0.08, 0.13 and 1.0, with y at
     * -0.43, about -0.374, -0.317 and 0.666.
     */
    private fun makeKeyframe(t0: Float, dt: Float, p0: PointF, vyf: Float, scale: Float) =
        (t0 + dt).coerceAtMost(1f).let { t ->
            Waypoint(
                t,
                PointF(p0.x, p0.y + vyf * (t - t0)),
                scale,
                0f
            )
        }

    /**
     * Every particle gets id 0, the same colour and zero hue values; only timing, motion and scale
     * differ.
     */
    private fun makeParticle(
        t0: Float,
        p0: PointF,
        vyf: Float,
        s0: Float,
        s1: Float,
        s2: Float
    ) = Particle(
        0,
        t0,
        0xffff0027.toInt(),
        0f,
        0f,
        buildKeyframes(t0, p0, vyf, s0, s1, s2)
    )

    class Particle(
        id: Int, private val startTime: Float,
        private val color: Int,
        initialHue: Float, dHue: Float,
        private val animation: List<Waypoint>
    ) {
        private val matrix = FloatArray(16)

        fun getColor() = color

        // There is no end time, so once started a particle stays active for all later times.
        fun isActive(time: Float): Boolean {
            return time >= startTime
        }

        fun applyTransform(matrixViewport: FloatArray, time: Float, updateMode: Boolean = false): FloatArray {
            time.also {
                matrixViewport.copyInto(matrix, 0, 0, matrix.size)

                val state = AnimationMath.interpolateWaypoint(animation, it, InterpolationOptions(updateMode))

                matrix.also {
                    Matrix.translateM(it, 0, state.pos.x, state.pos.y, 0f)
                    Matrix.scaleM(it, 0, state.scale.x, state.scale.y, 1f)
                }

                return matrix
            }
        }
    }

    private val particles: List<Particle> = listOf(
        makeParticle(0.00f, PointF(0.5f, -0.18f), 1.13f, 0.0f, 0.3f, 0.5f),
        makeParticle(0.01f, PointF(-0.3f, 0.15f), 1.13f, 0.0f, 0.65f, 0.9f),
        makeParticle(0.01f, PointF(-0.15f, -0.5f), 1.13f, 0.0f, 0.3f, 0.5f),

        makeParticle(0.03f, PointF(0.85f, -0.43f), 1.13f, 0.0f, 0.65f, 0.9f),
        makeParticle(0.05f, PointF(-0.85f, 0.03f), 1.13f, 0.0f, 0.3f, 0.5f),
        makeParticle(0.08f, PointF(0.25f, 0.03f), 1.13f, 0.0f, 0.65f, 0.9f),
        makeParticle(0.12f, PointF(-0.67f, -0.4f), 1.13f, 0.0f, 0.6f, 0.8f),

        makeParticle(0.17f, PointF(0.15f, -0.8f), 2.5f, 2f, 2f, 2f),
        makeParticle(0.25f, PointF(-0.65f, -1.0f), 6f, 4f, 4f, 4f),
        makeParticle(0.30f, PointF(0.65f, -1.2f), 6f, 4f, 4f, 4f),

        makeParticle(0.4f, PointF(0.0f, -2.0f), 12f, 7f, 7f, 7f),

        makeParticle(0.6f, PointF(0.7f, 0f), 2f, 0.0f, 0.3f, 0.5f),
        makeParticle(0.6f, PointF(-0.7f, 0f), 2f, 0.0f, 0.3f, 0.5f),
        makeParticle(0.6f, PointF(0.3f, -0.2f), 2f, 0.0f, 0.65f, 0.9f)
    )


    override fun onDraw(time: Float) {
        shaderProgram.setTexture(drawColor)

        val active = particles.filter { it.isActive(time) }

        active.forEach {
            val matrix = it.applyTransform(projectionMatrix, time)

            shaderProgram.setMatrix(matrix)
            shaderProgram.setColor(it.getColor())

            shape.drawAll()
        }
    }

    override val shape get() = pipeline
}
