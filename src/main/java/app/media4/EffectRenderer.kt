/*
 * Renders one of three shader effects for each overlay section into the given viewport. The two
 * textures and two shader programs are created at construction and shared among the effects.
 * render turns the section's progress at the given time into the effect's input. close resets
 * every effect, empties the list and deletes the GL resources, so render is only valid before
 * close.
 */
package app.media4

import android.content.Context
import android.opengl.GLES20
import app.gl.GlUtils
import app.res.DrawableIds
import com.altarel.IMP.realtimes.compositor.OverlaySection
import com.altarel.IMP.realtimes.gles.EglVisualSurface

class EffectRenderer(context: Context) : Renderer {

    private val firstTexture = GlUtils.loadTexture(context, DrawableIds.texture1)
    private val secondTexture = GlUtils.loadTexture(context, DrawableIds.texture2)

    private val program = ColorShaderProgram()

    private val confettiProgram = ConfettiShaderProgram()

    private val effects: MutableList<ShaderEffect<*,*>>

    init {
        effects = mutableListOf(
                SquareConfettiEffect(program),
                RisingConfettiEffect(confettiProgram, firstTexture),
                ConfettiTransition(confettiProgram, secondTexture))
    }

    override fun render(
            transitionSegment: OverlaySection, time: Long, vData: EglVisualSurface.Viewport) {
        val effect = transitionSegment.progressAt(time)
        // The effect is chosen by section index modulo the list size. Example: index 4 with three
        // effects selects RisingConfettiEffect.
        effects[transitionSegment.index % effects.size].render(
                effect, vData.x, vData.y, vData.width, vData.height,
                vData.uvScaleX, vData.uvScaleY)
    }

    override fun close(){
        // Each effect's vertex batch is freed before the programs are deleted.
        effects.forEach { it.reset() }
        effects.clear()

        GLES20.glDeleteTextures(2, intArrayOf(firstTexture, secondTexture), 0)
        program.delete()
        confettiProgram.delete()
    }
}
