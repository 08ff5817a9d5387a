/*
 * Picks one of three effects by section index and draws it with the section's progress and
 * viewport. The ComicProgram is shared by ConfettiRenderer and SnowEffect, and textureA by
 * StreamerEffect and SnowEffect, so everything is released only in close, after the effects are
 * reset. The star-projected list type lets effects with different program types share one list.
 */
package app.media4

import android.content.Context
import android.opengl.GLES20.*
import app.gl.GlUtils
import app.res.DrawableIds
import com.altarel.IMP.realtimes.compositor.OverlaySection
import com.altarel.IMP.realtimes.gles.EglVisualSurface

class MemoriesTransitionRenderer( context: Context ) : Renderer
{
    private val textureA = GlUtils.loadTexture( context, DrawableIds.streamer_texture )
    private val textureB = GlUtils.loadTexture( context, DrawableIds.confetti_texture )
    private val maskResources = ComicProgram()
    private val confettiProgram = FrameMaskProgram()

    private val effects: MutableList<ShaderEffect<*, out VertexDef>> =
            mutableListOf( ConfettiRenderer( maskResources, textureB),
                           StreamerEffect( confettiProgram, textureA),
                           SnowEffect( maskResources, textureA ))

    override fun render(transitionSegment: OverlaySection, time: Long, vData: EglVisualSurface.Viewport ) {
        val progress = transitionSegment.progressAt( time )

        // After close empties the list, this modulo divides by zero, so render must not follow
        // close.
        val index = transitionSegment.index % effects.size

        effects[index].render( progress,
                vData.x, vData.y,
                vData.width, vData.height,
                vData.uvScaleX, vData.uvScaleY)
    }

    override fun close() {
        effects.forEach { it.reset() }
        effects.clear()

        val textures = intArrayOf( textureA,
                textureB )
        glDeleteTextures( textures.size, textures, 0 )

        confettiProgram.delete()
        maskResources.delete()
    }
}
