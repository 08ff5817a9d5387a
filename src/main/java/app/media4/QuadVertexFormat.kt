/*
 * Describes four components per vertex; getStride multiplies that by 4, giving 16.
 */
package app.media4

class QuadVertexFormat : VertexDef {
    override fun getComponentCount() = 4
    override fun getStride(): Int = 4 * getComponentCount()

    companion object
}
