/*
 * Draws confetti pieces that each rise along their own keyframes, all using one shared quad. For
 * each particle, the projection matrix is copied, then translated, scaled and rotated by the
 * waypoint that interpolateWaypoint returns for the current time. Colors cycle through a
 * five-entry palette by particle index. shaderColor is bound once per frame, before any particle
 * is drawn.
 */
package app.media4

import android.graphics.PointF
import android.opengl.Matrix
import kotlin.random.Random

class RisingConfettiEffect(shaderProgram: ConfettiShaderProgram, private val shaderColor: Int) : ShaderEffect<ConfettiShaderProgram, QuadVertexFormat>(shaderProgram) {
    private val drawBatch: DrawBatch<QuadVertexFormat>
    private val particles: List<Particle>

    override val shape: DrawBatch<QuadVertexFormat>
        get() = drawBatch

    init {
        val element = -0.35f
        val size = 0.7f
        // Setup vertex data
        val quadBuilder = VertexBufferBuilder(QuadVertexFormat())
        quadBuilder.addShape(QuadShape(element, element, size, size, 0f))
        this.drawBatch = quadBuilder.build()

        val colors = intArrayOf(
            0xffe39f50.toInt(), 0xffd6bdbf.toInt(), 0xffe7db4f.toInt(), 0xff9f2b49.toInt(), 0xffdc49b7.toInt(),
        )
        Random(13)

        // List order is draw order. Color is colors[index % 5], so index 5 reuses colors[0] and
        // index 13 uses colors[3].
        this.particles = listOf(
            createParticle(colors, 0, 0f, PointF(-0.4f, -0.25f), 0.5f, -15f, 1.4f),
            createParticle(colors, 1, 0.05f, PointF(0.4f, 0.25f), 1.0f, -5f, 1.4f),
            createParticle(colors, 2, 0.05f, PointF(0.1f, -0.35f), 0.5f, 10f, 1.4f),

            createParticle(colors, 3, 0.1f, PointF(-0.8f, -0.35f), 1.1f, 6f, 1.7f),
            createParticle(colors, 4, 0.1f, PointF(0.8f, -0.05f), 0.4f, -9f, 1.6f),
            createParticle(colors, 5, 0.15f, PointF(-0.27f, 0f), 1.2f, -8f, 1.4f),
            createParticle(colors, 6, 0.18f, PointF(0.8f, 0.05f), 0.5f, 10f, 1.4f),

            createParticle(colors, 8, 0.25f, PointF(0.8f, -0.82f), 1.6f, 0f, 2.8f),
            createParticle(colors, 9, 0.3f, PointF(-0.8f, -0.84f), 1.5f, 0f, 2.9f),
            createParticle(colors, 7, 0.2f, PointF(-0.37f, -0.55f), 2.0f, 0f, 2.2f),

            createParticle(colors, 13, 0.37f, PointF(0f, -1.8f), 5.5f, 0f, 7.3f),
        )
    }

    override fun onDraw(time: Float) {
        shaderProgram.bindTexture(shaderColor)

        particles.forEach {
            val matrix = it.computeMatrix(projectionMatrix, time)
            shaderProgram.setMatrix(matrix)
            shaderProgram.setColor(it.color)
            shape.drawAll()
        }
    }

    companion object {
        /**
         * With anim 0.07, t1 is 0.21, t2 0.35 and t3 0.42, all offset by delay, so delay must stay
         * below 0.58 for times to ascend. Scale is 0 until delay, then pops to full size 0.07
         * later. The y offset rises by height × 0.07, 0.21, 0.35, 0.42, and at time 1 by (1 −
         * delay) × height.
         */
        private fun buildWaypoints(
            delay: Float,
            position: PointF,
            height: Float,
            scale: Float,
            rotation: Float
        ): List<AnimationWaypoint> {
            // The two angles swing around -24°: rotation -15 gives rotationA -39 and rotationB -9.
            // The last two keys settle at -24.
            val rotationA = rotation + angle
            val rotationB = -rotation + angle
            val t0 = delay
            val t1 = 2 * anim + anim
            val t2 = 2 * anim + t1
            val t3 = t2 + anim

            val p0 = PointF(position.x, position.y + height * anim)
            val p1 = PointF(position.x, position.y + t1 * height)
            val p2 = PointF(position.x, position.y + t2 * height)
            val p3 = PointF(position.x, position.y + t3 * height)
            // Example: delay 0, y -0.25, height 1.4 end at y 1.15.
            val p4 = PointF(position.x, position.y + (1f - delay) * height)

            return mutableListOf<AnimationWaypoint>().apply {
                add(AnimationWaypoint(0f, position, 0f, rotationA))
                add(AnimationWaypoint(t0, position, 0f, rotationA))
                add(AnimationWaypoint(anim + t0, p0, scale, rotationA))
                add(AnimationWaypoint(t1 + t0, p1, scale, rotationB))
                add(AnimationWaypoint(t0 + t2, p2, scale, rotationA))
                add(AnimationWaypoint(t0 + t3, p3, scale, angle))
                add(AnimationWaypoint(1f, p4, scale, angle))
            }
        }

        private const val anim = 0.07f
        private const val angle = -24f

        /**
         * Index only selects the palette color; delay, position, scale, rotation and height shape
         * the path.
         */
        private fun createParticle(
            colors: IntArray,
            index: Int,
            delay: Float,
            position: PointF,
            scale: Float,
            rotation: Float,
            height: Float
        ) = Particle(
            index,
            colors[index % colors.size],
            buildWaypoints(delay, position, height, scale, rotation),
        )
    }

    /**
     * computeMatrix overwrites and returns the same private array on every call, so each result is
     * valid only until that particle's next call.
     */
    class Particle(id: Int, val color: Int, private val waypoints: List<AnimationWaypoint>) {
        private var matrix = FloatArray(16)

        fun computeMatrix(matrixViewport: FloatArray, time: Float): FloatArray {
            // Copying into the private buffer leaves the caller's projection matrix unchanged.
            matrixViewport.copyInto(matrix, 0, 0, matrix.size)

            val w = AnimationMath.interpolateWaypoint(waypoints, time, InterpolationOptions(false, true, true))

            // Each call post-multiplies, so vertices are rotated first, then scaled, then
            // translated.
            Matrix.translateM(matrix, 0, w.pos.x, w.pos.y, 0f)
            Matrix.scaleM(matrix, 0, w.scale.x, w.scale.y, 1f)
            Matrix.rotateM(matrix, 0, w.rotation, 0f, 0f, 1f)

            return matrix
        }
    }
}
