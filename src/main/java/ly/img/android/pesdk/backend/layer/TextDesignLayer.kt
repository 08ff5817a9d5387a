/*
 * Shows a text design as a GL layer. The text is drawn into a canvas-backed texture, which is then
 * drawn as a textured quad, with an optional solid block behind it in the text colour when
 * inverted. The layer also handles drag, pinch, rotate and frame-resize gestures, with snapping,
 * and draws the edit thumbs. Settings events call requestUpdate, which goes through tryRender and
 * startRender to TextRenderTask; the task runs drawToTexture, then finishRender, then
 * updateCallback. That callback places the sprite once the text is ready and replays any update
 * that was deferred. The volatile flags isRendering, isRenderPending, isRenderNeeded and
 * isTextReady carry this state between threads. glSetup must create the GL objects before
 * onDrawLayer or startRender can use them.
 */
package ly.img.android.pesdk.backend.layer

import android.annotation.SuppressLint
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.Rect
import android.opengl.GLES30
import android.util.DisplayMetrics
import androidx.annotation.MainThread
import sizeutil.BitmapSizeUtils
import snapping.StickerTouchSnapper
import glprogram.GlInvertCutProgram
import glprogram.GlStickerProgram
import ly.img.android.pesdk.utils.MathUtils
import thumbstyle.ThumbType
import ly.img.android.opengl.canvas.GlClearScissor
import ly.img.android.opengl.canvas.GlLayerCanvas
import ly.img.android.opengl.textures.GlCanvasTexture
import ly.img.android.pesdk.backend.layer.base.BaseLayer
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.RecyclerMark
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.layer.TextDesignLayerSettings
import ly.img.android.pesdk.backend.model.state.manager.SettingsListener
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.models.ReadableRequest
import ly.img.android.pesdk.backend.text_design.layout.TextDesign
import ly.img.android.pesdk.backend.text_design.renderer.TextDesignRenderer
import ly.img.android.pesdk.ui.layer.ArrowThumbLayer
import ly.img.android.pesdk.ui.layer.EdgeUIElement
import ly.img.android.pesdk.utils.MathUtils2
import ly.img.android.pesdk.utils.ThreadUtils
import ly.img.android.pesdk.utils.TouchEvent
import ly.img.android.pesdk.utils.TransformedVector
import ly.img.android.pesdk.utils.VectorMath
import java.util.concurrent.locks.ReentrantLock
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

class TextDesignLayer(stateHandler: StateHandler, settings: TextDesignLayerSettings) : BaseLayer(stateHandler), SettingsListener {
    /**
     * Makes the render task's name unique per layer instance by adding the identity hash of this
     * layer.
     */
    private val rendererTag: String = "StickerRenderer" + System.identityHashCode(this)

    /**
     * Set by setViewSize to the size of the last texture rendered. The sprite-rect helpers pass
     * these values to MultiRect.obtainWith, so they are 0 until the first render finishes.
     */
    private var viewWidth: Int = 0

    private var viewHeight: Int = 0
    private val paint: Paint

    /**
     * Set by requestUpdate and cleared in drawToTexture once the layout is rebuilt. A render
     * started only because of a size change reuses the existing layout.
     */
    @Volatile
    private var isRenderNeeded: Boolean = false

    /**
     * Records an update that arrived while a render was running. updateCallback clears it and
     * calls requestUpdate again.
     */
    @Volatile
    private var isRenderPending: Boolean = false

    /**
     * Allows only one render at a time. startRender sets it; finishRender and onRebound clear it.
     */
    @Volatile
    private var isRendering: Boolean = false

    /**
     * onDrawLayer draws only while this is true. drawToTexture sets it for any valid output size;
     * onRebound clears it, and so does an empty texture found at draw time.
     */
    @Volatile
    private var isTextReady: Boolean = false

    /**
     * Set at touch start when the hit element is an edge or the thumb. Later moves then use the
     * sprite centre saved in lastPositionX/Y as the reference point.
     */
    private var isEdgeHovered: Boolean = false

    /**
     * True while the thumb is dragged. Moves then change frameSize instead of position, size and
     * rotation.
     */
    private var isRotating: Boolean = false
    private val defaultScale: Float = 1.0f

    /**
     * Target pixel count of the rendered text texture.
     */
    private var renderPixels: Long = -1L
    /**
     * -1 means nothing has been rendered since the last reset, and it makes the next startRender
     * skip its change threshold.
     */
    private var lastRenderPixels: Long = -1L
    private val maxRenderPixels: Long = Long.MAX_VALUE
    /**
     * Set in onBoundsChanged. While it has zero width or height, tryRender and
     * updateSettingsFromTransform do nothing.
     */
    private val layerBounds: Rect = Rect()
    private var displayMetrics: DisplayMetrics? = resources().displayMetrics

    /**
     * These lateinit GL objects are created in glSetup, so any draw before glSetup throws.
     */
    private lateinit var glLayerRect: GlLayerCanvas
    private lateinit var glInvertCutRect: GlLayerCanvas
    /**
     * Stays null until glSetup; startRender returns early while it is null.
     */
    private var glTexture: GlCanvasTexture? = null
    private lateinit var glProgramSticker: GlStickerProgram
    private lateinit var glProgramInvertCut: GlInvertCutProgram
    private lateinit var glClearScissor: GlClearScissor

