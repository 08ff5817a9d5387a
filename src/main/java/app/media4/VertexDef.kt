package app.media4

/**
 * getStride is passed to glVertexAttribPointer, so it is in bytes. Shapes divide offsets by
 * getVertexCount.
 */
interface VertexDef {
    fun getVertexCount(): Int
    fun getStride(): Int
}
