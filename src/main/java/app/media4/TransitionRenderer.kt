/*
 * Loads two textures and one shared program and builds three effects on them. On each render it
 * picks an effect by the section's index and draws it at the section's progress inside the given
 * viewport. close resets and drops the effects, then deletes the textures and the program.
 */
package app.media4

import android.content.Context
import android.opengl.GLES20
import app.gl.GlUtils
import app.res.DrawableIds
import com.altarel.IMP.realtimes.compositor.OverlaySection
import com.altarel.IMP.realtimes.gles.EglVisualSurface

class TransitionRenderer(context: Context) : Renderer {
    private val firstTexture = GlUtils.loadTexture(context, DrawableIds.primaryTransitionTexture)
    private val secondTexture = GlUtils.loadTexture(context, DrawableIds.secondaryTransitionTexture)
    private val geometry = ConfettiProgram()

    private val transitions: MutableList<ShaderEffect<ConfettiProgram, QuadVertexFormat>> = mutableListOf(
            SparkleEffect(geometry, firstTexture),
            FallingConfettiEffect(geometry, firstTexture),
            PulsingTrailEffect(geometry, firstTexture, secondTexture))

    override fun close() {
        transitions.forEach {
            it.reset()
        }
        transitions.clear()

        val textures = intArrayOf(firstTexture, secondTexture)
        // Both texture names are deleted in one call; the effects were reset first, while the
        // textures still existed.
        GLES20.glDeleteTextures(2, textures, 0)
        geometry.delete()
    }

    override fun render(transitionSegment: OverlaySection, l: Long, vData: EglVisualSurface.Viewport) {
        val time = transitionSegment.progressAt(l)
        // Wraps the index, so with three effects, index 4 picks PulsingTrailEffect. After close the
        // list is empty and % 0 throws. A negative index gives a negative position.
        val index = transitionSegment.index % transitions.size
        val effect = transitions[index]
        // Passes the viewport rectangle and its UV scale through unchanged.
        effect.render(time, vData.x, vData.y, vData.width, vData.height, vData.uvScaleX, vData.uvScaleY)
    }
}
