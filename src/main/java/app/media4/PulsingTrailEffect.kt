/*
 * Draws a pulsing trail from a single quad batch built in init. The batch is drawn once for each
 * streamer whose isActive(time) is true, then once for the head particle. Every draw gets its own
 * matrix and color from its particle. Streamers are drawn under trailColor and the head last under
 * mainColor. Each streamer's keyframes come from buildTrail, staggered by its delay.
 */
package app.media4

import android.graphics.PointF

class PulsingTrailEffect(
    shaderProgram: ConfettiProgram,
    private val mainColor: Int,
    private val trailColor: Int
): ShaderEffect<ConfettiProgram, QuadVertexFormat>(shaderProgram) {
    private val drawBatch: DrawBatch<QuadVertexFormat>
    private val streamers: List<SparkleEffect.Particle>
    private val head: SparkleEffect.Particle

    init {
        val originRow = 1f
        val originCol = -1.5f
        val trailScale = 2.5f

        val quadBuilder = VertexBufferBuilder(QuadVertexFormat())
        quadBuilder.addShape(QuadShape(-originRow, -originRow, originRow * 2 , originRow * 2, 0f, originCol, trailScale))
        this.drawBatch = quadBuilder.build()

        // The six values are symmetric, so indices 1 and 5 match, as do 2 and 4. Streamers take
        // them in reverse, from colors[5] at delay 0 to colors[0] at delay 0.05.
        val colors = listOf(
            0xffed456a.toInt(),
            0xfffaa4b8.toInt(),
            0xfffdd2dd.toInt(),
            0xffffffff.toInt(),
            0xfffdd2dd.toInt(),
            0xfffaa4b8.toInt(),
        )

        // Delays step by 0.01 while every scale grows slightly per streamer. buildTrail's last
        // inner key sits at delay + 0.6, so delays must stay below 0.4 to keep keyframe times
        // ascending before the final key at 1.
        streamers = listOf(
            createStreamer(0.0f, colors[5], 7.3f, 2f, 3f, 1.5f),
            createStreamer(0.01f, colors[4], 7.4f, 2.5f, 3.5f, 2f),
            createStreamer(0.02f, colors[3], 7.5f, 3f, 4f, 2.5f),
            createStreamer(0.03f, colors[2], 7.6f, 3.5f, 4.5f, 3f),
            createStreamer(0.04f, colors[1], 7.8f, 4.1f, 5f, 3.5f),
            createStreamer(0.05f, colors[0], 8.0f, 4.5f, 6f, 4f),
        )

        // The head uses delay 0 and stays at the origin while only its scale pulses: 0, 2, 1.8, 2,
        // 1.6, 2, 2.2, then back to 0 at time 1.
        head = SparkleEffect.Particle(0, 0f, 0xffff0027.toInt(), 0f, 0f,
            listOf(
                AnimationWaypoint(0.0f, PointF(0f, 0f), 0f, 0f),
                AnimationWaypoint(0.15f, PointF(0f, 0f), 2f, 0f),
                AnimationWaypoint(0.25f, PointF(0f, 0f), 1.8f, 0f),
                AnimationWaypoint(0.35f, PointF(0f, 0f), 2f, 0f),
                AnimationWaypoint(0.43f, PointF(0f, 0f), 1.6f, 0f),
                AnimationWaypoint(0.5f, PointF(0f, 0f), 2f, 0f),
                AnimationWaypoint(0.7f, PointF(0f, 0f), 2.2f, 0f),
                AnimationWaypoint(1f, PointF(0f, 0f), 0f, 0f),
            )
        )
    }

    /**
     * Draw order is all active streamers first, then the head, so the head is issued last.
     */
    override fun onDraw(time: Float) {
        shaderProgram.setTexture(trailColor)

        // Active streamers first, then the head on top
        streamers
            .filter { it.isActive(time) }
            .forEach {
                val matrix = it.applyTransform(projectionMatrix, time, true)
                shaderProgram.setMatrix(matrix)
                shaderProgram.setColor(it.getColor())
                shape.drawAll()
            }

        shaderProgram.setTexture(mainColor)

        val matrix = head.applyTransform(projectionMatrix, time, true)
        shaderProgram.setMatrix(matrix)
        shaderProgram.setColor(head.getColor())
        shape.drawAll()
    }

    /**
     * onDraw draws through this property, so every particle reuses the one batch built in init.
     */
    override val shape: DrawBatch<QuadVertexFormat>
        get() = drawBatch

    companion object {

        /**
         * Builds six keyframes with fixed position and zero rotation, so only scale changes. Scale
         * holds baseScale until delay, then moves to scale1, scale2 and scale3, and returns to
         * baseScale at 1. Delay 0.02 gives times 0, 0.02, 0.17, 0.32, 0.62, 1.
         */
        private fun buildTrail(
            delay: Float,
            baseScale: Float,
            scale1: Float,
            scale2: Float,
            scale3: Float
        ): List<AnimationWaypoint> {
            // Start point: the particle appears at its base size and position
            val waypoints = mutableListOf<AnimationWaypoint>()

            waypoints.add(
                AnimationWaypoint(
                    time = 0.0f,
                    pos = PointF(0f, 0f),
                    scale = baseScale,
                    rotation = 0f
                )
            )

            // Holding baseScale from 0 until delay keeps later streamers unchanged until their
            // turn comes.
            waypoints.add(
                AnimationWaypoint(
                    time = delay,
                    pos = PointF(0f, 0f),
                    scale = baseScale,
                    rotation = 0f
                )
            )

            waypoints.add(
                AnimationWaypoint(
                    time = delay + 0.15f,
                    pos = PointF(0f, 0f),
                    scale = scale1,
                    rotation = 0f
                )
            )

            waypoints.add(
                AnimationWaypoint(
                    time = delay + 0.3f,
                    pos = PointF(0f, 0f),
                    scale = scale2,
                    rotation = 0f
                )
            )

            waypoints.add(
                AnimationWaypoint(
                    time = delay + 0.6f,
                    pos = PointF(0f, 0f),
                    scale = scale3,
                    rotation = 0f
                )
            )

            // End point: particle returns to the base position and scale
            waypoints.add(
                AnimationWaypoint(
                    time = 1.0f,
                    pos = PointF(0f, 0f), // Returns to center
                    scale = baseScale,
                    rotation = 0f
                )
            )

            return waypoints
        }

        /**
         * The same delay shifts the keyframe times and is also passed to the Particle constructor.
         */
        private fun createStreamer(
            delay: Float,
            color: Int,
            scale0: Float,
            scale1: Float,
            scale2: Float,
            scale3: Float,
        ): SparkleEffect.Particle {
            val waypoints = buildTrail(delay, scale0, scale1, scale2, scale3)
            return SparkleEffect.Particle(0, delay, color, 0f, 0f, waypoints)
        }
    }
}
