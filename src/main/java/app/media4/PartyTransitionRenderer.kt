/*
 * Renders a transition overlay with one of three effects that all share a single color program.
 * The section index picks the effect modulo 3, so index 4 picks RingEffect. Progress and viewport
 * geometry are passed through. close resets and drops the effects before deleting the shared
 * program.
 */
package app.media4

import com.altarel.IMP.realtimes.compositor.OverlaySection
import com.altarel.IMP.realtimes.gles.EglVisualSurface

class PartyTransitionRenderer : Renderer {
    private val program = ColorShaderProgram()

    private val effects = mutableListOf(
        ConfettiEffect(program),
        RingEffect(program),
        GridEffect(program),
    )

    override fun render(transitionSegment: OverlaySection, time: Long, vData: EglVisualSurface.Viewport) {
        effects[transitionSegment.index % effects.size].render(
            transitionSegment.progressAt(time), vData.x, vData.y, vData.width, vData.height,
            vData.uvScaleX, vData.uvScaleY,
        )
    }

    public override fun close() {
        effects.forEach { it.reset() }
        effects.clear()
        program.delete()
    }
}
