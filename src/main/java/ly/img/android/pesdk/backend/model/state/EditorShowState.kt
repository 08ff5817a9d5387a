/*
 * Keeps the editor's view geometry, the loaded image size, the stage overlap, the canvas mode and
 * a canvas transformation that places the transformed image inside the visible stage, and
 * broadcasts every change through notifyEvent with string event keys. Once setViewSize has given
 * the view a size, onImageLoaded stores the image rect and posts a main-thread task that reads the
 * transform rect and calls zoomToCropLayer. zoomToCrop then computes a fit scale and the two
 * centers, and either applies them at once through applyZoom or hands them to
 * animateTransformation. The single reused ValueAnimator replaces canvasTransformation on every
 * frame, and its listener applies the exact target at the end unless the animation was cancelled.
 */
package ly.img.android.pesdk.backend.model.state

import android.animation.Animator
import android.animation.ValueAnimator
import android.graphics.Rect
import java.lang.ref.WeakReference
import java.util.ArrayList
import ly.img.android.Constants
import ly.img.android.pesdk.backend.decoder.ImageFileFormat
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.state.manager.ImglyState
import ly.img.android.pesdk.backend.operator.rox.RoxOperation
import ly.img.android.pesdk.backend.views.BaseEditorView
import ly.img.android.pesdk.backend.views.UiOverlayDrawer
import ly.img.android.pesdk.utils.ClassUtils
import ly.img.android.pesdk.utils.ThreadUtils

/**
 * This class holds the visibility editor relevant state properties.
 */
class EditorShowState : ImglyState() {

    /**
     * Scratch buffers filled by zoomToCrop and reused on every call; animateTransformation copies
     * them into the listener, so a pending animation target is not affected when they are reused.
     */
    private val cropCenter = FloatArray(2)
    private val viewCenter = FloatArray(2)
    /**
     * Scratch rect behind visibleRect: each read overwrites it, so the returned Rect is shared and
     * not owned by the caller.
     */
    private val tempRect = Rect()
    /**
     * A 1x1 placeholder until onImageLoaded replaces it with the real image size.
     */
    private var imageRect = Rect(0, 0, 1, 1)
    /**
     * Weak, so this state does not keep the view alive; getUiView returns null once the view is
     * collected or cleared.
     */
    private var uiView: WeakReference<BaseEditorView> = WeakReference(null)
    /**
     * Permanent MultiRect kept equal to imageRect by onImageLoaded; getImageBounds hands out this
     * same instance.
     */
    private val imageBounds = MultiRect.obtainPermanentWith(0F, 0F, 1F, 1F)
    private val animatorListener = AnimatorStateListener()
    /**
     * Kept free of duplicates by addUiOverlayDrawer; the order is insertion order.
     */
    private val uiOverlayDrawers = ArrayList<UiOverlayDrawer>()
    private val viewBounds = Rect()
    private var scale = 1F
    private var pngSource = false
    /**
     * -1 or any value of 0 or less means no limit; only positive values clip the visible rect.
     */
    private var stageOverlap = -1
    /**
     * Separate from ready: onPreviewRendered emits IS_READY once, on the first render, whether or
     * not setReady ran.
     */
    private var readyNotified = false
    private var ready = false
    /**
     * Null until getCanvasTransformation or getDisplayTransformation creates it; until then
     * applyZoom stores the scale but changes no transformation.
     */
    private var canvasTransformation: Transformation? = null
    private var transformAnimator: ValueAnimator? = null
    /**
     * Bit flags read by hasCanvasModeFlags, taken from the companion default when the instance is
     * created.
     */
    private var canvasMode = defaultCanvasMode
    private val transformSettings: TransformSettings? by lazy { getStateModel(TransformSettings::class.java) }

    // region Getter and Setter
    fun getOperationClasses(): Array<Class<out RoxOperation>> {
        return ClassUtils.getImplementations(Constants.DEFAULT_OPERATIONS, RoxOperation::class.java)
    }

    fun getLayerScale(): Float {
        // Falls back to 1 when no layer is selected.
        return getStateModel(LayerListSettings::class.java).getSelectedLayer()?.getLayerScale() ?: 1F
    }

