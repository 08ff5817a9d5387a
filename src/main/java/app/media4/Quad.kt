/*
 * Supplies a four-corner shape whose corners are written as x,y pairs in the order given and drawn
 * as one triangle fan.
 */
package app.media4

class Quad(
    private val x1: Float,
    private val y1: Float,
    private val x2: Float,
    private val y2: Float,
    private val x3: Float,
    private val y3: Float,
    private val x4: Float,
    private val y4: Float
) : ParticleModel<Vertex2D>(Vertex2D()) {
    override val vertexCount = 4

    override val vertexStride = vertexDef.getComponentCount()

    override fun buildVertexData(floatArray: FloatArray, vertexOffset: Int): DrawCall {
        var offset = vertexOffset
        floatArray[offset++] = x1
        floatArray[offset++] = y1

        floatArray[offset++] = x2
        floatArray[offset++] = y2

        floatArray[offset++] = x3
        floatArray[offset++] = y3

        floatArray[offset++] = x4
        floatArray[offset++] = y4

        // vertexOffset counts floats, so dividing by the per-vertex float count gives the first
        // vertex index; with two components, offset 8 means vertex 4.
        return TriangleFan(vertexOffset / vertexStride, vertexCount)
    }
}
