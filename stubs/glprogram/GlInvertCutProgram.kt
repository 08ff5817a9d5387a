// Stand-in for the GL program that fills an inverted text design's block in its colour (outside
// code, OpenGL). OpenGL is not rebuilt: the program keeps its colour and draws nothing.
package glprogram

class GlInvertCutProgram {
    private val color = FloatArray(4)

    fun setUniformColor(red: Float, green: Float, blue: Float, alpha: Float) {
        color[0] = red
        color[1] = green
        color[2] = blue
        color[3] = alpha
    }
}
