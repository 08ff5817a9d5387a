package app.media4

/**
 * Wraps a 2D [shape] and writes, for each of its vertices, the original
 * position followed by that position mapped from -1..1 to 0..1 and scaled by
 * [thickness]. [minThickness] must be smaller than [thickness].
 */
class ThickenedShape : ParticleModel<QuadVertexFormat> {

    private val shape: ParticleModel<Vertex2D >
    private val thickness: Float

    private val dataVertexCount: Int
    private val indexCount: Int

    constructor(
            shape: ParticleModel<Vertex2D >,
            minThickness : Float,
            thickness :  Float
    ) : super(QuadVertexFormat()) {
        this.shape = shape
        this.thickness = thickness
        // Throws IllegalArgumentException unless minThickness < thickness. The one-argument
        // constructor uses 0 and 1.
        require(minThickness < thickness)
        // The stride comes from the vertex format, while the vertex count comes from the wrapped
        // shape.
        dataVertexCount = vertexDef.getComponentCount()
        indexCount = shape.vertexCount
    }

    constructor(shape: ParticleModel<Vertex2D >) : this(shape, 0f, 1f)

    override val vertexStride: Int
        get() = dataVertexCount

    override val vertexCount: Int
        get() = indexCount

    override fun buildVertexData(
            floatArray: FloatArray,
            startIndex: Int
    ): DrawCall {

        var i = startIndex
        // The wrapped shape's data is rebuilt into a fresh array on every call.
        val originVertexData = FloatArray(shape.dataSize)
        val originIndexData = shape.buildVertexData(originVertexData, 0)
        for (j in 0 until shape.vertexCount) {
            // The backing shape stores two floats (x, y) per vertex.
            val x = originVertexData[j * 2 + 0]
            val y = originVertexData[j * 2 + 1]

            val thickness = thickness

            // Four floats are written per vertex, so floatArray needs 4 * vertexCount free slots
            // from startIndex.
            floatArray[i++] = x
            floatArray[i++] = y
            // x = -1 maps to 0 and x = 1 maps to thickness. With thickness 1, x = 0.5 gives 0.75.
            floatArray[i++] = (x + 1f) / 2f * thickness
            floatArray[i++] = (y + 1f) / 2f * thickness

        }

        // Integer division means startIndex should be a multiple of vertexStride.
        return ArrayDrawCall(
                originIndexData.getMode(), startIndex / vertexStride, vertexCount)
    }
}
