// Stand-in for the IMG.LY SDK's BaseLayer (outside code, part of its OpenGL renderer): a layer of the
// editor with the session's show state and the hooks the renderer calls. The renderer is not rebuilt:
// nothing draws the layer, so render() requests nothing and the GL hooks are never driven here.
package ly.img.android.pesdk.backend.layer.base

import android.graphics.Canvas
import android.graphics.Rect
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.models.ReadableRequest
import ly.img.android.pesdk.utils.TouchEvent

abstract class BaseLayer(stateHandler: StateHandler) : LayerBase(stateHandler) {

    /** The session's show state (canvas and image rects, zoom). */
    protected val showState: EditorShowState by lazy { stateHandler.getStateModel(EditorShowState::class.java) }

    /** True while the layer is shown on a surface the user sees (attached to the editor). */
    protected val visualSurface: Boolean
        get() = isAttached()

    override fun attach(): Boolean {
        super.attach()
        return onAttached()
    }

    override fun setSize(width: Int, height: Int) {
        super.setSize(width, height)
        onSizeChanged(Rect(0, 0, width, height))
    }

    override fun onTouch(event: TouchEvent) {
        onMotionEvent(event)
    }

    /** @return true once the layer is attached and can draw */
    fun isReady(): Boolean = isAttached()

    /** Asks the renderer for a new frame; there is no renderer here. */
    fun render() {
    }

    protected open fun onAttached(): Boolean = true

    protected open fun onSizeChanged(rect: Rect) {
    }

    open fun isInteractive(): Boolean = false

    open fun onDrawLayer(requested: ReadableRequest) {
    }

    open fun onDrawUI(canvas: Canvas) {
    }

    open fun onMotionEvent(event: TouchEvent) {
    }

    open fun onActivated() {
    }

    open fun onDeactivated() {
    }
}
