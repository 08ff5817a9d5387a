/*
 * Draws the chosen frame asset as a GL texture over the crop area and lets the user pinch, drag
 * and rotate the crop beneath it. Size changes and attachment go through updateFrame, which either
 * clears the texture for an empty asset or starts frameLoadTask. That task builds the texture off
 * the calling thread through createFrame and then requests a render. onDrawLayer draws the texture
 * with the frame opacity, but for non-preview requests it first rebuilds the texture at the
 * requested region's size. onDrawUI darkens everything outside the canvas rect, and onMotionEvent
 * turns gestures into crop rect and rotation updates.
 */
package ly.img.android.pesdk.backend.layer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.RectF
import sizeutils.BitmapSizeUtils
import framerendering.FrameDrawer
import programs.GlProgramFrameOpacity
import ly.img.android.opengl.canvas.GlRect
import ly.img.android.opengl.textures.GlImageTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.layer.base.BaseLayer
import ly.img.android.pesdk.backend.layer.base.GlLayerBase
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.RecyclerMark
import ly.img.android.pesdk.backend.model.config.FrameAsset
import ly.img.android.pesdk.backend.model.state.FrameSettings
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.models.ReadableRequest
import ly.img.android.pesdk.utils.BitmapFactoryUtils
import ly.img.android.pesdk.utils.ConvertUtils
import ly.img.android.pesdk.utils.MathUtils
import ly.img.android.pesdk.utils.ThreadUtils
import ly.img.android.pesdk.utils.TouchEvent

/**
 * Layer that renders the selected frame asset and darkens the area outside of the crop rect.
 */
