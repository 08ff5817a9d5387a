/*
 * Contract for attaching a vertex buffer to a shader's attributes and detaching it afterwards.
 */
package app.media4

import app.gl.ShaderBinding

interface BufferBinder : ShaderBinding {
    fun bind(vertexDef: VertexDef, bufferId: Int)
    fun unbind()
}