    /**
     * The three vectors are reused across touch events. layerVector holds the sprite state
     * captured at touch start, transformVector the state computed during a move, and startVector
     * the thumb's start point for frame resizing.
     */
    private var layerVector: TransformedVector = TransformedVector()
    private var transformVector: TransformedVector = TransformedVector()
    private var startVector: TransformedVector = TransformedVector()

    /**
     * Sprite centre in screen coordinates at touch start. It is reused as the gesture reference
     * point while an edge or thumb is held.
     */
    private var lastPositionX: Float = 0.0f

    private var lastPositionY: Float = 0.0f
    private val textDesignSettings: TextDesignLayerSettings =
        settings
    /**
     * One task instance is reused for every render; the isRendering flag keeps two runs from
     * overlapping.
     */
    private val renderTask: TextRenderTask = TextRenderTask()
    private val transformSettings: TransformSettings = settings.getSettingsModel(TransformSettings::class.java)

    /**
     * Filled from displayMetrics in initialize; their product caps the render pixel count in
     * startRender.
     */
    private var screenWidth: Int = 0

    private var screenHeight: Int = 0
    /**
     * Built from the companion's snap settings, which are read once per layer when this field is
     * created.
     */
    private val snapHelper: StickerTouchSnapper = StickerTouchSnapper(
        Companion.guideLength,
        Companion.minMoveStep,
        Companion.minScaleStep,
        Companion.minRotateStep,
        Companion.minSkewStep,
        Companion.isSnapMoveEnabled,
        Companion.isSnapScaleEnabled,
        Companion.snapAngles
    )
    /**
     * Draws the frame and thumbs in onDrawUI, and is hit-tested at touch start to choose the
     * gesture mode.
     */
    private val uiLayer: ArrowThumbLayer = ArrowThumbLayer(ThumbType.DEFAULT)

    /**
     * 比例参数（根据图层边界更新）
     */
    private var aspectRatio: Float = 2.0f // 默认比例
    /**
     * The renderer ratio for which setViewSize last ran; -1 means none yet. It keeps the portrait
     * size boost from being applied twice for the same ratio.
     */
    private var adjustedAspectRatio: Float = -1f
    private val textRenderer: TextDesignRenderer = TextDesignRenderer(stateHandler)

    /**
     * Bounds changed. Updates the layer bounds and the aspect ratio.
     *
     * @param rect the bounds
     */
    @MainThread
    public override fun onBoundsChanged(rect: Rect) {
        // A zero-sized side leaves aspectRatio unchanged, at 2.0 before any valid bounds. Because
        // the division is on Ints, 1080x1920 gives 3840 / 1080 = 3, so aspectRatio becomes 3.0.
        layerBounds.set(rect)

        // 在边界改变时更新比例：较长边 * 2 / 较短边（整数运算）
        if (min(layerBounds.width(), layerBounds.height()) > 0) {
            aspectRatio = (max(layerBounds.width(), layerBounds.height()) * 2 / min(
                layerBounds.width(), layerBounds.height()
            )).toFloat()
        }
    }

    /***
     * Initialize.
     */
    init {
        // paint must be assigned before initialize, because initialize sets its alpha and
        // filtering flags.
        setDrawEnabled(true)
        paint = Paint()
        initialize()
    }

    /***
     * Set the view size and update the aspect ratio in the settings.
     *
     * @param width The view width
     * @param height The view height
     */
    @MainThread
    private fun setViewSize(width: Int, height: Int) {
        // Called from drawToTexture with the new texture size. Example: renderer ratio 0.5 and
        // size 0.2 make size 0.4; a second call with ratio 0.5 leaves it as is, because
        // adjustedAspectRatio is then 0.5.
        viewWidth = width
        viewHeight = height
        // If the layout is taller than wide (ratio < 1), the size is divided by the ratio. A ratio
        // of 0.5 doubles the size. This is applied once per new layout ratio.
        val aspectRatio = textRenderer.aspectRatio
        if (textDesignSettings.isSizeAdjustable && aspectRatio < 1.0 && aspectRatio != adjustedAspectRatio) {
            // Adjust the scale based on the aspect ratio
            textDesignSettings.size = textDesignSettings.size / aspectRatio
        }
        // Recorded even when no adjustment is made, so only a later change of ratio can trigger
        // one.
        adjustedAspectRatio = aspectRatio

        // Update the aspect ratio in the settings
        textDesignSettings.updateAspectRatio(aspectRatio)
        invalidate()
    }

    /**
     * Updates the UI layer with the current sprite position, rotation, padding and color.
     */
    @MainThread
    private fun updateUiLayer() {
        // The pooled vector is recycled at the end. It only supplies the sprite centre and
        // rotation in source coordinates for the thumb layer.
        @SuppressLint("Recycle") val vector: TransformedVector = TransformedVector.obtain()
        vector.setTransformation(transformation(), layerBounds.width(), layerBounds.height())
        vector.setRelative(
            textDesignSettings.positionX,
            textDesignSettings.positionY,
            textDesignSettings.size,
            textDesignSettings.rotation
        )
        uiLayer.setTransformation(transformation())
        uiLayer.setCenter(vector.sourcePositionX, vector.sourcePositionY)
        uiLayer.setRotation(vector.sourceRotation)
        uiLayer.setInverted(textDesignSettings.isInverted)

        // Divides the padding by the bounds-derived aspectRatio. Example: padding 20 with
        // aspectRatio 2.0 gives a UI padding of 10.
        uiLayer.setPadding(textDesignSettings.padding.toFloat() / aspectRatio)

        // The inverted style tints the UI frame with the text colour; otherwise the thumb layer's
        // own colour is restored.
        if (textDesignSettings.isInverted) {
            uiLayer.setColor(textDesignSettings.color)
        } else {
            uiLayer.resetColor()
        }
        // The thumb layer is sized from the unrotated sprite rect under the world transformation;
        // rotation was passed separately above.
        val localRect: MultiRect = getSpriteRect(transformation())
        uiLayer.setSize(localRect.width(), localRect.height())
        localRect.recycle()
        vector.recycle()
    }