    /**
     * These getters return live internal objects, so a caller that mutates them changes this state
     * without firing any event.
     */
    fun getImageRect() = imageRect
    fun getImageBounds() = imageBounds
    fun getScale() = scale
    fun getViewBounds() = viewBounds
    fun getViewWidth() = viewBounds.width()
    fun getViewHeight() = viewBounds.height()

    fun getUiView(): BaseEditorView? = uiView.get()

    /**
     * Sets the rect to the image mapped by the transformation (the sprite layers' widget rect).
     */
    fun mapRect(transformation: Transformation, rect: MultiRect): MultiRect {
        // Whatever rect held before is discarded: it is reset to the image rect and then mapped.
        rect.set(imageRect)
        transformation.mapRect(rect)
        return rect
    }

    /** The part of the view the picture is shown in; the caller recycles it. */
    fun obtainVisibleStage(): MultiRect = MultiRect.obtainFromRect(viewBounds)

    /** The mapped image, cut to the visible stage. */
    fun obtainVisibleImageRegion(transformation: Transformation, rect: MultiRect): MultiRect {
        mapRect(transformation, rect)
        // Clips against viewBounds in its own coordinates, not against the origin-shifted rect
        // from fillVisibleRect.
        rect.intersect(viewBounds.left.toFloat(), viewBounds.top.toFloat(), viewBounds.right.toFloat(), viewBounds.bottom.toFloat())
        return rect
    }

    fun setViewSize(left: Int, top: Int, width: Int, height: Int): EditorShowState {
        // Width and height become right and bottom, e.g. (10, 20, 300, 400) gives the rect (10,
        // 20, 310, 420).
        viewBounds.set(left, top, left + width, top + height)
        notifyEvent(CHANGE_SIZE)
        return this
    }

    fun getCanvasTransformation(): Transformation {
        // Creation happens first so that zoomToSettingsTransform, which ends in applyZoom, finds a
        // non-null field and fills it.
        if (canvasTransformation == null) {
            canvasTransformation = Transformation.obtainEmpty()
            zoomToSettingsTransform(transformSettings)
        }

        // Hands out a pooled Transformation obtained from the field instead of the field itself.
        return Transformation.obtain(canvasTransformation)
    }

    fun getDisplayTransformation(): Transformation {
        if (canvasTransformation == null) {
            canvasTransformation = Transformation.obtainEmpty()
            zoomToSettingsTransform(transformSettings)
        }

        // The settings transformation comes first and the canvas transformation is
        // post-concatenated, so the canvas mapping applies after the crop transform.
        return transformSettings!!.obtainTransformation().apply {
            postConcat(canvasTransformation)
        }
    }

    fun getUiOverlayDrawers() = uiOverlayDrawers

    fun zoomToSettingsTransform(transformSettings: TransformSettings?) {
        // Throws if the settings are null.
        val transformRect = transformSettings!!.obtainTransformRect()
        // Always applied immediately, never animated.
        zoomToCrop(transformRect, getLayerScale(), false)
        transformRect.recycle()
    }

    fun zoomToCropLayer(cropRect: MultiRect, animate: Boolean) {
        zoomToCrop(cropRect, getLayerScale(), animate)
    }

    fun zoomToTransformRect(animate: Boolean) {
        val settings = transformSettings!!
        val transformRect = settings.getTransformRect(MultiRect.obtain())
        zoomToCrop(transformRect, getLayerScale(), animate)
        transformRect.recycle()
    }

    fun zoomToCrop(cropRect: MultiRect, textureScale: Float, animate: Boolean) {
        val visibleRect = visibleRect
        // Takes the smaller ratio so the whole crop fits. Example: a visible area of 1000x800 and
        // a crop of 500x200 at texture scale 1 give min(2, 4) = 2.
        val returnScale = Math.min(
            visibleRect.width() / (cropRect.width() * textureScale), visibleRect.height() / (cropRect.height() * textureScale)
        )
        // The floor keeps the scale positive when the visible rect has no size.
        val scale = Math.max(returnScale, 0.0001F)

        cropCenter.apply {
            this[0] = cropRect.centerX()
            this[1] = cropRect.centerY()
        }

        viewCenter.apply {
            this[0] = visibleRect.centerX().toFloat()
            this[1] = visibleRect.centerY().toFloat()
        }

        if (animate) {
            // Waits 200 ms, then animates for 500 ms.
            animateTransformation(200, 500, scale, cropCenter, viewCenter)
        } else {
            applyZoom(scale, cropCenter, viewCenter)
        }
    }

