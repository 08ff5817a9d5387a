/*
 * Produces the vertices of an optionally rotated rectangle for VertexBufferBuilder. It writes them
 * into the shared float array and returns a triangle-fan draw call over its four corners.
 */
package app.media4

import app.gl.GlUtils

class RectShape(
        private val startX: Float,
        private val startY: Float,
        private val width: Float,
        private val height: Float,
        private val rotation: Float )
    : ParticleModel<Vertex2D>( Vertex2D())
{
    /**
     * vertexCount holds the definition's getComponentCount and is reported as getVertexStride.
     */
    @Suppress("PrivatePropertyName")
    private val floatsPerVertex = vertexDef.getComponentCount()

    @Suppress("PrivatePropertyName")
    private val cornerCount = 4

    /**
     * Builds an unrotated rectangle by passing rotation 0.
     */
    constructor( startX: Float, startY: Float, width: Float, height: Float )
            : this( startX, startY, width, height, 0f )

    override val vertexStride: Int get() = floatsPerVertex

    /**
     * Copies dataSize floats of generated corners into floatArray at offset, so the array needs
     * room for offset + dataSize. The fan's first vertex is the float offset divided by the
     * stride, e.g. offset 8 with 2 floats per vertex gives vertex 4.
     */
    override fun buildVertexData( floatArray: FloatArray, offset: Int ) : DrawCall
    {
        val vData = GlUtils.rotatedRectangleVertices( startX, startY, width, height, rotation )

        val dataSize = this.dataSize
        // The guard keeps an empty shape from writing a float, since the loop checks its bound
        // only after the first copy.
        if ( dataSize > 0 )
        {
            var i = 0
            while (true) {
                floatArray[offset + i] = vData[i]
                i++
                if ( i >= dataSize )
                    break
            }
        }

        return TriangleFan(offset / vertexStride, vertexCount )
    }

    override val vertexCount: Int get() = cornerCount
}
