/*
 * Builds one vertex batch of five shapes at construction. Each frame it first draws a full
 * rectangle using the emitter's matrix and colour. It then draws a column of static pieces that
 * move upward along waypoints, and finally a set of particles, each shown only inside its own time
 * window. All pieces are created once, and the seeded Random gives the same particle layout on
 * every run. Each piece owns a 16-float matrix that it overwrites from projectionMatrix on each
 * draw, so the array it returns is reused.
 */
package app.media4

import android.graphics.Color
import android.graphics.PointF
import kotlin.random.Random

class ConfettiRenderer(
    colorOrTextureShader: ComicProgram,
    private val backgroundColor: Int
) : ShaderEffect<ComicProgram, QuadVertexFormat>(colorOrTextureShader) {

    companion object {
        const val CONFETTI_WIDTH = 0.96f
        const val CONFETTI_SPACING = 0.005f
        const val START_Y = -3.0f
        const val CONFETTI_COUNT_PER_TYPE = 4
        const val CONFETTO_COUNT = 30

        // Indices of the shapes in the draw batch
        const val TYPE_ROUNDED_RECT = 0
        const val TYPE_CIRCLE = 1
        const val TYPE_WAVE = 2
        const val TYPE_SPIN = 3
        const val TYPE_RECT = 4

        const val TRANSPARENT_COLOR_HACK = 0xAAAAAAAA.toInt()
    }

    /**
     * Visible from startTime onward. Its translation and scale come from interpolating its
     * waypoints at the given time.
     */
    class StaticPiece(
        index: Int,
        private val startTime: Float,
        val color: Int,
        private val animation: List<Waypoint>
    ) {
        private val matrix = FloatArray(16)

        fun isActiveAt(time: Float) = time >= startTime

        /**
         * Copies the viewport matrix into this piece's own buffer, then applies translate and
         * scale. The next call overwrites the same array.
         */
        fun computeMatrix(matrixViewport: FloatArray, time: Float): FloatArray {
            matrixViewport.copyInto(matrix, 0, 0, matrix.size)
            val sample = AnimationMath.interpolateWaypoint(animation, time, InterpolationOptions(true))
            android.opengl.Matrix.translateM(matrix, 0, sample.pos.x, sample.pos.y, 0f)
            android.opengl.Matrix.scaleM(matrix, 0, sample.scale.x, sample.scale.y, 1f)
            return matrix
        }
    }

    /**
     * Has a fixed offset and scale, with no motion over time. It is active while time is inside
     * timeRange, both ends included.
     */
    class Particle(
        val type: Int,
        private val timeRange: ClosedRange<Float>,
        val color: Int,
        private val offsetX: Float,
        private val offsetY: Float,
        private val scaleX: Float,
        private val scaleY: Float
    ) {
        private val matrix = FloatArray(16)

        fun isActiveAt(time: Float) = time in timeRange

        fun computeMatrix(matrixViewport: FloatArray, time: Float): FloatArray {
            matrixViewport.copyInto(matrix, 0, 0, matrix.size)
            android.opengl.Matrix.translateM(matrix, 0, offsetX, offsetY, 0f)
            android.opengl.Matrix.scaleM(matrix, 0, scaleX, scaleY, 1f)
            return matrix
        }
    }

    /**
     * Its matrix and colour (0) are used for the background rectangle. Its y position runs from
     * START_Y - 3.5 (-6.5) to 6.5.
     */
    private val emitter = StaticPiece(
        0, 0f, 0, listOf(
            Waypoint(0f, PointF(0f, START_Y - 3.5f), 1f, 0f),
            Waypoint(1f, PointF(0f, 6.5f), 1.6f, 0f)
        )
    )

    /**
     * Fifteen pieces. The 13.0 width becomes vertical travel: each piece rises 13 units between
     * its two waypoints.
     */
    private val staticSprites: List<StaticPiece> = (0 until 15).map {
        createStaticPiece(13.0f, it)
    }.toMutableList()

    private val particles: List<Particle> = run {
        val random = Random(100)
        // 1/30 * 2 ≈ 0.0667, the length of each particle's time window.
        val period = 1f / CONFETTO_COUNT * 2
        (1..CONFETTO_COUNT).map { createParticle(random, period, it) }
    }

    private val drawer: DrawBatch<QuadVertexFormat>

    init {
        drawer = VertexBufferBuilder(QuadVertexFormat()).apply {
            addShape(ThickenedShape(RoundedRectShape(-0.2f, -0.2f, 0.4f, 0.4f, 0.04f, 8)))
            addShape(ThickenedShape(CircleShape(PointF(0f, 0f), 0.1f, 16)))
            addShape(ThickenedShape(Triangle(PointF(-0.02f, 0.12f), PointF(0.00f, -0.1f), PointF(0.15f, 0f))))
            addShape(ThickenedShape(GridMesh()))
            addShape(ThickenedShape(RectShape(-1f, -1f, 2f, 2f)))
        }.build()
    }

    override val shape: DrawBatch<QuadVertexFormat>
        get() = drawer

    override fun onDraw(time: Float) {

        // First, draw background
        shaderProgram.setTexture(backgroundColor)
        shaderProgram.setVignette(false)
        shaderProgram.setColor(emitter.color)
        shaderProgram.setMatrix(emitter.computeMatrix(projectionMatrix, time))
        // TYPE_RECT is the 2×2 rectangle added last in init, drawn here with the emitter's matrix.
        shape.execute(TYPE_RECT)

        // Then, draw confetti paper
        shape.execute(TYPE_ROUNDED_RECT)
        staticSprites.filter { it.isActiveAt(time) }.forEach {
            shaderProgram.setMatrix(it.computeMatrix(projectionMatrix, time))
            shaderProgram.setColor(it.color)
            shape.execute(TYPE_ROUNDED_RECT)
        }

        // Finally, draw confetti
        particles.filter { it.isActiveAt(time) }.forEach {
            shaderProgram.setMatrix(it.computeMatrix(projectionMatrix, time))
            shaderProgram.setColor(it.color)
            shape.execute(it.type)
        }
    }

    /**
     * Particle indices run from 1, so indices 1–3 are always falling. Even for those, the random
     * number is still drawn, which keeps the sequence the same. For the rest: a chance below 0.25
     * gives falling, below 0.5 swaying, below 0.7 wobbling, and anything else spinning, since both
     * final branches build the same type.
     */
    private fun createParticle(random: Random, period: Float, index: Int): Particle {
        val chance = random.nextFloat()
        return when {
            index < CONFETTI_COUNT_PER_TYPE -> {
                createFallingParticle(period, random, index)
            }
            chance < 0.25f -> {
                createFallingParticle(period, random, index)
            }
            chance < 0.5f -> {
                createSwayingParticle(period, random, index)
            }
            chance < 0.7f -> {
                createWobblingParticle(period, random, index)
            }
            chance < 0.8f -> {
                createSpinningParticle(period, random, index)
            }
            else -> {
                createSpinningParticle(period, random, index)
            }
        }
    }

    private fun createFallingParticle(
        period: Float,
        random: Random,
        index: Int
    ) = Particle(
        TYPE_CIRCLE,
        getTimeRange(period, index),
        randomColor(random),
        randomSignedFloat(random),
        randomOffset(random),
        0.1f, 0.4f
    )

    /**
     * Uses the same circle as falling particles but with the scale swapped: 0.4 wide by 0.1 tall
     * instead of 0.1 by 0.4.
     */
    private fun createSwayingParticle(
        period: Float,
        random: Random,
        index: Int
    ) = Particle(
        TYPE_CIRCLE,
        getTimeRange(period, index),
        randomColor(random),
        randomSignedFloat(random),
        randomOffset(random),
        0.4f, 0.1f
    )

    /**
     * Draws the grid mesh at full scale with a fixed colour instead of a random one.
     */
    private fun createSpinningParticle(
        period: Float,
        random: Random,
        index: Int
    ) = Particle(
        TYPE_SPIN,
        getTimeRange(period, index),
        TRANSPARENT_COLOR_HACK,
        randomSignedFloat(random),
        randomOffset(random),
        1.0f, 1.0f
    )

    private fun createWobblingParticle(
        period: Float,
        random: Random,
        index: Int
    ) = Particle(
        TYPE_WAVE,
        getTimeRange(period, index),
        randomColor(random),
        randomSignedFloat(random),
        randomOffset(random),
        0.1f, 0.4f
    )

    /**
     * Integer division pairs the indices. Index 1 gets 0..0.0667, indices 2 and 3 both get
     * 0.0667..0.1333, and index 30 gets 1.0..1.0667.
     */
    private fun getTimeRange(period: Float, index: Int) =
        (period * (index / 2))..(period * (1 + (index / 2)))

    /**
     * Range is -1 up to, but not including, 1.
     */
    private fun randomSignedFloat(random: Random) = (random.nextFloat() * 2.0f) - 1.0f

    /**
     * 18/16 = 1.125, so the result lies in [-0.5625, 0.5625).
     */
    private fun randomOffset(random: Random) = (random.nextFloat() * 18.0f / 16.0f) - 0.5625f

    private fun randomColor(random: Random) =
        if (random.nextBoolean()) Color.GRAY else Color.BLACK

    private fun createStaticPiece(width: Float, index: Int): StaticPiece {
        return StaticPiece(
            index, 0f, Color.BLACK,
            buildKeyframes(width, index)
        )
    }

    /**
     * Example for index 2: the start is (0.02 - 0.96, -3 - 1) = (-0.94, -4). The end moves 0.005
     * further left and up by width, giving (-0.945, 9) when width is 13.
     */
    private fun buildKeyframes(width: Float, index: Int): List<Waypoint> {
        val y = START_Y - 0.5f * index
        val x = index / 100.0f - CONFETTI_WIDTH
        return listOf(
            Waypoint(0f, PointF(x, y), 1f, 3.3f),
            Waypoint(1f, PointF(x - CONFETTI_SPACING, width + y), 1f, 3.3f)
        )
    }
}