    fun transformRect(toTransformRect: MultiRect?): MultiRect {
        val transformSetting = getStateModel(TransformSettings::class.java)
        // Throws on a null rect; the result comes from the settings.
        return transformSetting.getTransformRect(toTransformRect!!)
    }

    fun transformRectBy(transformation: Transformation?, toTransformRect: MultiRect?): MultiRect {
        val transformSetting = getStateModel(TransformSettings::class.java)
        return transformSetting.getTransformedRect(toTransformRect!!, transformation!!)
    }

    /**
     * Returns a fresh pooled MultiRect that the caller owns; the finally block recycles the
     * display transformation even when an exception is thrown.
     */
    val canvasRect: MultiRect
        get() {
            val transformation = getDisplayTransformation()
            try {
                val transformSetting = getStateModel(TransformSettings::class.java)
                return transformSetting.getTransformedRect(MultiRect.obtain(), transformation)
            } finally {
                transformation.recycle()
            }
        }

    fun addUiOverlayDrawer(uiOverlayDrawer: UiOverlayDrawer) {
        // Removing first moves an already registered drawer to the end instead of adding it twice.
        uiOverlayDrawers.remove(uiOverlayDrawer)
        uiOverlayDrawers.add(uiOverlayDrawer)
    }

    fun removeUiOverlayDrawer(uiOverlayDrawer: UiOverlayDrawer) {
        uiOverlayDrawers.remove(uiOverlayDrawer)
    }
    // endregion

    // region Update Mechanism
    fun notifyCanceledLayerEvent() = notifyEvent(CANCELED_LAYER_EVENT)
    fun notifyLayerDoubleTapped() = notifyEvent(LAYER_DOUBLE_TAPPED)
    fun notifyLayerTouchEnd() = notifyEvent(LAYER_TOUCH_END)
    fun notifyLayerTouchStart() = notifyEvent(LAYER_TOUCH_START)
    fun notifyPause() = notifyEvent(PAUSE)
    fun notifyResume() = notifyEvent(RESUME)
    fun notifyPreviewDirty() = notifyEvent(PREVIEW_DIRTY)
    /**
     * IS_READY can reach listeners twice, from here and from the first onPreviewRendered.
     */
    fun setReady() {
        ready = true
        notifyEvent(IS_READY)
    }

    fun isReady() = ready

    fun notifyShutdown() = notifyEvent(SHUTDOWN)

    fun notifyUiOverlayInvalid() {
        notifyEvent(UI_OVERLAY_INVALID)
    }

    fun setUiView(uiView: BaseEditorView?) {
        // Passing null clears the view reference.
        this.uiView = WeakReference(uiView)
    }


    /**
     * Sets the stage overlap; when positive, the visible rect ends at this bottom position.
     *
     * @param overlap bottom limit of the visible area in pixel
     */
    fun setStageOverlap(overlap: Int) {
        this.stageOverlap = overlap
        notifyEvent(STAGE_OVERLAP)
    }

    /**
     * Backed by tempRect, so the value is overwritten on the next read.
     */
    private val visibleRect: Rect
        get() = fillVisibleRect(tempRect)

    fun fillVisibleRect(rect: Rect): Rect {
        rect.set(viewBounds)
        // Example: viewBounds (0, 100, 1080, 1900) with overlap 1500 gives bottom 1500, and the
        // offset below then gives (0, 0, 1080, 1400).
        if (stageOverlap > 0) {
            rect.bottom = Math.min(viewBounds.bottom, stageOverlap)
        }
        // Shifted to the origin so zoomToCrop centers the crop in view-local coordinates.
        rect.offsetTo(0, 0)

        return rect
    }