    /**
     * Returns `true` if the touch event is inside the enlarged sprite rect.
     *
     * @param event touch event
     * @return `true` if touch is inside the sprite rect
     */
    @MainThread
    protected fun isTouchInside(event: TouchEvent): Boolean {
        // Grows the hit area by ten density-scaled units on every side. The touch point is then
        // moved into sprite-local space by the inverse of getSpriteTransformation, which undoes
        // translation, flip and rotation, so a rotated sprite is tested against an origin-centred
        // unrotated rect.
        val rect: MultiRect = getSpriteRect(transformation())
        rect.inflate(uiDensity * 10)

        val point: FloatArray = event.getPosition(0)
        val matrix: Transformation = getSpriteTransformation().obtainInverted()
        matrix.mapPoints(point)
        matrix.recycle()

        val isContained = rect.contains(point[0], point[1])
        rect.recycle()
        return isContained
    }

    @MainThread
    public override fun onWorldTransformationChanged(showState: EditorShowState) {
        super.onWorldTransformationChanged(showState)
    }

    /**
     * Start render text to intern bitmap
     *
     * @param pixels      target size for internal bitmap in pixels
     * @param forceRender render the text in the same thread
     */
    @MainThread
    protected fun startRender(pixels: Long, forceRender: Boolean) {
        // Clamps the request to at least 128*128 = 16384 pixels and then to the screen area.
        // Example: 5000 becomes 16384; on a 1080x1920 screen, 3,000,000 becomes 2,073,600.
        var pixels = pixels
        if (pixels < 128 * 128) {
            pixels = (128 * 128).toLong()
        }
        val maxPixels: Long = (screenHeight * screenWidth).toLong()
        if (pixels > maxPixels) {
            pixels = maxPixels
        }
        if (pixels > maxRenderPixels) {
            pixels = maxRenderPixels
        }
        // A running render is never interrupted; the request is simply dropped here. requestUpdate
        // instead sets isRenderPending.
        if (isRendering) {
            return
        }
        val texture: GlCanvasTexture? = glTexture
        if (texture == null) {
            return
        }
        // (w+2)(h+2) - w*h equals 2w + 2h + 4. Example: a 512x256 texture gives 1540, which is
        // below 16384, so the threshold is 16384.
        val ratio =
            ((texture.width + 2) * (texture.height + 2) - texture.width * texture.height).toLong()
        val renderRatio = if (ratio < 128 * 128) 128 * 128 else ratio

        // Re-renders only after a reset or when the target changes by at least the threshold.
        // Example: last 200,000 and new 210,000 differ by 10,000, which is below 16384, so the
        // texture is kept.
        if (lastRenderPixels < 0
            || abs(pixels - lastRenderPixels) >= renderRatio
        ) {
            // Flags are set before the task starts, so a call made during the render returns at
            // the isRendering check.
            isRendering = true
            renderPixels = pixels
            lastRenderPixels = pixels
            // A forced render runs drawToTexture on the calling thread, so the texture is updated
            // before this returns.
            if (forceRender) {
                renderTask.run()
            } else {
                renderTask.runAsync()
            }
        }
    }

    @MainThread
    protected fun tryRender(forceRender: Boolean = false): Boolean {
        // Returns true whenever a start was attempted, even if startRender then skipped because of
        // the threshold or a null texture. The padded sprite area sets the pixel target.
        if (!isRendering && layerBounds.width() > 0 && layerBounds.height() > 0) {
            val rect = getScaledSpriteRect(transformation())
            startRender(
                BitmapSizeUtils.roundToLong(rect.width() * rect.height()),
                forceRender
            )
            rect.recycle()
            return true
        }
        return false
    }

    /**
     * Get the sprite rect inflated by the padding, centered at the origin.
     * The rect is obtained from the pool, recycle it after use.
     *
     * @param transformation the transformation  @return rect recycled rect
     */
    @MainThread
    protected fun getScaledSpriteRect(transformation: Transformation?): MultiRect {
        // Padding is scaled by the sprite's source size. Example: padding 10 at sourceSize 0.5
        // inflates each side by 5. The caller must recycle the result.
        val vector: TransformedVector = obtainSpriteVector4(transformation)
        val rect: MultiRect = MultiRect.obtainWith(
            viewWidth.toFloat(),
            viewHeight.toFloat(),
            vector.sourceSize,
            vector.sourceSize
        )
        val scale: Float = vector.sourceSize
        // Moving the centre to the origin lets the sprite transformation place and rotate the rect
        // afterwards.
        rect.offset(-rect.centerX(), -rect.centerY())
        rect.inflate((textDesignSettings.padding * scale).toFloat())
        vector.recycle()
        return rect
    }

