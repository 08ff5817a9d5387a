/*
 * Animates eighteen textured quads as confetti. Each piece gets a colour cycled from four and a
 * waypoint list that drops it from its start point, bounces it, holds it until progress 0.6 and
 * then lets it fall. onDraw binds the texture once and, for each piece in shuffled order, uploads
 * that piece's matrix and colour and draws the single quad.
 */
package app.media4

import android.graphics.PointF
import android.opengl.Matrix

/**
 * Progress at which pieces end their hold and start to fall; it also enters the fall distance, (1
 * - 0.6) × jump, and each jump, -0.6 × 17.5 = -10.5.
 */
private const val FADE_OUT_END = 0.6f

class ConfettiTransition(shaderProgram: ConfettiShaderProgram, private val textureId: Int) : ShaderEffect<ConfettiShaderProgram, QuadVertexFormat>(shaderProgram) {
    class ConfettiPiece(index: Int, private val color: Int, private val waypoints: List<Waypoint>) {
        private val matrix = FloatArray(16)

        fun getColor(): Int {
            return color
        }

        /**
         * Translate, scale, then rotate, so the piece spins about its own centre; the returned
         * array is overwritten by the next call on this piece.
         */
        fun computeMatrix(matrixViewport: FloatArray, time: Float): FloatArray {
            matrixViewport.copyInto(matrix, 0, 0, matrix.size)

            val state = AnimationMath.interpolateWaypoint(waypoints, time, InterpolationOptions(false, true, true))

            Matrix.translateM(matrix, 0, state.pos.x, state.pos.y, 0f)
            Matrix.scaleM(matrix, 0, state.scale.x, state.scale.y, 1f)
            Matrix.rotateM(matrix, 0, state.rotation, 0f, 0f, 1f)

            return matrix
        }
    }

    companion object {
        /**
         * For jump -10.5 the drop is -1.26 and the fall -4.2: piece 0 at y 0.81 reaches -0.45,
         * bounces to -0.35, returns and ends at -4.65. The times stay ascending only while delay +
         * 0.36 is under 0.6, so delay must stay below 0.24; the largest delay used is 0.2.
         */
        private fun createWaypoints(delay: Float, origin: PointF, jump: Float, size: Float): List<Waypoint> {
            val waypoints = mutableListOf<Waypoint>()
            val offset = PointF(0f, jump * 0.12f)
            val initial = PointF(origin.x, origin.y + offset.y)
            val bounce = PointF(origin.x, initial.y + 0.1f)
            val fall = PointF(origin.x, initial.y + ((1f - FADE_OUT_END) * jump))

            waypoints.add(Waypoint(0f, origin, size, 16f))
            waypoints.add(Waypoint(delay, origin, size, 16f))
            waypoints.add(Waypoint(0.12f + delay, initial, size, 0f))
            waypoints.add(Waypoint(0.24f + delay, bounce, size, -16f))
            waypoints.add(Waypoint(delay + 0.35999998f, initial, size, 0f))
            waypoints.add(Waypoint(FADE_OUT_END, initial, size, 0f))
            waypoints.add(Waypoint(1f, fall, size, 32f))

            return waypoints
        }

        private fun createPiece(colors: IntArray, index: Int, delay: Float, origin: PointF, size: Float, jump: Float): ConfettiPiece {
            // Cycles the colours by index: with four colours, index 5 gets colors[1].
            val color = colors[index % colors.size]
            val waypoints = createWaypoints(delay, origin, jump, size)
            return ConfettiPiece(
                    index,
                    color,
                    waypoints
            )
        }
    }

    private val vertexBuffer: DrawBatch<QuadVertexFormat>
    private val pieces: MutableList<ConfettiPiece>

    init {
        val builder = VertexBufferBuilder(QuadVertexFormat())
        // One 0.7 quad centred on the origin, scaled for each piece by its size value.
        builder.addShape(QuadShape(-0.35f, -0.35f, 0.7f, 0.7f, 0f))
        vertexBuffer = builder.build()

        val colors = intArrayOf(-1859760, -1582257, -6345911, -2340425)
        pieces = mutableListOf(createPiece(colors, 0, 0f, PointF(0f, 0.81f), 0.6f, -FADE_OUT_END * 17.5f),
                createPiece(colors, 1, 0f, PointF(0.82f, 0.88f), 0.9f, -FADE_OUT_END * 17.5f),
                createPiece(colors, 2, 0.04f, PointF(-0.73f, 0.82f), 0.5f, -FADE_OUT_END * 17.5f),
                createPiece(colors, 3, 0.06f, PointF(-0.38f, 0.97f), 1.1f, -FADE_OUT_END * 17.5f),
                createPiece(colors, 4, 0.11f, PointF(-0.86f, 0.82f), 0.6f, -FADE_OUT_END * 17.5f),
                createPiece(colors, 5, 0.12f, PointF(0.5f, 0.98f), 1.4f, -FADE_OUT_END * 17.5f),
                createPiece(colors, 6, 0.14f, PointF(-0.01f, 1.03f), 0.6f, -FADE_OUT_END * 17.5f),
                createPiece(colors, 7, 0.14f, PointF(-0.65f, 1.25f), 1.4f, -FADE_OUT_END * 17.5f),
                createPiece(colors, 8, 0.15f, PointF(0.59f, 1.3f), 0.9f, -FADE_OUT_END * 17.5f),
                createPiece(colors, 9, 0.15f, PointF(-0.85f, 1.2f), 0.7f, -FADE_OUT_END * 17.5f),
                createPiece(colors, 10, 0.16f, PointF(0f, 1.35f), 1.4f, -FADE_OUT_END * 17.5f),
                createPiece(colors, 11, 0.16f, PointF(0.9f, 1.32f), 1.1f, -FADE_OUT_END * 17.5f),
                createPiece(colors, 12, 0.17f, PointF(0f, 1.7f), 0.8f, -FADE_OUT_END * 17.5f),
                createPiece(colors, 13, 0.18f, PointF(0.82f, 1.77f), 1.1f, -FADE_OUT_END * 17.5f),
                createPiece(colors, 14, 0.19f, PointF(-0.73f, 1.69f), 0.8f, -FADE_OUT_END * 17.5f),
                createPiece(colors, 15, 0.19f, PointF(-0.38f, 1.83f), 1.3f, -FADE_OUT_END * 17.5f),
                createPiece(colors, 16, 0.18f, PointF(0.52f, 1.74f), 1.1f, -FADE_OUT_END * 17.5f),
                createPiece(colors, 17, 0.2f, PointF(-0.86f, 1.66f), 0.9f, -FADE_OUT_END * 17.5f))

        // The random order changes which pieces are drawn later, and so overlap others, each time
        // the transition is built.
        pieces.shuffle()
    }

    override fun onDraw(progress: Float) {
        val shaderProgram = shaderProgram
        val projectionMatrix = projectionMatrix
        val vertexBuffer = shape
        // The texture is bound once for all pieces; only matrix and colour change per draw.
        shaderProgram.bindTexture(textureId)

        pieces.forEach {
            val renderMatrix = it.computeMatrix(projectionMatrix, progress)
            shaderProgram.setMatrix(renderMatrix)
            shaderProgram.setColor(it.getColor())
            vertexBuffer.drawAll()
        }
    }

    override val shape: DrawBatch<QuadVertexFormat> get() {
        return vertexBuffer
    }
}
