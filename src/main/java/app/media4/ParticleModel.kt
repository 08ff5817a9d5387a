/*
 * A base for models that write vertex data into an array at an offset. dataSize is vertexCount
 * times vertexStride.
 */
package app.media4

abstract class ParticleModel<V : VertexDef>(val vertexDef: V) {
    abstract fun buildVertexData(data: FloatArray, offset: Int): DrawCall

    abstract val vertexCount: Int

    abstract val vertexStride: Int

    val dataSize: Int
        get() = vertexCount * vertexStride
}
