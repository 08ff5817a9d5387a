/*
 * Base for effects that draw one vertex batch with one program. onPrepare binds the batch's layout
 * and buffer, onFinish unbinds, and reset deletes the batch.
 */
package app.media4

abstract class ShaderEffect<T : BufferBinder, V : VertexDef>(
        shaderProgram: T
) : ViewportRenderer<T>(shaderProgram) {

    abstract val shape: DrawBatch<V>

    override fun onPrepare(){
        shaderProgram.bind(shape.vertexDef, shape.bufferId)
    }

    override fun onFinish() {
        shaderProgram.unbind()
    }

    open fun reset(){
        shape.delete()
    }
}