    /**
     * Float twin of fillVisibleRect for a MultiRect.
     */
    fun fillVisibleMultiRect(rect: MultiRect): MultiRect {
        rect.set(viewBounds)
        if (stageOverlap > 0) {
            rect.setBottom(Math.min(viewBounds.bottom, stageOverlap).toFloat())
        }
        rect.offsetTo(0F, 0F)

        return rect
    }

    fun onPreviewRendered() {
        if (!readyNotified) {
            readyNotified = true
            notifyEvent(IS_READY)
        }
        notifyEvent(PREVIEW_RENDERED)
    }

    fun hasCanvasModeFlags(flags: Int): Boolean {
        // True only when every requested bit is set, e.g. mode 15 with flags 6 gives true and with
        // flags 16 gives false.
        return (flags and this.canvasMode) == flags
    }
    //endregion

    fun isPngSource(): Boolean = pngSource

    /**
     * Refresh the crop on main thread
     */
    fun refreshCropAsync() {
        // Posts to the main thread and re-fits to the current transform rect without animation.
        ThreadUtils.runOnMainThread(object : ThreadUtils.MainThreadTask() {
            override fun run() {
                val rect = transformRect(MultiRect.obtain())
                zoomToCropLayer(rect, false)
                rect.recycle()
            }
        })
    }

    fun onImageLoaded(loadState: LoadState) {
        // Does nothing until the image is non-empty and the view has a size; this class does not
        // retry later.
        if (!loadState.imageSize.isEmpty() && viewBounds.width() > 0 && viewBounds.height() > 0) {
            // A null image source counts as not PNG.
            pngSource = loadState.imageSource?.imageFormat == ImageFileFormat.PNG
            this.imageRect = Rect(0, 0, loadState.imageSize.width, loadState.imageSize.height)
            this.imageBounds.set(this.imageRect)
            notifyEvent(IMAGE_RECT)


            // Refresh the crop on main thread
            ThreadUtils.runOnMainThread(object : ThreadUtils.MainThreadTask() {
                override fun run() {
                    // Same refit as refreshCropAsync, run on the main thread after IMAGE_RECT has
                    // gone out.
                    val rect = transformRect(MultiRect.obtain())
                    zoomToCropLayer(rect, false)
                    rect.recycle()
                }
            })
        }
    }


    fun setCanvasMode(canvasMode: Int) {
        this.canvasMode = canvasMode
        notifyEvent(CANVAS_MODE)
    }

    fun applyZoom(newScale: Float, sourceValues: FloatArray?, destinationValues: FloatArray?) {
        // Cancelling makes the listener mark the animation cancelled, so its end callback does not
        // apply a stale target over this zoom.
        transformAnimator?.cancel()
        this.scale = newScale
        if (canvasTransformation != null) {
            canvasTransformation!!.setFromZoom(newScale, 0F, false, sourceValues, destinationValues)
        }
        notifyEvent(TRANSFORMATION)
    }

    private fun setCanvasTransformation(transformation: Transformation?) {
        this.canvasTransformation = transformation
        notifyEvent(TRANSFORMATION)
    }

    fun animateTransformation(startDelay: Int, duration: Int, targetScale: Float, sourcePos: FloatArray, destinationPos: FloatArray) {
        // A running animation is cancelled first; its end callback sees the cancelled flag and
        // skips its own target.
        transformAnimator?.cancel()

        val startTransformation = Transformation.obtain(canvasTransformation)
        val targetTransformation = Transformation.obtain()

        targetTransformation.setFromZoom(targetScale, 0F, false, sourcePos, destinationPos)

        if (transformAnimator == null) {

            // The animator is created once and reused; later calls only swap its start and end
            // values.
            transformAnimator = ValueAnimator.ofObject(Transformation.EVALUATOR, startTransformation, targetTransformation)
            transformAnimator!!.apply {
                // On each frame the field is replaced by the evaluator's output and TRANSFORMATION
                // is fired.
                addUpdateListener { animation ->
                    setCanvasTransformation(animation.animatedValue as Transformation)
                }
                addListener(animatorListener)
            }
        } else {
            transformAnimator!!.setObjectValues(startTransformation, targetTransformation)
        }


        animatorListener.apply {
            // Reset here because the cancel above may have set it to true.
            cancelled = false
            this.targetScale = targetScale
            // Copied so that later writes to the caller's arrays, such as cropCenter, do not move
            // the final target.
            sourcePos.copyInto(this.sourceValues)
            destinationPos.copyInto(this.destinationValues)
        }


        transformAnimator?.apply {
            setStartDelay(startDelay.toLong())
            setDuration(duration.toLong())
            start()
        }
    }

