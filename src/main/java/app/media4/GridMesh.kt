/*
 * Fills a caller's float array with a narrow zigzag of values and returns a draw call starting at
 * the matching vertex.
 */
package app.media4

class GridMesh : ParticleModel<Vertex2D>(Vertex2D()) {
    private val columns = 10
    override val vertexCount = 30
    override val vertexStride: Int = vertexDef.getComponentCount()

    override fun buildVertexData(floatArray: FloatArray, offset: Int): DrawCall {
        var offset1 = offset
        val textureFraction = 0.8f / columns.toFloat()
        // Runs columns - 1 = 9 times, writing six floats each. The 2nd, 4th and 6th floats step by
        // 0.08 from -0.4 up to 0.4, and the 3rd alternates -0.006 and +0.006.
        for (column in 0 until columns - 1) {
            floatArray[offset1++] = 0f
            floatArray[offset1++] = -0.4f + column.toFloat() * 1f * textureFraction
            floatArray[offset1++] = 0.0f + 0.006f * (column % 2 - 0.5f) * 2f
            floatArray[offset1++] = -0.4f + (column.toFloat() + 1f) * 1f * textureFraction
            floatArray[offset1++] = 0f
            floatArray[offset1++] = -0.4f + (column.toFloat() + 2f) * 1f * textureFraction

        }
        // Uses the unmodified offset, so the first vertex index is the starting float offset
        // divided by the stride.
        return QuadVertexDef(offset / vertexStride, vertexCount)
    }
}
