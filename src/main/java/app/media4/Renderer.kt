/*
 * Draws an overlay section at a time into a viewport; close releases it.
 */
package app.media4

import com.altarel.IMP.realtimes.compositor.OverlaySection
import com.altarel.IMP.realtimes.gles.EglVisualSurface

interface Renderer {
    fun render(section: OverlaySection, timeMs: Long, viewport: EglVisualSurface.Viewport)
    fun close()
}
