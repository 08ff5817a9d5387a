/*
 * Owns one GL buffer id together with the draw calls that render from it. execute runs one call by
 * position, drawAll runs all of them in list order, and delete frees the buffer.
 */
package app.media4

import android.opengl.GLES20.glDeleteBuffers

class DrawBatch<V: VertexDef>(val vertexDef: V, val bufferId: Int, private val drawInstructions: List<DrawCall>) {

    fun delete() {
        glDeleteBuffers(1, intArrayOf(bufferId), 0)
    }

    /**
     * An index outside the list throws IllegalArgumentException.
     */
    fun execute(index: Int) {
        // Validate the index
        require(index in drawInstructions.indices)
        // Retrieve and execute the item
        drawInstructions[index].draw()
    }

    fun drawAll() {
        for (i in drawInstructions) {
            i.draw()
        }
    }

}
