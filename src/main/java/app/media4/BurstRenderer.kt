/*
 * Picks one of three comic-style effects for each overlay section and draws it into the given
 * viewport. The six textures and the single DotColorProgram are created here and shared by the
 * effects; textureC goes to all three and textureD to two. render turns the clock time into the
 * section's progress and passes it on with the viewport geometry. close tears everything down and
 * must be the last call.
 */
package app.media4

import android.content.Context
import android.opengl.GLES20.*
import app.gl.GlUtils
import app.res.DrawableIds
import com.altarel.IMP.realtimes.compositor.OverlaySection
import com.altarel.IMP.realtimes.gles.EglVisualSurface

class BurstRenderer( context: Context ) : Renderer
{
    private val textureA = GlUtils.loadTexture( context, DrawableIds.comic_transition_texture )
    private val textureB = GlUtils.loadTexture( context, DrawableIds.comic_scene_texture )
    private val textureC = GlUtils.loadTexture( context, DrawableIds.comic_shared_texture )
    private val textureD = GlUtils.loadTexture( context, DrawableIds.comic_effect_texture )
    private val textureE = GlUtils.loadTexture( context, DrawableIds.comic_scene_second_texture )
    private val textureF = GlUtils.loadTexture( context, DrawableIds.comic_scene_third_texture )

    private val particleState = DotColorProgram()

    private val effects: MutableList<ShaderEffect<DotColorProgram, QuadVertexFormat>> =
            mutableListOf( ComicTransition( particleState, textureA, textureC, textureD ),
                           ComicSceneRenderer( particleState, textureB, textureC, textureE, textureF ),
                           ComicEffect( particleState, textureC, textureD ))

    override fun render(transitionSegment: OverlaySection, time: Long, vData: EglVisualSurface.Viewport ) {
        val progress = transitionSegment.progressAt( time )

        // Sections cycle through the effects by index, e.g. index 4 with three effects selects the
        // second one; once close has emptied the list this modulo divides by zero, so render must
        // not follow close.
        val index = transitionSegment.index % effects.size

        effects[index].render( progress,
                vData.x, vData.y,
                vData.width, vData.height,
                vData.uvScaleX, vData.uvScaleY)
    }

    override fun close() {
        // Effects are reset before the textures and the program they use are deleted.
        effects.forEach { it.reset() }
        effects.clear()

        val textures = intArrayOf( textureA,
                textureB,
                textureC,
                textureD,
                textureE,
                textureF )
        glDeleteTextures( textures.size, textures, 0 )

        particleState.delete()
    }
}
