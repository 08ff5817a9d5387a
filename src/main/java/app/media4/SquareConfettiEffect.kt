/*
 * Draws 24 square confetti pieces, each with its own color and keyframe path, from a single
 * one-rectangle mesh. Every particle is derived from a fixed-seed Random, so the layout repeats
 * exactly on each run. onDraw sets each particle's matrix and color and draws the whole mesh once
 * per particle.
 */
package app.media4

import android.graphics.PointF
import android.opengl.Matrix
import kotlin.random.Random

class SquareConfettiEffect(shaderProgram: ColorShaderProgram) : ShaderEffect<ColorShaderProgram, Vertex2D>(shaderProgram) {
    private val mesh: DrawBatch<Vertex2D>
    private val particles: List<ConfettiParticle>

    override val shape: DrawBatch<Vertex2D>
        get() = mesh

    init {
        val vertices = VertexBufferBuilder(Vertex2D())
        // Square from -1/8 to 1/8, side 0.25.
        vertices.addShape(RectShape(-1f/8f, -1f/8f, 2f/8f, 2f/8f))
        mesh = vertices.build()

        val colors = intArrayOf(0xFFDC49B7.toInt(), 0xFFE7DB4F.toInt(), 0xFF9F2B49.toInt(), 0xFFE39F50.toInt(), 0xFFD6BDBF.toInt())
        // Seed 13 fixes the sequence. createParticle consumes values in a set order, so adding or
        // reordering a draw changes every later particle.
        val random = Random(13)

        particles = (1..24).map { i ->
            createParticle(random, colors, i)
        }.toList()
    }

    /**
     * Scale is 0 until time1, peaks at time2 and is back to 0 at time3, while rotation keeps
     * rising to 3 × spin by time 1.
     */
    private fun buildPath(time1: Float, pos1: PointF, time2: Float, pos2: PointF, time3: Float, pos3: PointF, scale: Float, spin: Float): List<Waypoint> {
        return listOf(
            Waypoint(0f, pos1, 0f, 0f),
            Waypoint(time1, pos1, 0f, 0f),
            Waypoint(time2, pos2, scale, spin),
            Waypoint(time3, pos3, 0f, spin * 2f),
            Waypoint(1f, pos3, 0f, spin * 3f)
        )
    }

    private fun createParticle(random: Random, colors: IntArray, laundryInt: Int): ConfettiParticle {
        // Indices 1 to 24 stagger the starts: particle 1 begins at 0.01 and particle 24 at 0.24.
        // Each peaks 0.25 later and vanishes up to 0.5 after that, so time3 stays below 1.
        val time1 = laundryInt / 100f
        val time2 = time1 + 0.25f
        val time3 = time2 + random.nextFloat() * 0.5f

        // x falls in [-1, 1) and y in [-9/16, 9/16).
        val pos1 = PointF(random.nextFloat() * 2f - 1f, random.nextFloat() * 9f/8f - 9f/16f)
        val pos2 = PointF(random.nextFloat() * 2f - 1f, random.nextFloat() * 9f/8f - 9f/16f)
        val pos3 = PointF(random.nextFloat() * 2f - 1f, random.nextFloat() * 9f/8f - 9f/16f)

        // Indices 1 to 16 peak between 1.8 and 2.8. From 17 on the scale is (i - 17) / 8 + 5, so
        // 17 gives 5.0 and 24 gives 5.875.
        val scale = if (laundryInt < 17) (random.nextFloat() + 1.8f) else (laundryInt - 25 + 8f) / 8f + 5f
        // Magnitude is 75 to 120 degrees; nextInt(2) picks the sign, with 0 giving -1 and 1 giving
        // +1.
        val spin = (random.nextFloat() * 45f + 75f) * (2 * random.nextInt(2) - 1)

        // Colors repeat every five indices: index 1 takes the second color, index 5 the first.
        val color = colors[laundryInt % colors.size]
        val waypoints: List<Waypoint> = buildPath(time1, pos1,time2, pos2, time3, pos3, scale, spin)
        return ConfettiParticle(laundryInt, color, waypoints)
    }

    override fun onDraw(time: Float) {
        for (particle in particles) {
            val matrix = particle.getMatrix(projectionMatrix, time)
            shaderProgram.setMatrix(matrix)
            shaderProgram.setColor(particle.color)
            mesh.drawAll()
        }
    }

    class ConfettiParticle(index: Int, val color: Int, private val waypoints: List<Waypoint>) {

        private val matrix = FloatArray(16)

        fun getMatrix(matrixViewport: FloatArray, time: Float): FloatArray {
            matrixViewport.copyInto(matrix, 0, 0, matrix.size)
            val waypoint = AnimationMath.interpolateWaypoint(waypoints, time, InterpolationOptions(smoothPosition = true))

            Matrix.translateM(matrix, 0, waypoint.pos.x, waypoint.pos.y, 0f)
            // 0.125f is the default size
            Matrix.scaleM(matrix, 0, waypoint.scale.x, waypoint.scale.y, 1f)
            Matrix.rotateM(matrix, 0, waypoint.rotation, 0f, 0f, 1f)
            return matrix
        }
    }
}
