// Stand-in for the IMG.LY SDK's GlConstants (outside code, OpenGL): the vertex shapes of a GlRect.
package ly.img.android.opengl.canvas

object GlConstants {
    /** The quad over the whole view in GL clip space (x, y of its four corners). */
    @JvmField
    val DEFAULT_SHAPE = floatArrayOf(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f)
}