    /**
     * Keeps the last animation target and applies it exactly once the animator finishes without
     * being cancelled.
     */
    private inner class AnimatorStateListener : Animator.AnimatorListener {
        var cancelled = false
        var targetScale = 0F
        var sourceValues = floatArrayOf(0F, 0F)
            private set
        var destinationValues = floatArrayOf(0F, 0F)
            private set

        override fun onAnimationCancel(animation: Animator) {
            cancelled = true
        }

        override fun onAnimationEnd(animation: Animator) {
            // Applying the target at the end also updates scale, which the per-frame updates leave
            // unchanged.
            if (!cancelled) {
                applyZoom(targetScale, sourceValues, destinationValues)
            }
        }

        override fun onAnimationRepeat(animation: Animator) {

        }

        override fun onAnimationStart(animation: Animator) {
            // Cleared on start so a cancel of an earlier run does not block this run's final zoom.
            cancelled = false
        }

    }

    companion object {
        /**
         * Mutable and read when an instance is created, so a change affects only instances created
         * afterwards.
         */
        @JvmField
        var defaultCanvasMode = 15

        // region Events
        private const val TAG_PREFIX = "EditorShowState."

        /**
         * is set after the ready state of this session is reached.
         */
        const val IS_READY = TAG_PREFIX + "IS_READY"

        /**
         * Dispatched when a preview render is done.
         */
        const val PREVIEW_RENDERED = TAG_PREFIX + "PREVIEW_RENDERED"

        /**
         * When the ui needs to be redrawn.
         */
        const val UI_OVERLAY_INVALID = TAG_PREFIX + "UI_OVERLAY_INVALID"

        /**
         * The preview has changed and needs to redisplay
         */
        const val PREVIEW_DIRTY = TAG_PREFIX + "PREVIEW_DIRTY"

        /**
         * The transformation of the canvas has changed
         */
        const val TRANSFORMATION = TAG_PREFIX + "TRANSFORMATION"
        /**
         * Fired by notifyCanceledLayerEvent; the other layer and lifecycle keys below each match
         * one notify method.
         */
        const val CANCELED_LAYER_EVENT = TAG_PREFIX + "CANCELED_LAYER_EVENT"
        const val LAYER_TOUCH_END = TAG_PREFIX + "LAYER_TOUCH_END"
        const val LAYER_TOUCH_START = TAG_PREFIX + "LAYER_TOUCH_START"
        const val LAYER_DOUBLE_TAPPED = TAG_PREFIX + "LAYER_DOUBLE_TAPPED"
        /**
         * Fired by onImageLoaded after the image rect and bounds change.
         */
        const val IMAGE_RECT = TAG_PREFIX + "IMAGE_RECT"
        const val PAUSE = TAG_PREFIX + "PAUSE"
        const val RESUME = TAG_PREFIX + "RESUME"
        const val SHUTDOWN = TAG_PREFIX + "SHUTDOWN"
        /**
         * Fired by setViewSize after viewBounds changes.
         */
        const val CHANGE_SIZE = TAG_PREFIX + "CHANGE_SIZE"
        /**
         * Fired by setStageOverlap; CANVAS_MODE below is fired by setCanvasMode.
         */
        const val STAGE_OVERLAP = TAG_PREFIX + "STAGE_OVERLAP"
        const val CANVAS_MODE = TAG_PREFIX + "CANVAS_MODE"

        /** The title of the overlay layer (OverlaySettings.getTitleResource). */
        const val LAYER_OVERLAY = 1
    }
    // endregion
}
