package app.media4

class QuadVertexFormat : VertexDef {
    override val vertexCount = 4
    /**
     * The stride follows vertexCount: 4 × 4 = 16.
     */
    override val stride: Int = 4 * vertexCount

    companion object
}
