/*
 * Passes a fixed vertex count of 4 to ArrayDrawCall together with the caller's first and count.
 */
package app.media4

class QuadVertexDef( first: Int, count: Int ) : ArrayDrawCall(
        VERTEX_COUNT, first, count )
{
    companion object
    {
        const val VERTEX_COUNT = 4
    }
}