    /**
     * Get the sprite rect centered at the origin.
     * The rect is obtained from the pool, recycle it after use.
     *
     * @param transformation the transformation  @return scaled and centered rect
     */
    @MainThread
    protected fun getSpriteRect(transformation: Transformation?): MultiRect {
        val vector: TransformedVector = obtainSpriteVector4(transformation)
        val rect: MultiRect = MultiRect.obtainWith(
            viewWidth.toFloat(),
            viewHeight.toFloat(),
            vector.sourceSize,
            vector.sourceSize
        )
        rect.offset(-rect.centerX(), -rect.centerY())
        vector.recycle()
        return rect
    }

    @MainThread
    protected fun getSpriteTransformation(): Transformation {
        // The matrix translates to the sprite centre, mirrors it horizontally about that centre if
        // flipped, then rotates about the centre. The flip comes before the rotation, so the
        // mirror axis is the sprite's own vertical axis. The caller recycles the returned matrix.
        @SuppressLint("Recycle") val vector: TransformedVector = obtainSpriteVector4(null)
        val matrix: Transformation = Transformation.obtain()
        matrix.postTranslate(vector.sourcePositionX, vector.sourcePositionY)
        if (textDesignSettings.isFlipped) {
            matrix.postScale(-1f, 1f, vector.sourcePositionX, vector.sourcePositionY)
        }
        matrix.postRotate(vector.sourceRotation, vector.sourcePositionX, vector.sourcePositionY)
        vector.recycle()
        return matrix
    }

    /**
     * Get the sprite bounds in image coordinates.
     * The rect is obtained from the pool, recycle it after use.
     *
     * @param withRotation include rotation on rects bounds
     * @return rect recycled rect
     */
    @MainThread
    protected fun getTransformedSpriteRect(withRotation: Boolean = true): MultiRect {
        // Uses destination values, so the rect is in view coordinates. Passing false gives the
        // unrotated bounds that onDrawUI hands to the snapper next to the rotated ones.
        val vector: TransformedVector = obtainSpriteVector4(transformation())
        val rect: MultiRect = MultiRect.obtainWith(
            viewWidth.toFloat(),
            viewHeight.toFloat(),
            vector.destinationSize,
            vector.destinationSize
        )
        rect.offset(-rect.centerX(), -rect.centerY())
        val matrix: Transformation = Transformation.obtain()
        matrix.postTranslate(vector.destinationPositionX, vector.destinationPositionY)
        if (textDesignSettings.isFlipped) {
            matrix.postScale(
                -1f, 1f,
                vector.destinationPositionX, vector.destinationPositionY
            )
        }
        if (withRotation) {
            matrix.postRotate(vector.destinationRotation, vector.destinationPositionX, vector.destinationPositionY)
        }
        matrix.mapRect(rect)
        matrix.recycle()
        vector.recycle()
        return rect
    }

    /**
     * Renders the text texture for the given request.
     *
     * @param readableRequest the request object to render
     */
    override fun onDrawLayer(readableRequest: ReadableRequest) {
        // Every pooled rect obtained below is registered with the mark, so the single recycle at
        // the end releases them all.
        val rm: RecyclerMark = RecyclerMark.obtain()
        if (!isTextReady) {
            stopRender()
        } else {
            val completeMatrix: Transformation = getSpriteTransformation()
            completeMatrix.postConcat(readableRequest.transformation)

            val positionRect: MultiRect = readableRequest.region

            // The crop rect under the request transformation. It is both the texture reference for
            // the sprite and the scissor clip for the inverted fill.
            val rotRect1: MultiRect =
                transformSettings.obtainCropRect(readableRequest.transformation)
            rm.chain.setParent(rotRect1)
            rm.add(rotRect1)

            // Shrunk by 1 on every side and used as the texture shape of the invert-cut quad.
            val invertScale: MultiRect = getSpriteRect(readableRequest.transformation)
                .inflate(-1f)
            rm.chain.setParent(invertScale)
            rm.add(invertScale)

            val rotRect: MultiRect = getScaledSpriteRect(readableRequest.transformation)
            rm.chain.setParent(rotRect)
            rm.add(rotRect)

            val localRect: MultiRect = getSpriteRect(readableRequest.transformation)
            rm.chain.setParent(localRect)
            rm.add(localRect)

            // The sprite quad maps the origin-centred local rect through the complete matrix into
            // the request region, with texture coordinates taken relative to the crop rect.
            glLayerRect.setVertexShape(localRect, completeMatrix, readableRequest.region)
            glLayerRect.setTextureShape(localRect, completeMatrix, rotRect1)

            glInvertCutRect.setVertexShape(rotRect, completeMatrix, readableRequest.region)
            glInvertCutRect.setTextureShape(rotRect, null, invertScale)

            // The crop rect as fractions of the request region. Example: a 1000x500 region with a
            // crop centred at (500,250) of size 800x400 gives 0.5, 0.5, 0.8, 0.8.
            val relX = rotRect1.centerX() / positionRect.width()
            val relY = rotRect1.centerY() / positionRect.height()
            val relWidth = rotRect1.width() / positionRect.width()
            val relHeight = rotRect1.height() / positionRect.height()

            val aspectRatio = positionRect.width() / positionRect.height()

            // The padded block is filled with the text colour and clipped to the crop rect before
            // the sticker quad, so the text is drawn on top of it.
            if (textDesignSettings.isInverted) {
                glClearScissor.setClip(rotRect1, positionRect).enable()
                val color = textDesignSettings.color
                glInvertCutRect.enable(glProgramInvertCut)
                glProgramInvertCut.setUniformColor(
                    Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f,
                    Color.alpha(color) / 255f
                )
                glInvertCutRect.draw()
                glInvertCutRect.disable()
                glClearScissor.disable()
            }
            // forceRender true renders on this thread at the unpadded sprite area for this
            // request. startRender still returns early if a render is running or the change is
            // below its threshold.
            if (!readableRequest.isPreviewMode()) { // On export we want to requestNeed a new size immediately
                val rectScale: MultiRect = getSpriteRect(readableRequest.transformation)
                startRender(
                    BitmapSizeUtils.roundToLong(
                        rectScale.width() * rectScale.height()
                    ), true
                )
                rectScale.recycle()
            }
            // An empty texture clears isTextReady, so later frames skip drawing until a render
            // succeeds.
            if (!glTexture!!.hasContent()) {
                stopRender()
                isTextReady = false
            } else {
                glLayerRect.enable(glProgramSticker)

                glProgramSticker.setUniformImage(glTexture!!)
                glProgramSticker.setUniformColorFilter(textDesignSettings.colorFilter)
                glProgramSticker.setUniformColor(Companion.stickerColor)
                glProgramSticker.setUniformAspectRatio(aspectRatio)
                glProgramSticker.setUniformRect(relX, relY, relWidth, relHeight)
                glLayerRect.draw()
                glLayerRect.disable()
            }
        }
        rm.recycle()
        // In preview, each frame may start a new render sized to the current world transform, so
        // the texture resolution follows the zoom.
        if (readableRequest.isPreviewMode()) {
            tryRender()
        }
    }

