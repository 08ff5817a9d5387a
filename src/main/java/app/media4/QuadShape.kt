/*
 * Writes one textured rectangle as four vertices into a shared float array and returns a triangle
 * fan over them; startAngle and sweep go to GlUtils.texturedRectangleVertices.
 */
package app.media4

import app.gl.GlUtils

class QuadShape(private val x: Float, private val y: Float, private val width: Float, private val height: Float, unusedAngle: Float, private val startAngle: Float, private val sweep: Float) : ParticleModel<QuadVertexFormat>(QuadVertexFormat()) {
    /**
     * Defaults startAngle to 0 and sweep to 1.
     */
    constructor(x: Float, y: Float, width: Float, height: Float, angle: Float) : this(x, y, width, height, angle, 0f, 1f)

    private val floatsPerVertex: Int
    private val cornerCount: Int

    init {
        floatsPerVertex = vertexDef.getComponentCount()
        cornerCount = 4
    }

    override val vertexStride: Int get() {
        return floatsPerVertex
    }

    override fun buildVertexData(floatArray: FloatArray, offset: Int): DrawCall {
        val quadVertexArray = GlUtils.texturedRectangleVertices(x, y, width, height, startAngle, sweep)
        val size = dataSize

        // Copies dataSize floats without the length check CircleShape makes.
        for (i in 0 until size) {
            floatArray[offset + i] = quadVertexArray[i]
        }

        // The offset in floats divided by floats per vertex gives the fan's first vertex.
        return TriangleFan(offset / vertexStride, vertexCount)
    }

    override val vertexCount: Int get() {
        return cornerCount
    }
}
