/*
 * Writes three corner points as x,y pairs into a shared float array and returns a draw call for
 * those three vertices.
 */
package app.media4

import android.graphics.PointF

class Triangle(
    private val p1: PointF,
    private val p2: PointF,
    private val p3: PointF
) : ParticleModel<Vertex2D>(Vertex2D()) {
    override val vertexCount = 3

    override val vertexStride = vertexDef.getComponentCount()

    override fun buildVertexData(floatArray: FloatArray, vertexOffset: Int): DrawCall {
        var offset = vertexOffset
        floatArray[offset++] = p1.x
        floatArray[offset++] = p1.y

        floatArray[offset++] = p2.x
        floatArray[offset++] = p2.y

        floatArray[offset++] = p3.x
        floatArray[offset++] = p3.y

        // The float offset divided by the per-vertex float count gives the index of the first
        // vertex.
        return QuadVertexDef(vertexOffset / vertexStride, vertexCount)
    }
}
