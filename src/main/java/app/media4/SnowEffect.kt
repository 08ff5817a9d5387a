/*
 * Draws a full-frame black quad with a time-dependent vignette, then a set of flakes, each drawn
 * only during its own slice of the normalised time. The flakes are generated once from a fixed
 * seed, so every instance gets the same layout. The texture is set and the vignette switched off
 * before the flake pass.
 */
package app.media4

import android.opengl.Matrix
import kotlin.math.abs
import kotlin.random.Random

class SnowEffect(
    colorOrTextureShader: ComicProgram,
    private val color: Int
) : ShaderEffect<ComicProgram, QuadVertexFormat>(colorOrTextureShader) {

    private val pipeline: DrawBatch<QuadVertexFormat> = VertexBufferBuilder(QuadVertexFormat()).run {
        addShape(QuadShape(-1f, -0.57f, 2f, 2 * 0.57f, 0f))
        addShape(ThickenedShape(GridMesh()))
        build()
    }

    class Snowflake(
        private val id: Int,
        private val timeRange: ClosedRange<Float>,
        private val color: Int,
        private val x: Float,
        private val y: Float,
        private val scaleX: Float,
        private val scaleY: Float
    ) {
        private val matrix = FloatArray(16)

        fun getColor() = color
        fun getId() = id

        fun isVisibleAt(time: Float) = time in timeRange

        /**
         * The matrix is the viewport translated to the flake position and then scaled. It is
         * written into this flake's own array, which each call overwrites.
         */
        fun buildMatrix(matrixViewport: FloatArray, t: Float): FloatArray {
            matrixViewport.copyInto(matrix, 0, 0, matrix.size)

            matrix.also {
                Matrix.translateM(it, 0, x, y, 0f)
                Matrix.scaleM(it, 0, scaleX, scaleY, 1f)
            }

            return matrix
        }
    }

    private val flakes =
        ArrayList<Snowflake>().run {
            val rand = Random(100)

            fun nextSignedFloat() = rand.nextFloat() * 2f - 1f
            fun nextDrift() = (rand.nextFloat() * 2f - 1f) * 0.4f
            // Pairs of indices share a slot of length step: index 1 gets 0..0.08, indices 2 and 3
            // get 0.08..0.16, and index 25 gets 0.96..1.04.
            fun timeRangeFor(step: Float, index: Int) =
                (index / 2).let { floor ->
                    (step * floor)..(step * (floor + 1))
                }

            val step = 1f / 25 * 2f

            for (index in 1..25) {
                add(
                    Snowflake(
                        1,
                        timeRangeFor(step, index),
                        0xaaaaaaaa.toInt(),
                        nextSignedFloat(),
                        nextDrift(),
                        1f,
                        1f
                    )
                )
            }

            this
        }

    override fun onDraw(time: Float) {
        val warp = abs(0.5f - time) * 10.0f
        val vig = warp * warp * warp
        // The distance from mid-time is scaled by 10 and cubed, and anything above 0.5 is damped
        // tenfold. At time 0.4, warp is 1, vig is 1 and skip is 0.55; at time 0.45, skip stays
        // 0.125.
        val skip = if (vig > 0.5f) (vig - 0.5f) / 10.0f + 0.5f else vig

        shaderProgram.setVignette(true, skip)
        shaderProgram.setMatrix(projectionMatrix)
        shaderProgram.setColor(0xff000000.toInt())
        shape.execute(0)

        shaderProgram.setTexture(color)
        shaderProgram.setVignette(false)

        val snowflakes = flakes.filter { it.isVisibleAt(time) }

        snowflakes.forEach {

            val matrix = it.buildMatrix(projectionMatrix, time)

            shaderProgram.setMatrix(matrix)
            shaderProgram.setColor(it.getColor())

            shape.execute(it.getId())
        }
    }

    override val shape get() = pipeline
}
