// Stand-in for the IMG.LY SDK's BaseLayer (outside code, part of its OpenGL renderer): a layer of the
// editor with the session's show state and the hooks the renderer calls. The renderer is not rebuilt:
// nothing draws the layer, so render() requests nothing and the GL hooks are never driven here.
package ly.img.android.pesdk.backend.layer.base

import android.graphics.Canvas
import android.graphics.Rect
import ly.img.android.pesdk.backend.model.chunk.Transformation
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
        onAttachedToUI(stateHandler)
        return onAttached()
    }

    override fun detach() {
        super.detach()
        onDetachedFromUI(stateHandler)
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

    override fun isInteractive(): Boolean = false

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

    // The sticker and text layers' hooks and names (pelayers6). The renderer that would call the GL
    // hooks (glSetup, onDrawLayer, ...) is not rebuilt.

    fun getStateHandler(): StateHandler = stateHandler

    /** The picture -> editor view transformation, under the sticker layer's name. */
    protected val matrix: Transformation
        get() = transformation

    /** Screen density: UI sizes are given in dp. */
    protected val uiDensity: Float
        get() = density

    protected val virtualScale: Float
        get() = density

    /** True while drawing happens on the GL thread; there is none here. */
    protected val glThread: Boolean
        get() = false

    private var willDrawUi = false
    private var changed = false

    /** Asks the renderer for a new frame (the sticker layer's name of render()). */
    fun requestRender() = render()

    /** A layer takes part (events, texture work) while it is attached. */
    fun isEnabled(): Boolean = isAttached()

    /** True when the layer renders without a view (export). */
    fun isHeadlessRendering(): Boolean = !visualSurface

    fun setWillDrawUi(willDrawUi: Boolean) {
        this.willDrawUi = willDrawUi
    }

    fun setChanged(changed: Boolean) {
        this.changed = changed
    }

    /** Marks the frame as drawn without this layer's content; no renderer asks again here. */
    protected fun flagAsIncomplete() {
    }

    /** Gives the layer's GL objects back; there are none here. */
    open fun release() {
    }

    open fun isCacheable(): Boolean = true

    open fun isRelativeToCrop(): Boolean = true

    override fun hitTest(event: TouchEvent): Boolean = doRespondOnClick(event)

    /** @return true if a tap hits the layer's content */
    open fun doRespondOnClick(event: TouchEvent): Boolean = false

    open fun onAttachedToUI(stateHandler: StateHandler) {
    }

    open fun onDetachedFromUI(stateHandler: StateHandler) {
    }

    open fun onWorldTransformationChanged(showState: EditorShowState) {
    }

    open fun glSetup(): Boolean = true

    open fun afterGlSetupDone() {
    }

    open fun onRebound() {
    }

    private var needsUpdate = true

    /** Whether the layer is drawn again on every frame. */
    fun setNeedsUpdate(needsUpdate: Boolean) {
        this.needsUpdate = needsUpdate
    }

    /** Called when the layer's GL objects are ready to be filled. */
    open fun onPrepare() {
    }

    // The text-design layer's names.
    fun transformation(): Transformation = transformation

    fun showState(): EditorShowState = showState

    fun resources(): android.content.res.Resources = stateHandler.context.resources

    fun setDrawEnabled(drawEnabled: Boolean) = setWillDrawUi(drawEnabled)

    /** Stops drawing the layer's content until it is ready again (no renderer here). */
    fun stopRender() = flagAsIncomplete()

    /** Called when the layer's content should be drawn again. */
    open fun onInvalidate() {
    }

    /** Called when the layer should update from its settings. */
    open fun onRefresh() {
    }

    /** @return true if the renderer may reuse the last frame of this layer */
    open fun canSkipRender(): Boolean = true
}