    /**
     * Resets the render state.
     */
    @MainThread
    public override fun onRebound() {
        // Resetting lastRenderPixels to -1 makes the next render bypass the change threshold, and
        // isTextReady false hides the layer until then.
        super.onRebound()
        isTextReady = false
        isRendering = false
        lastRenderPixels = -1L
        invalidate()
    }

    /**
     * Obtain a [TransformedVector] set to the sprite values of the settings.
     * Recycle it after use.
     *
     * @return vector
     */
    @MainThread
    @SuppressLint("Recycle")
    protected fun obtainSpriteVector4(transformation: Transformation?): TransformedVector {
        // The relative settings are turned into source and destination values under the given
        // transformation and the current layer bounds. getSpriteTransformation passes null.
        val vector: TransformedVector = TransformedVector.obtain()
        vector.setTransformation(transformation, layerBounds.width(), layerBounds.height())
        vector.setRelative(
            textDesignSettings.positionX,
            textDesignSettings.positionY,
            textDesignSettings.size,
            textDesignSettings.rotation
        )
        return vector
    }

    /**
     * Sync the flip state of [.textDesignSettings] with the [TransformSettings].
     */
    @MainThread
    public fun syncTransformSettings(transformSettings: TransformSettings) {
        // Flips only on a mismatch, so repeated calls leave the state unchanged.
        if (textDesignSettings.isFlipped != transformSettings.isHorizontalFlipped) {
            textDesignSettings.flipHorizontal()
        }
    }

    @MainThread
    protected fun requestUpdate(forceRender: Boolean = true): Boolean {
        // An update during a render is deferred: updateCallback sees isRenderPending
        // after finishRender and calls requestUpdate then.
        if (isRendering) {
            isRenderPending = true
            return false
        } else {
            // Setting isRenderNeeded forces a layout rebuild, and -1 removes the size threshold.
            // The render then runs on the calling thread. Returns false while a render runs (the
            // update is deferred) or while the bounds are empty.
            isRenderNeeded = true
            lastRenderPixels = -1L
            return tryRender(true)
        }
    }

    /**
     * Places the sprite in the image center if it has no position yet.
     */
    @MainThread
    protected fun updateSettingsFromTransform() {
        // Works only once the bounds are known and text has rendered, and places the sprite only
        // if it has no position yet. It goes at the centre of the image rect in view coordinates,
        // at 75% of its shorter side with rotation 0. Example: an 800x600 image rect gives a
        // destination size of 450.
        if (layerBounds.width() != 0 && isTextReady) {
            if (!textDesignSettings.isPositioned) {
                val vector: TransformedVector = obtainSpriteVector4(transformation())
                val rect: MultiRect =
                    showState().mapRect(transformation(), MultiRect.obtain())
                vector.setDestination(rect.centerX(), rect.centerY(), min(rect.width(), rect.height()) * 0.75f, 0f)
                rect.recycle()
                textDesignSettings.setPosition(
                    vector.relativePositionX,
                    vector.relativePositionY,
                    vector.sourceRotation,
                    vector.relativeSize
                )
                vector.recycle()
                if (stateHandler.getStateModel(
                        TransformSettings::class.java
                    ).isHorizontalFlipped
                ) {
                    // A new sprite on an image that is already flipped gets the matching initial
                    // flip.
                    textDesignSettings.applyInitialFlip()
                }
            }
            invalidate()
        }
    }

    @MainThread
    public override fun onInvalidate() {
        super.onInvalidate()
        invalidate()
    }

