// Stand-in for the IMG.LY SDK's ReadableTexture (outside code, OpenGL): a texture whose pixels can
// be read while it is alive.
package ly.img.android.opengl.textures

interface ReadableTexture {
    fun isAlive(): Boolean
}
