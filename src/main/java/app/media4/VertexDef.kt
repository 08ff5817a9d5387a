package app.media4

/**
 * getStride is passed to glVertexAttribPointer, so it is in bytes. Shapes divide offsets by
 * getComponentCount.
 */
interface VertexDef {
    fun getComponentCount(): Int
    fun getStride(): Int
}
