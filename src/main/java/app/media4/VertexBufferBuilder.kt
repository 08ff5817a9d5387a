/*
 * Packs the vertices of several shapes into one float array and uploads it once as a static GL
 * buffer. It returns a DrawBatch holding the buffer id and one draw call per shape, in the order
 * the shapes were added. Shapes are collected with addShape before a single call to build.
 */
package app.media4

import android.opengl.GLES20.*
import app.gl.GlUtils

class VertexBufferBuilder<V : VertexDef>(private val vertexDef: V ) {

    private val stride = vertexDef.getComponentCount()

    private val shapes = ArrayList<ParticleModel<V>>()

    fun addShape( shape: ParticleModel<V> ) : VertexBufferBuilder<V> {
        // The first shape is checked only for a positive stride; each later one must also match
        // the vertex definition's stride.
        if( shapes.isNotEmpty() ) {
            require(shape.vertexStride == stride) {
                "Shape has invalid components count ${shape.vertexStride}," +
                        " but expected ${getStride()}"
            }
        }

        require( shape.vertexStride > 0 ) {
            "Position components count must be positive number"
        }

        shapes.add( shape )

        return this
    }

    fun build() : DrawBatch<V> {
        require( shapes.size > 0 )

        // This is a count of floats, not vertices; e.g. two shapes of 8 floats each give 16 floats
        // and a 64-byte buffer.
        val vertexCount = shapes.sumBy { shape -> shape.dataSize }

        val drawCallList = mutableListOf<DrawCall>()
        val vertexData = FloatArray(vertexCount)
        var offset = 0

        // Each shape writes at the running offset, so in that example the second one starts at
        // float 8.
        shapes.forEach { shape ->

            val drawCall = shape.buildVertexData( vertexData, offset )
            drawCallList.add( drawCall )

            offset += shape.dataSize
        }

        val vertexBuffer_ = GlUtils.createFloatBuffer(vertexData)

        // Generate OpenGL buffer object
        val buffers = IntArray(1)
        glGenBuffers(buffers.size, buffers, 0)
        val bufferId = buffers[0]

        // Store generated vertex data in the buffer
        glBindBuffer(GL_ARRAY_BUFFER, bufferId)
        glBufferData(GL_ARRAY_BUFFER, vertexData.size * 4, vertexBuffer_, GL_STATIC_DRAW)
        // Unbinding after the upload keeps later array-buffer calls from landing on this buffer.
        glBindBuffer(GL_ARRAY_BUFFER, 0)

        return DrawBatch( vertexDef, bufferId, drawCallList )
    }

    fun getStride() : Int {
        return stride
    }
}
