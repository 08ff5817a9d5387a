/*
 * Animates a comic-style burst: five panels and four outline sprites, all drawn from one vertex
 * batch with the dot/color shader. The constructor builds the batch and fixes each element's
 * keyframe path. For a given time, onDraw asks each ComicPiece or OutlineSprite for a transform
 * built from the projection matrix and its interpolated waypoint. It then sets texture, colors and
 * that matrix on the program and executes the element's primitive. Pieces are drawn three times at
 * nested sizes and outlines twice, so colors and matrix are set before every execute call.
 */
package app.media4

import android.graphics.PointF
import android.opengl.Matrix

class ComicEffect(comicShader: DotColorProgram,
                  private val fillLayer: Int,
                  private val outlineLayer: Int) : ShaderEffect<DotColorProgram, QuadVertexFormat>(comicShader) {
    /**
     * Holds four shapes in insertion order: indices 0 to 2 are the thickened quads used by the
     * pieces, and index 3 is the square used by every outline sprite.
     */
    private val batch: DrawBatch<QuadVertexFormat>
    private val pieces: List<ComicPiece>
    private val outlines: List<OutlineSprite>

    override val shape: DrawBatch<QuadVertexFormat>
        get() = batch

    init {
        val vertices = VertexBufferBuilder(QuadVertexFormat())
        // Index 0 backs the piece on path1, index 1 those on path2 and path3, and index 2 those on
        // path4 and path5.
        vertices.addShape(ThickenedShape(Quad(-1.09f, -0.32f, 0.87f, -0.74f, 1.07f, 0.25f, -0.85f, 0.8f)))
        vertices.addShape(ThickenedShape(Quad(-1.09f, -0.72f, 0.87f, -0.74f, 1.07f, 0.65f, -0.85f, 0.7f)))
        vertices.addShape(ThickenedShape(Quad(-1.09f, -0.56f, 1.09f, -0.56f, 0.94f, 0.56f, -0.89f, 0.56f)))

        vertices.addShape(QuadShape(-0.5f, -0.5f, 1f, 1f, 0f))
        batch = vertices.build()

        // Each waypoint is (time, position, scale, rotation in degrees). Scale stays 0 until 0.29,
        // so the piece collapses to a point. It then reaches 1.9 at 0.39, dips to 1.4 at 0.48,
        // rises to 1.6 at 0.58 and is back to 0 by 0.80, while x shifts only 0.05.
        val path1 = listOf(
                Waypoint(0f, PointF(1f, -0.2f), 0f, 0f),
                Waypoint(0.29f, PointF(1f, -0.2f), 0f, 0f),
                Waypoint(0.29f + 0.10f, PointF(0.95f, -0.2f), 1.9f, 0f),
                Waypoint(0.58f - 0.10f, PointF(0.95f, -0.2f), 1.4f, 0f),
                Waypoint(0.58f, PointF(0.95f, -0.2f), 1.6f, 0f),
                Waypoint(0.80f, PointF(1f, -0.2f), 0f, 0f),
                Waypoint(1f, PointF(1f, -0.2f), 0f, 0f)
        )
        val path2 = listOf(
                Waypoint(0f, PointF(0.3f, -0.6f), 0f, -46f),
                Waypoint(0.23f, PointF(0.3f, -0.6f), 0f, -46f),
                Waypoint(0.23f + 0.11f, PointF(0.3f, -0.46f), 1.2f, -46f),
                Waypoint(0.34f + 0.06f, PointF(0.3f, -0.46f), 1f, -46f),
                Waypoint(0.34f + 0.16f, PointF(0.3f, -0.46f), 1.1f, -46f),
                Waypoint(0.8f, PointF(0.3f, -0.6f), 0f, -46f),
                Waypoint(1f, PointF(0.3f, -0.6f), 0f, -46f)
        )
        val path3 = listOf(
                Waypoint(0f, PointF(-0.82f, 0.6f), 0f, -34f),
                Waypoint(0.29f, PointF(-0.82f, 0.6f), 0f, -34f),
                Waypoint(0.29f + 0.10f, PointF(-0.82f, 0.47f), 1.7f, -34f),
                Waypoint(0.39f + 0.11f, PointF(-0.82f, 0.47f), 1.3f, -34f),
                Waypoint(0.55f, PointF(-0.82f, 0.47f), 1.5f, -34f),
                Waypoint(0.8f, PointF(-0.82f, 0.6f), 0f, -34f),
                Waypoint(1f, PointF(-0.82f, 0.6f), 0f, -34f)
        )
        // The first two keys share time 0, so this piece starts growing at once, while path5 waits
        // only until 0.05. Both come in from x = ±1.5 toward the middle.
        val path4 = listOf(
                Waypoint(0f, PointF(-1.5f, -0.5f), 0f, 0f),
                Waypoint(0f, PointF(-1.5f, -0.5f), 0f, 0f),
                Waypoint(0f + 0.15f, PointF(-0.6f, -0.23f), 1.3f, 0f),
                Waypoint(0.10f + 0.15f, PointF(-0.6f, -0.30f), 0.9f, 0f),
                Waypoint(0.35f, PointF(-0.6f, -0.25f), 1.2f, 0f),
                Waypoint(0.8f, PointF(-1.5f, -0.5f), 0f, 0f),
                Waypoint(1f, PointF(-1.5f, -0.5f), 0f, 0f)
        )
        val path5 = listOf(
                Waypoint(0f, PointF(1.5f, 0.55f), 0f, 0f),
                Waypoint(0f + 0.05f, PointF(1.5f, 0.55f), 0f, 0f),
                Waypoint(0.05f + 0.11f, PointF(0.5f, 0.21f), 1.3f, 0f),
                Waypoint(0.27f, PointF(0.5f, 0.30f), 0.9f, 0f),
                Waypoint(0.27f + 0.11f, PointF(0.5f, 0.22f), 1.2f, 0f),
                Waypoint(0.8f, PointF(1.5f, 0.55f), 0f, 0f),
                Waypoint(1f, PointF(1.5f, 0.55f), 0f, 0f)
        )
        // The first argument is the index of the shape in the batch.
        pieces = listOf(
                ComicPiece(2, 1f, 1f, 0xFFFF4422.toInt(), path4),
                ComicPiece(2, 1f, 1f, 0xFFFF4422.toInt(), path5),
                ComicPiece(1, 1f, 1f, 0xFFFFFF22.toInt(), path2),
                ComicPiece(1, 1f, 1f, 0xFFFFFF22.toInt(), path3),
                ComicPiece(0, 1f, 1f, 0xFF2299FF.toInt(), path1)
        )
        // All sprites use batch index 3 and pop briefly. With the default length 0.16, the first
        // is hidden until 0.13, peaks at 0.80 at 0.17 and is gone by 0.29. The last passes length
        // 0.29, so it lasts from 0.4 to 0.69.
        outlines = listOf(
                OutlineSprite(3, buildWaypoints(0.13f, PointF(-0.08f, -0.06f), 0.80f, 10f)),
                OutlineSprite(3, buildWaypoints(0.13f + 0.17f, PointF(-0.38f, -0.35f), 0.5f, -1f)),
                OutlineSprite(3, buildWaypoints(0.14f + 0.17f, PointF(0.19f, 0.13f), 0.60f, -8f)),
                OutlineSprite(3, buildWaypoints(0.4f, PointF(-0.1f, 0.04f), 1.3f, 0f, 0.16f + 0.13f))
        )
    }

    /**
     * Builds a five-key pulse at a fixed position and rotation: scale 0 at time 0 and at start,
     * peakScale a quarter of the way into length, and 0 again at start + length and at 1. The keys
     * stay in ascending time only while start + length ≤ 1.
     */
    private fun buildWaypoints(start: Float, position: PointF, peakScale: Float, rotation: Float, length: Float = 0.16f): List<Waypoint> {
        return listOf(
                Waypoint(0f, position, 0f, rotation),
                Waypoint(start, position, 0f, rotation),
                Waypoint(start + length * 0.25f, position, peakScale, rotation),
                Waypoint(start + length, position, 0f, rotation),
                Waypoint(1f, position, 0f, rotation)
        )
    }

    /**
     * Per piece there are three passes on the same primitive: white at the outer size with the
     * fill texture, black at the middle size, then the piece color at the inner size. Successive
     * sizes differ by 0.025 and then 0.005 per side, times the waypoint scale.
     */
    override fun onDraw(time: Float) {
        for (piece in pieces) {
            shaderProgram.setTexture(fillLayer)
            // -1 is 0xFFFFFFFF, opaque white; the same value sets both dot and base color.
            shaderProgram.setDotColor(-1)
            shaderProgram.setColor(-1)
            shaderProgram.setMatrix(piece.getOuterMatrix(projectionMatrix, time))
            shape.execute(piece.primitive)

            shaderProgram.setDotColor(0xFF000000.toInt())
            shaderProgram.setColor(0xFF000000.toInt())
            shaderProgram.setMatrix(piece.getMiddleMatrix(projectionMatrix, time))
            shape.execute(piece.primitive)


            shaderProgram.setTexture(fillLayer)
            shaderProgram.setDotColor(piece.color)
            shaderProgram.setColor(piece.color)
            shaderProgram.setMatrix(piece.getInnerMatrix(projectionMatrix, time))
            shape.execute(piece.primitive)
        }

        // Outline sprites use the outline texture with a fully transparent base color. The passes
        // differ only in dot color and size: black at 1.00, then white at 1.02.
        for (outline in outlines) {
            shaderProgram.setTexture(outlineLayer)
            shaderProgram.setDotColor(0xFF000000.toInt())
            shaderProgram.setColor(0x00000000)
            shaderProgram.setMatrix(outline.getFillMatrix(projectionMatrix, time))
            shape.execute(outline.primitive)

            shaderProgram.setTexture(outlineLayer)
            shaderProgram.setDotColor(-1)
            shaderProgram.setColor(0x00000000)
            shaderProgram.setMatrix(outline.getOutlineMatrix(projectionMatrix, time))
            shape.execute(outline.primitive)
        }
    }

    class ComicPiece(val primitive: Int,
                     width: Float,
                     height: Float,
                     val color: Int,
                     private val waypoints: List<Waypoint>) {
        /**
         * Scratch matrix shared by all three getters. Each call overwrites and returns this same
         * array, so the result must be used before the next call on this piece, as onDraw does by
         * passing it to setMatrix.
         */
        private val matrix = FloatArray(16)
        /**
         * Half of width and height: with the width 1 every piece uses, outer is 0.5, middle 0.475
         * and inner 0.47.
         */
        private val outerSize = PointF(width / 2f, height / 2f)
        private val middleSize = PointF((width - 0.05f) / 2f, (height - 0.05f) / 2f)
        private val innerSize = PointF((width - 0.05f - 0.01f) / 2f, (height - 0.05f - 0.01f) / 2f)


        /**
         * Copies the viewport into the scratch matrix, then post-multiplies translate, scale and
         * rotate. A vertex is therefore rotated first, then scaled by size times the waypoint
         * scale, then moved to the waypoint position. For example, at path1's peak the outer x
         * scale is 0.5 × 1.9 = 0.95.
         */
        private fun applyTransform(matrixViewport: FloatArray, time: Float, size: PointF): FloatArray {
            matrixViewport.copyInto(matrix, 0, 0, matrix.size)
            val waypoint = AnimationMath.interpolateWaypoint(waypoints, time, InterpolationOptions(smoothPosition = true))

            Matrix.translateM(matrix, 0, waypoint.pos.x, waypoint.pos.y, 0f)
            Matrix.scaleM(matrix, 0, size.x * waypoint.scale.x, size.y * waypoint.scale.y, 1f)
            if (waypoint.rotation != 0f) {
                Matrix.rotateM(matrix, 0, waypoint.rotation, 0f, 0f, 1f)
            }
            return matrix
        }

        fun getInnerMatrix(matrixViewport: FloatArray, time: Float): FloatArray {
            return applyTransform(matrixViewport, time, innerSize)
        }

        fun getMiddleMatrix(matrixViewport: FloatArray, time: Float): FloatArray {
            return applyTransform(matrixViewport, time, middleSize)
        }

        fun getOuterMatrix(matrixViewport: FloatArray, time: Float): FloatArray {
            return applyTransform(matrixViewport, time, outerSize)
        }
    }

    class OutlineSprite(val primitive: Int, private val waypoints: List<Waypoint>) {
        private val matrix = FloatArray(16)

        /**
         * Same transform order as ComicPiece.applyTransform, but the waypoint scale is multiplied
         * by a thickness rather than half sizes, and the result goes into this sprite's own
         * scratch matrix.
         */
        private fun applyTransform(matrixViewport: FloatArray, time: Float, thickness: Float): FloatArray {
            matrixViewport.copyInto(matrix, 0, 0, matrix.size)
            val waypoint = AnimationMath.interpolateWaypoint(waypoints, time, InterpolationOptions(smoothPosition = true))

            Matrix.translateM(matrix, 0, waypoint.pos.x, waypoint.pos.y, 0f)
            Matrix.scaleM(matrix, 0, waypoint.scale.x * thickness, waypoint.scale.y * thickness, 1f)
            if (waypoint.rotation != 0f) {
                Matrix.rotateM(matrix, 0, waypoint.rotation, 0f, 0f, 1f)
            }
            return matrix
        }

        fun getOutlineMatrix(matrixViewport: FloatArray, time: Float): FloatArray {
            return applyTransform(matrixViewport, time, 1.02f)
        }

        fun getFillMatrix(matrixViewport: FloatArray, time: Float): FloatArray {
            return applyTransform(matrixViewport, time, 1.00f)
        }
    }
}
