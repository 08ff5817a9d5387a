/*
 * Draws sixteen coloured confetti strips that slide diagonally across the viewport. The shape is
 * one rounded bar, built once and shared, and each Piece supplies its own matrix and colour for
 * every frame. onDraw loops over the pieces in index order, sets the matrix from the projection
 * matrix and normalized time, sets the colour, and redraws the same batch. The pieces are
 * staggered in start time and vertical position, and all are turned 30 degrees.
 */
package app.media4

import android.graphics.PointF
import android.opengl.Matrix
import kotlin.math.sin
import kotlin.math.tan

class ConfettiEffect(
        shaderProgram: ColorShaderProgram
) : ShaderEffect<ColorShaderProgram, Vertex2D>(shaderProgram) {

    override val shape: DrawBatch<Vertex2D> = with(VertexBufferBuilder(Vertex2D())) {
        // The bar body spans x from -4.5 to 4.5. Its height of 0.1735 equals the row gap used in
        // create, so neighbouring strips touch.
        addShape(RectShape(-4.5f, -0.08675f, 9f, 0.1735f))
        // The end caps are arcs whose radius is half the bar height. Each is drawn with 20
        // segments, one on the left end and one on the right.
        addShape(ArcShape(PointF(-4.5f, 0f), 0.08675f, 180f, 360f, 20))
        addShape(ArcShape(PointF(4.5f, 0f), 0.08675f, 0f, 180f, 20))
        build()
    }

    private val pieces: List<Piece>

    init {
        val colors = intArrayOf(
                0xff00a924.toInt(),
                0xffe9d502.toInt(),
                0xffff8b00.toInt(),
                0xffda3a18.toInt(),
                0xffa0f5f0.toInt())
        // Colours cycle by index modulo 5, so piece 5 gets the same colour as piece 0.
        pieces = (0 until 16).map { i ->
            Piece.create(i, colors[i % colors.size])
        }
    }

    override fun onDraw(normalizedTime: Float) {
        for (piece in pieces) {
            shaderProgram.setMatrix(piece.computeMatrix(projectionMatrix, normalizedTime))
            shaderProgram.setColor(piece.color)

            shape.drawAll()
        }
    }

    class Piece(
            private val x: Float,
            private val y: Float,
            val color: Int,
            private val index: Int
    ) {

        private val matrix = FloatArray(16)

        fun computeMatrix(matrixViewport: FloatArray, time: Float): FloatArray {
            // The projection matrix is copied into this piece's own buffer. The returned array is
            // reused on the next call.
            val matrix = matrixViewport.copyInto(this.matrix, 0, 0, this.matrix.size)

            // Pieces start one after another, spread over the first quarter of the animation.
            val startTime = index.toFloat() / 16f * 0.25f
            val duration = 0.75f

            // Worked example: index 8 starts at 0.125, so at time 0.5 p = 0.375 / 0.75 = 0.5. The
            // clamp holds p at 0 before the start and at 1 after time 0.875.
            val p = ((time - startTime) / duration).coerceIn(0f, 1f)
            val s = AnimationMath.smoothstep(p)

            val dx = s * 12f
            val cx = x - dx

            // The rotation comes before the translation, so the x slide runs along the 30 degree
            // axis.
            Matrix.rotateM(matrix, 0, 30f, 0f, 0f, 1f)
            Matrix.translateM(matrix, 0, cx, y, 0f)

            return matrix
        }

        companion object {
            fun create(
                    index: Int,
                    color: Int
            ): Piece {
                val segmentStart = Math.PI.toFloat() / 6f
                val diamondWidth = 0.5625f
                val gap = 0.1735f

                // This centres the rows on zero. Index 0 gives py = 7.5 * 0.1735 ≈ 1.30 and index
                // 15 gives ≈ -1.30.
                val py = -(index.toFloat() - 16f / 2f + 0.5f) * gap

                val sin30 = sin(segmentStart).toDouble()
                val tan30 = tan(segmentStart).toDouble()

                // The -py/tan30 term shifts each row so the starts line up on a slanted edge.
                // Example for index 0: 1.125 - 2.254 + 4.5 + 0.1735 ≈ 3.54.
                val startX = diamondWidth / sin30.toFloat() - py / tan30.toFloat() + 4.5f + gap

                return Piece(startX, py, color, index)
            }
        }
    }
}
