// Stand-in for the IMG.LY SDK's RoxGlOperation (outside code, its OpenGL renderer): the base of a
// render-chain step that draws with GL. The renderer is not rebuilt: nothing runs the chain, so a
// step's source request gets a blank texture of the requested size and the dirty/incomplete flags
// only mark the step.
package ly.img.android.pesdk.backend.operator.rox

import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.models.ReadableRequest

abstract class RoxGlOperation : RoxOperation() {

    /** Set by the operator that creates the step. */
    lateinit var stateHandler: StateHandler

    /** False while the step's result changes from frame to frame (a video). */
    protected var canCache = true

    protected var isDirty = true
        private set

    protected var isIncomplete = false
        private set

    protected val uiDensity: Float
        get() = stateHandler.context.resources.displayMetrics.density

    abstract fun doOperation(requested: ReadableRequest): GlTexture?

    open fun glSetup(): Boolean = true

    open fun getEstimatedMemoryConsumptionFactor(): Float = 1f

    open fun flagAsDirty() {
        isDirty = true
    }

    protected fun flagAsIncomplete() {
        isIncomplete = true
    }

    open fun onRelease() {
    }

    /**
     * @return the result of the steps before this one for the request: no renderer, so a blank
     * texture of the request's size
     */
    protected fun requestSourceAsTexture(request: ReadableRequest): GlTexture =
        GlFrameBufferTexture(request.width, request.height)
}