open class FrameGlLayer(
    stateHandler: StateHandler,
    settings: FrameSettings
) : BaseLayer(stateHandler) {

    /**
     * Asset, scale and opacity are read from these settings each time they are used, not copied
     * into the layer.
     */
    private var frameSettings: FrameSettings = settings

    /**
     * Transform settings, resolved lazily from the state handler.
     */
    private val transformSettings: TransformSettings by lazy { this.stateHandler.getStateModel(TransformSettings::class.java) }

    /**
     * Set on every size change; no other shown method reads it.
     */
    private val frameBounds = RectF()

    /**
     * Frame asset that is currently shown.
     */
    private var frameAsset: FrameAsset = frameSettings.frameAsset

    /**
     * [GlImageTexture] holding the frame
     */
    private val frameTexture by GlLayerBase.GlObjectDelegate<GlImageTexture>(GlImageTexture.Companion::LINEAR)

    /**
     * Reused fill paint for the darkening strips in onDrawUI.
     */
    private val paint = Paint()

    /**
     * To restore the crop
     */
    private val startRect: MultiRect = MultiRect.obtainPermanent()

    /**
     * Rect used to draw the frame texture
     */
    private val frameRect by GlLayerBase.GlObjectDelegate<GlRect> { GlRect() }

    /**
     * Program that draws the frame texture with the frame opacity
     */
    private val frameDrawProgram by GlLayerBase.GlObjectDelegate<GlProgramFrameOpacity>(::GlProgramFrameOpacity)

    /**
     * Background task that loads the current frame asset and creates the frame texture.
     */
    private val frameLoadTask = object : ThreadUtils.TaskRunnable("FrameLoad") {
        // This locks the task object, not the layer. createFrame takes the layer's own lock, so a
        // background load and an export draw never build the texture at the same time.
        @Synchronized
        override fun run() {
            // The asset is read when the task runs rather than when it was queued, so the texture
            // follows the setting current at that moment.
            val asset = frameSettings.frameAsset
            frameAsset = asset
            createFrame(asset)
            render()
        }
    }


    override fun onSizeChanged (rect: Rect) {
        frameBounds.set (rect)
        // The preview bitmap is sized from the canvas rect, so it is rebuilt on resize; before the
        // layer is ready only the bounds are stored.
        if (isReady()) updateFrame ()
        render()
    }

    override fun isInteractive(): Boolean = true

    override fun onAttached(): Boolean {
        updateFrame()
        return true
    }

    override fun onDrawLayer (requested: ReadableRequest) {
        // A local copy gives the emptiness check and the draw one value, even if the load task
        // reassigns the field meanwhile.
        val frameAsset = frameAsset
        if (!frameAsset.isEmpty()) {
            // Preview draws the preloaded texture over the crop rect as seen through the request's
            // transformation. Export rebuilds the texture for the exact requested region and
            // covers that whole region.
            val intsRect: MultiRect =
                if (requested.isPreviewMode())
                    transformSettings.obtainTransformedCropRect(requested.transformation)
                else {
                    createFrame(frameAsset, requested)
                    MultiRect.obtainCopy(requested.region)
                }

            val region = requested.region
            frameDrawProgram.setTextureType(frameTexture.textureType)


            // Places the quad in the coordinate space of the region being rendered.
            frameRect.setShape (intsRect, shapeSpace = region)


            frameRect.enable(frameDrawProgram)
            // Draw frame
            frameDrawProgram.setUniformImage(frameTexture)
            frameDrawProgram.setUniformOpacity(ConvertUtils.toFloatValue (frameSettings.frameOpacity))
            frameRect.draw()
            frameRect.disable()
            // Both branches hand back a rect this method owns, so it is recycled once drawing is
            // done.
            intsRect.recycle()
        }
    }



    override fun onDrawUI(canvas: Canvas) {
        super.onDrawUI(canvas)
        if (visualSurface) {
            // The selected colour has a lower alpha than the unselected one, so the image stays
            // partly visible outside the crop while dragging.
            paint.setColor(if (isDragging) selectedColor else unselectedColor)
            paint.style = Paint.Style.FILL
            canvas.run {
                val right = width.toFloat()
                val bottom = height.toFloat()
                val innerRect = showState.canvasRect
                // Four strips cover the canvas minus innerRect: full-width top and bottom bands,
                // plus left and right pieces between them, so no pixel is painted twice.
                drawRect(0f, 0f, right, innerRect.getTop(), paint)
                drawRect(0f, innerRect.getTop(), innerRect.getLeft(), innerRect.getBottom(), paint)
                drawRect(innerRect.getRight(), innerRect.getTop(), right, innerRect.getBottom(), paint)
                drawRect(0f, innerRect.getBottom(), right, bottom, paint)
                innerRect.recycle()
            }
        }
    }

    /**
     * Draws [asset] into a bitmap and uploads it to [frameTexture].
     */
    @Synchronized
    private fun createFrame (asset: FrameAsset, requested: ReadableRequest? = null) {
        // Each rect obtained below is chained onto this mark, so the single recycle at the end
        // releases them all.
        val mark = RecyclerMark.obtain()
        if (!asset.isEmpty()) {
            val bounds: MultiRect
            // Without a request the frame is sized to the on-screen canvas rect; with one it uses
            // the crop rect.
            if (requested == null) {
                bounds = showState.canvasRect
                mark.chain.setParent(bounds)
                mark.chain = bounds
            }
            else {
                bounds = transformSettings.obtainCropRect()
                mark.chain.setParent(bounds)
                mark.chain = bounds
            }
            // Bitmap size follows the export region when one is given, otherwise the bounds
            // themselves.
            val region = requested?.region ?: bounds
            val w = BitmapSizeUtils.roundToInt(region.width())
            val h = BitmapSizeUtils.roundToInt(region.height())
            // Each bitmap side is limited against half the maximum GL texture size.
            val frameTextureMaxSize = GlTexture.maxTextureSize() / 2
            val targetBitmap = Bitmap.createBitmap(MathUtils.limitSize(w, frameTextureMaxSize),
                MathUtils.limitSize(h, frameTextureMaxSize), Bitmap.Config.ARGB_8888)
            val fastCanvas = Canvas(targetBitmap)

            // Scale the drawing to the size of the bitmap
            fastCanvas.scale(MathUtils.limitScale(targetBitmap.width / region.width(), 1f), MathUtils.limitScale(targetBitmap.height / region.height(), 1f))

            // Clear out-canvas
            fastCanvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR)

            // Generate canvas rect
            val canvasRect = bounds.getRoundOut()

            val canvasRectMark = RecyclerMark.obtain()
            canvasRectMark.setPayload(canvasRect)
            mark.chain.setParent(canvasRectMark)
            mark.chain = canvasRectMark

            // Draw by frame renderer
            FrameDrawer.drawFrame(asset, fastCanvas, canvasRect, region, frameSettings.frameScale)

            // Override texture
            frameTexture.setBitmap(targetBitmap)

        }
        // Runs for empty assets too, releasing the mark itself.
        mark.recycle()
    }

    /**
     * True between a gesture checkpoint and its release; it also picks the darkening colour.
     */
    private var isDragging = false

    private var startCenterX = 0f
    private var startCenterY = 0f
    private var startRotation = 0f
    /**
     * Each move is computed from the values saved at the last checkpoint, not from the previous
     * move, so small errors do not build up over a gesture.
     */
    override fun onMotionEvent(event: TouchEvent) {
        super.onMotionEvent(event)
        if(visualSurface) {
            val innerRect = transformSettings.obtainCropRect()
            when {
                event.isRelease() -> {
                    isDragging = false
                    // Settles the view on the final crop when the finger lifts.
                    showState.zoomToCropLayer(innerRect, false)
                }
                event.isCheckpoint() -> {
                    startCenterX = innerRect.centerX()
                    startCenterY = innerRect.centerY()
                    startRotation = transformSettings.rotation
                    startRect.copyFrom(innerRect)
                    isDragging = true
                }
                isDragging -> {
                    // Transform crop by gesture
                    val transformDiff = event.obtainTransformDifference()
                    // Each move restarts from the checkpoint rect.
                    innerRect.copyFrom(startRect)
                    // Dividing by the gesture scale shrinks the crop when fingers spread. A scale
                    // of 2 halves each side, so the image appears enlarged.
                    innerRect.scaleFromCenter(1 / transformDiff.scale)
                    // Subtracting the finger movement shifts the crop the opposite way, so the
                    // image seems to follow the finger: dragging 50 to the right moves the centre
                    // 50 to the left.
                    innerRect.moveCenterTo(startCenterX - transformDiff.xDiff, startCenterY - transformDiff.yDiff)

                    transformSettings.updateCropRect(innerRect)
                    // Rotation likewise offsets the checkpoint angle, not the current one.
                    transformSettings.updateRotation(startRotation + transformDiff.angleDiff)

                    transformDiff.recycle()
                    showState.zoomToTransformRect(false)
                }
            }
            innerRect.recycle()
        }
    }

    @Synchronized
    protected fun updateFrame () {
        val asset = frameSettings.frameAsset
        // A non-empty asset is loaded by the background task, and frameAsset keeps the old asset
        // until that task runs.
        if (!asset.isEmpty()) frameLoadTask.runAsync()
        else {
            // An empty asset takes effect at once: the texture is cleared and onDrawLayer stops
            // drawing.
            frameAsset = asset
            frameTexture.setBitmap(BitmapFactoryUtils.NOTHING_BITMAP)
            render()
        }
    }

    /**
     * Skips rendering until the layer reports it is ready.
     */
    fun renderIfReady () {
        if (isReady()) render()
    }

    /**
     * Before the layer is ready, nothing is loaded.
     */
    fun updateFrameIfReady () {
        if (isReady()) updateFrame()
    }


    override fun onActivated() {
        super.onActivated()
        // Activation and deactivation both zoom to the transform rect.
        showState.zoomToTransformRect(true)
    }



    companion object {
        private var selectedColor = 0xcc000000.toInt()
        private var unselectedColor = 0xff000000.toInt()
    }

    override fun equals(other: Any?): Boolean {
        // Any object whose runtime class is exactly FrameGlLayer counts as equal, whatever its
        // settings.
        return other != null && FrameGlLayer::class.java == other.javaClass
    }

    /**
     * All instances share one hash, matching equals.
     */
    override fun hashCode(): Int = FrameGlLayer::class.java.hashCode()

    override fun onDeactivated() {
        super.onDeactivated()
        showState.zoomToTransformRect(true)
    }
}