    /**
     * A task that render this sticker into an intern Bitmap.
     */
    private inner class TextRenderTask : ThreadUtils.NamedTask(rendererTag) {
        /**
         * Text and design are copied from the settings at the start of each run, so one render
         * uses a consistent pair.
         */
        private lateinit var text: String
        private val renderLock: ReentrantLock = ReentrantLock()
        private lateinit var textDesign: TextDesign

        /**
         * Renders the text design into the texture.
         */
        private fun drawToTexture() {
            // Width is sqrt(pixels*ratio) and height is width/ratio, so width*height is about
            // pixels with width/height equal to ratio. Example: 1,000,000 pixels at ratio 2 give
            // 1414x707.
            val int = Math.rint((renderPixels * defaultScale).toDouble()).toFloat()
            var success = false
            // The layout is rebuilt only on request or when none exists; a size-only re-render
            // reuses it.
            if (isRenderNeeded || !textRenderer.isLayoutReady) {
                textRenderer.createLayout(
                    textDesign,
                    text,
                    textDesignSettings.seed
                )
                isRenderNeeded = false
            }
            val ratio = textRenderer.aspectRatio
            var outputWidth = MathUtils.atLeastInt(
                BitmapSizeUtils.roundToInt(sqrt(int.toDouble() * ratio)),
                1
            )
            var outputHeight = BitmapSizeUtils.roundFloatToInt(outputWidth / ratio)
            // Each side is capped at 2048 with the ratio kept. Example: 16,000,000 pixels at ratio
            // 2 give 5657 wide, capped to 2048x1024; at ratio 0.25 they give 2000x8000, which
            // becomes 512x2048.
            if (outputWidth > 2048) {
                outputWidth = 2048
                outputHeight = BitmapSizeUtils.roundFloatToInt(2048 / ratio)
            }
            if (outputHeight > 2048) {
                outputWidth = BitmapSizeUtils.roundFloatToInt(2048 * ratio)
                outputHeight = 2048
            }
            if (outputWidth >= 1 && outputHeight >= 1) {
                val tex = glTexture!!
                tex.setSize(
                    outputWidth, outputHeight
                )
                val canvas = tex.lockCanvas()
                if (canvas != null) {
                    // draw my stuff
                    try {
                        // The texture is reused between renders, so its old pixels are cleared
                        // first.
                        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
                        // Syncs the view size and settings aspect ratio with the new texture size
                        // before drawing, so the sprite rects match what was rendered.
                        setViewSize(outputWidth, outputHeight)
                        textRenderer.draw(
                            canvas, outputWidth, textDesignSettings.color,
                            textDesignSettings.isInverted
                        )
                        success = true
                    } finally {
                        tex.unlockCanvas()
                    }
                }
                if (!success) {
                    stopRender()
                }
                // Set for any valid size, even if the canvas could not be locked. onDrawLayer then
                // checks hasContent and clears it if the texture is empty.
                isTextReady = true
                return
            }
            // An invalid output size stops the render without marking the text ready.
            stopRender()
        }

        @MainThread
        fun finishRender() {
            isRendering = false
            updateCallback.invoke()

            invalidate()
        }

        @Synchronized
        override fun run() {
            renderLock.lock()
            try {
                text = textDesignSettings.text
                textDesign = textDesignSettings.textDesign
                drawToTexture()
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                finishRender()
            }
            renderLock.unlock()
        }
    }

    /**
     * Runs after every render. It places a new sprite once text is ready, then replays one
     * deferred update; that update can defer itself again if another render is running.
     */
    private val updateCallback: ThreadUtils.MainThreadTask = object : ThreadUtils.MainThreadTask() {
        override fun run() {
            updateSettingsFromTransform()
            if (isRenderPending) {
                isRenderPending = false
                requestUpdate()
            }
        }
    }

    /**
     * Draws the snap guides and the UI layer.
     *
     * @param canvas on draw
     */
    @MainThread
    public override fun onDrawUI(canvas: Canvas) {
        // Guides and thumbs are drawn only in edit mode. The snapper gets the unrotated and
        // rotated sprite bounds, the sprite vector and the image rect in view coordinates, all
        // released through one RecyclerMark.
        super.onDrawUI(canvas)
        if (textDesignSettings.isInEditMode()) {
            val rm: RecyclerMark = RecyclerMark.obtain()
            val touchSnapper: StickerTouchSnapper = snapHelper
            val rect: MultiRect = getTransformedSpriteRect(false)
            rm.chain.setParent(rect)
            rm.add(rect)

            val freeRotatedSprite: TransformedVector = obtainSpriteVector4(transformation())
            rm.chain.setParent(freeRotatedSprite)
            rm.add(freeRotatedSprite)

            val spriteRect: MultiRect = getTransformedSpriteRect(true)
            rm.chain.setParent(spriteRect)
            rm.add(spriteRect)

            val stickerMultiRect: MultiRect =
                showState().mapRect(transformation(), MultiRect.obtainMarked(rm))
            touchSnapper.drawSnapLines(
                canvas,
                freeRotatedSprite,
                rect,
                spriteRect,
                stickerMultiRect
            )
            rm.recycle()

            updateUiLayer()
            uiLayer.draw(canvas)
        }
    }

