// Stand-in for the IMG.LY SDK's LayerShape (outside code, OpenGL): a quad's vertex and texture
// coordinates. OpenGL is not rebuilt: the coordinates are kept, nothing is bound.
package ly.img.android.opengl.canvas

class LayerShape(vertices: FloatArray, private val dynamic: Boolean) {
    private val vertices = vertices.copyOf()
    private val textureCoords = FloatArray(8)
    private val clipCoords = FloatArray(8)

    fun updateCoords(clip: FloatArray, texture: FloatArray, vertices: FloatArray) {
        clip.copyInto(clipCoords)
        texture.copyInto(textureCoords)
        vertices.copyInto(this.vertices)
    }

    fun bind(program: Any) {
    }

    fun unbind() {
    }
}
