/*
 * Fills a slice of a shared float array with one circle's vertices from GlUtils.circleVertices and
 * returns a triangle fan over them, one vertex per segment.
 */
package app.media4

import android.graphics.PointF
import app.gl.GlUtils

class CircleShape(private val center: PointF, private val radius: Float, private val segments: Int) : ParticleModel<Vertex2D>(Vertex2D()) {
    private val floatsPerVertex: Int

    init {
        floatsPerVertex = vertexDef.getComponentCount()
    }

    override val vertexStride: Int get() {
        return floatsPerVertex
    }

    override fun buildVertexData(floatArray: FloatArray, offset: Int): DrawCall {
        val vertices = GlUtils.circleVertices(center.x, center.y, radius, vertexCount)

        // The copy loop below reads dataSize floats, so any other generated length is rejected
        // here.
        if (vertices.size != dataSize) {
            throw IllegalArgumentException("Invalid circle segment size ${vertices.size}, expected ${dataSize}")
        }

        for (i in 0 until dataSize) {
            floatArray[offset + i] = vertices[i]
        }

        // The float offset divided by floats per vertex gives the fan's first vertex: offset 48
        // with 4 floats per vertex starts at vertex 12.
        return TriangleFan(offset / vertexStride, vertexCount)
    }

    override val vertexCount: Int get() {
        return segments
    }
}