    @MainThread
    @SuppressLint("ClickableViewAccessibility")
    public override fun onMotionEvent(event: TouchEvent) {
        // The mark collects the pooled rects and diffs of this event; the thumb-drag diff is
        // recycled on its own.
        val rm: RecyclerMark = RecyclerMark.obtain()

        if (textDesignSettings.isInEditMode()) {
            updateUiLayer()

            // The world transformation can change between events, so all three vectors are
            // re-based on every event.
            layerVector.setTransformation(transformation(), layerBounds.width(), layerBounds.height())
            transformVector.setTransformation(transformation(), layerBounds.width(), layerBounds.height())
            startVector.setTransformation(transformation(), layerBounds.width(), layerBounds.height())

            // radiusRect is the sprite's bounds and radiusRect1 the image's bounds, both in view
            // coordinates. They feed snapping and the clamp that keeps the centre inside the
            // image.
            val radiusRect: MultiRect = getTransformedSpriteRect()
            rm.chain.setParent(radiusRect)
            rm.add(radiusRect)

            val radiusRect1: MultiRect =
                showState().mapRect(transformation(), MultiRect.obtainMarked(rm))

            if (event.isTouchStart) {
                // START
                layerVector.setRelative(
                    textDesignSettings.positionX, textDesignSettings.positionY,
                    textDesignSettings.size, textDesignSettings.rotation
                )
                val e1 = event.screenEvent.getPosition(0)
                val hitElement = uiLayer.findElementAt(e1)
                // A thumb hit starts frame resizing. startVector is moved to the thumb's screen
                // position so finger distance can be measured from it.
                if (hitElement != null && hitElement.getId() == ArrowThumbLayer.thumbId) {
                    this.isRotating = true
                    this.isEdgeHovered = true

                    val start = uiLayer.obtainTransformedVector()
                    start.changeSource(hitElement.x, hitElement.y)
                    startVector.changeDestination(start.destinationPositionX, start.destinationPositionY)
                    start.recycle()
                    // 使用实际比例
                    startVector.relativeSize = textDesignSettings.frameSize / aspectRatio
                    // Stores frame size plus sprite size, the baseline that later finger-distance
                    // changes are added to.
                    startVector.destinationSize = startVector.destinationSize + layerVector.destinationSize
                } else {
                    this.isRotating = false
                    this.isEdgeHovered = hitElement is EdgeUIElement
                }
                // Anchoring the gesture at the sprite centre makes scale and rotation pivot about
                // the sprite, not about the touch.
                if (isEdgeHovered) {
                    lastPositionX = layerVector.destinationPositionX
                    lastPositionY = layerVector.destinationPositionY
                    event.screenEvent.setReferencePoint(lastPositionX, lastPositionY)
                }

                val diff = event.screenEvent.obtainTransformDifference()
                rm.chain.setParent(diff)
                rm.add(diff)
                val rotation = diff.angle

                // set and snap position
                layerVector.changeDestination(
                    snapHelper.snapStartPositionX(layerVector.destinationPositionX, radiusRect1, radiusRect),
                    snapHelper.snapStartPositionY(layerVector.destinationPositionY, radiusRect1, radiusRect),
                    rotation = snapHelper.snapStartRotation(layerVector.destinationRotation, rotation)
                )

                // The snapper is reset after the start snap, so move snapping begins from a clean
                // state.
                snapHelper.reset()
            } else if (event.isTouchEnd) {
                // END
                snapHelper.reset()
            } else {
                // MOVE
                if (isEdgeHovered) {
                    event.screenEvent.setReferencePoint(lastPositionX, lastPositionY)
                }

                // The new total is the start total plus the change in finger distance; the frame
                // is that total minus the sprite size, floored at 0. Example: frame 100 and sprite
                // 200 give a total of 300; moving the finger 50 farther gives a frame of 150.
                // Multiplying by aspectRatio reverses the division done at touch start.
                if (isRotating) {
                    val diff = event.screenEvent.obtainTransformDifference()
                    val touchRotation = startVector.destinationSize +
                        VectorMath.distanceDiff(diff, startVector.destinationPositionX, startVector.destinationPositionY)
                    transformVector.destinationSize = MathUtils.atLeast(touchRotation - layerVector.destinationSize, 0f)

                    // 使用实际比例更新
                    textDesignSettings.frameSize = transformVector.relativeSize * aspectRatio
                    diff.recycle()
                } else {
                    // Each move restarts from the touch-start state in layerVector, so the gesture
                    // difference is applied once, not added onto the previous move.
                    transformVector.setDestination(
                        layerVector.destinationPositionX, layerVector.destinationPositionY,
                        layerVector.destinationSize, layerVector.destinationRotation
                    )
                    val diff = event.screenEvent.obtainTransformDifference()
                    rm.chain.setParent(diff)
                    rm.add(diff)

                    // 位置、缩放、旋转计算
                    transformVector.offsetDestination(diff.xDiff, diff.yDiff)
                    transformVector.destinationSize = transformVector.destinationSize * diff.scale

                    // Multi-touch and edge or thumb gestures use the fixed snapping mode for
                    // rotation.
                    val isFixSnap =
                        event.pointerCount > 1 || isEdgeHovered
                    transformVector.destinationRotation =
                        snapHelper.snapRotation(transformVector.destinationRotation + diff.angleDiff, diff.angle, isFixSnap)

                    transformVector.setDestinationPosition(
                        snapHelper.snapPositionX(
                            transformVector.destinationPositionX,
                            radiusRect1,
                            radiusRect
                        ),
                        snapHelper.snapPositionY(
                            transformVector.destinationPositionY,
                            radiusRect1,
                            radiusRect
                        )
                    )
                    // After snapping, the centre is clamped to the image rect, so the sprite
                    // cannot be dragged off the image.
                    transformVector.setDestinationPosition(
                        MathUtils2.clamp(transformVector.destinationPositionX, radiusRect1.left, radiusRect1.right),
                        MathUtils2.clamp(transformVector.destinationPositionY, radiusRect1.top, radiusRect1.bottom)
                    )

                    textDesignSettings.setPosition(
                        transformVector.relativePositionX,
                        transformVector.relativePositionY,
                        transformVector.sourceRotation,
                        transformVector.relativeSize
                    )
                    // The snap offset is moved into the baseline, so the next move continues from
                    // the snapped position.
                    if (snapHelper.hasOffset()) {
                        layerVector.offsetDestination(snapHelper.offsetX, snapHelper.offsetY)
                    }
                }
            }
        }

        rm.recycle()
        invalidate()
    }

