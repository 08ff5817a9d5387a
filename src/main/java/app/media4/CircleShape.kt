package app.media4

import android.graphics.PointF
import app.gl.GlUtils

/**
 * segments is the vertex count, drawn as a triangle fan.
 */
class CircleShape(private val center: PointF, private val radius: Float, private val segments: Int) : ParticleModel<Vertex2D>(Vertex2D()) {
    private val vertexCount: Int

    init {
        vertexCount = getVertexDef().getVertexCount()
    }

    override fun getVertexStride(): Int {
        return vertexCount
    }

    override fun buildVertexData(floatArray: FloatArray, offset: Int): Drawable2 {
        val vertices = GlUtils.circleVertices(center.x, center.y, radius, getVertexCount())

        // Fails if the generated floats do not match the reserved size, instead of writing too few
        // or past the range.
        if (vertices.size != getDataSize()) {
            throw IllegalArgumentException("Invalid circle segment size ${vertices.size}, expected ${getDataSize()}")
        }

        for (i in 0 until getDataSize()) {
            floatArray[offset + i] = vertices[i]
        }

        return TriangleFan(offset / getVertexStride(), getVertexCount())
    }

    override fun getVertexCount(): Int {
        return segments
    }
}