    /**
     * Always false, so this layer is never skipped when frames are rendered.
     */
    override fun canSkipRender(): Boolean {
        return false
    }

    @MainThread
    public override fun doRespondOnClick(touchEvent: TouchEvent): Boolean {
        return isTouchInside(touchEvent)
    }

    @MainThread
    public override fun onRefresh() {
        super.onRefresh()
        invalidate()
    }

    /**
     * Creates the GL objects, starting with a 1x1 placeholder texture that drawToTexture resizes.
     * It ends with requestUpdate, so the first texture is rendered right away; its result is
     * returned.
     */
    public override fun glSetup(): Boolean {
        glLayerRect = GlLayerCanvas()
        glInvertCutRect = GlLayerCanvas()

        glTexture = GlCanvasTexture(1, 1)
            .apply {
                setBehave(GLES30.GL_LINEAR, GLES30.GL_CLAMP_TO_EDGE)
            }

        glProgramSticker = GlStickerProgram().apply { setUseBlending(true) }
        glProgramInvertCut = GlInvertCutProgram()
        glClearScissor = GlClearScissor()

        return requestUpdate()
    }

    @MainThread
    public override fun onSettingsChanged(event: String) {
        // Colour, invert, text, seed and config are baked into the texture by textRenderer.draw,
        // so they need a re-render. Position, padding, colour filter and edit mode only change the
        // GL or UI draw, so a redraw is enough.
        when (event) {
            "TextDesignLayerSettings.STATE_REVERTED" -> {
                requestUpdate()
                invalidate()
            }

            "TextDesignLayerSettings.COLOR_FILTER" -> invalidate()
            "TextDesignLayerSettings.EDIT_MODE" -> invalidate()
            "TextDesignLayerSettings.PADDING" -> invalidate()
            "TextDesignLayerSettings.POSITION" -> invalidate()
            "TextDesignLayerSettings.PLACEMENT_INVALID" -> invalidate()
            "TextDesignLayerSettings.COLOR", "TextDesignLayerSettings.INVERT" -> requestUpdate()
            "TextDesignLayerSettings.TEXT", "TextDesignLayerSettings.SEED", "TextDesignLayerSettings.CONFIG" -> requestUpdate()
        }
    }

    override fun onAttachedToUI(stateHandler: StateHandler) {
        super.onAttachedToUI(stateHandler)

        // The settings listener is active only while attached to the UI, and detaching removes it.
        textDesignSettings.addCallback(this)
    }

    override fun onDetachedFromUI(stateHandler: StateHandler) {
        super.onDetachedFromUI(stateHandler)

        textDesignSettings.removeCallback(this)
    }

    /**
     * The screen size read here is the upper limit for render pixels. The initial placement is
     * posted to the main thread, and updateSettingsFromTransform skips it until text is ready.
     */
    private fun initialize() {
        paint.alpha = 0xFF
        paint.isFilterBitmap = true
        paint.isAntiAlias = true
        val displayMetrics = displayMetrics
        screenWidth = displayMetrics!!.widthPixels
        screenHeight = displayMetrics.heightPixels

        ThreadUtils.runOnMainThread(object : ThreadUtils.MainThreadTask() {
            override fun run() {
                updateSettingsFromTransform()
            }
        })
        invalidate()
    }

    companion object {
        /**
         * These snap values are copied into each layer's StickerTouchSnapper when the layer is
         * built.
         */
        @JvmField
        var guideLength: Float = 10f
        private var minScaleStep: Float = 0.05f
        private var minMoveStep: Float = 0.05f
        private var minRotateStep: Float = 0.05f
        private var minSkewStep: Float = 0.05f
        private var isSnapScaleEnabled: Boolean = true
        private var isSnapMoveEnabled: Boolean = true
        /**
         * Snap angles run from 0 to 360 degrees in 45-degree steps, with 0 and 360 both listed.
         */
        private var defaultSnapAngles: FloatArray =
            floatArrayOf(0f, 45f, 90f, 135f, 180f, 225f, 270f, 315f, 360f)
        private var snapAngles: FloatArray = Companion.defaultSnapAngles
        /**
         * Opaque dark grey in RGBA floats; onDrawLayer passes it as the sticker program's colour
         * uniform.
         */
        @JvmField
        var stickerColor: FloatArray = floatArrayOf(
            24 / 255f, 24 / 255f, 24 / 255f,
            1f
        )
    }
}
