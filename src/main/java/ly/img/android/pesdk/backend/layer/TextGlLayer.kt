/*
 * Renders the text sticker of one TextLayerSettings as a textured GL quad and handles the gestures
 * that move, rotate, scale and resize it while it is in edit mode. A TextDrawer measures and lays
 * out the text. refreshTexture updates that layout, and loadBitmapCache and updateTextureSize then
 * decide whether the texture needs a redraw. TextureRefreshTask performs that redraw under
 * textureLock, and afterRefreshCallback renders again on the main thread. onDrawLayer either shows
 * the cached texture on a transformed quad or, outside preview or when rendering headlessly, draws
 * the text directly into the requested region. isRefreshRunning and refreshPending coalesce
 * refresh requests: a non-forced request made during a running refresh is replayed once after it
 * finishes.
 */
package ly.img.android.pesdk.backend.layer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToInt
import ly.img.android.opengl.canvas.GlLayerRect
import ly.img.android.opengl.textures.GlCanvasTexture
import ly.img.android.pesdk.backend.layer.base.BaseLayer
import ly.img.android.pesdk.backend.layer.base.GlLayerBase
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.RecyclerMark
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.config.TextStickerConfig
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.layer.TextLayerSettings
import ly.img.android.pesdk.backend.model.state.manager.SettingsListener
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.models.ReadableRequest
import ly.img.android.pesdk.ui.layer.DividerLinesLayer
import ly.img.android.pesdk.ui.layer.EdgeUIElement
import ly.img.android.pesdk.utils.ClampUtils
import ly.img.android.pesdk.utils.FloatUtils
import ly.img.android.pesdk.utils.ThreadUtils
import ly.img.android.pesdk.utils.TouchEvent
import ly.img.android.pesdk.utils.TransformedVector
import ly.img.android.pesdk.utils.VectorMath
import programs.GlProgramStickerDraw
import snapping.StickerTouchSnapper
import text.TextDrawer

/**
 * A layer that renders the text sticker of a single [TextLayerSettings].
 */
open class TextGlLayer(stateHandler: StateHandler, settings: TextLayerSettings) : BaseLayer(stateHandler), SettingsListener {

  /**
   * These globals are read when each layer is constructed, so changing them affects only layers
   * created afterwards. rotationSnapAngles starts as the same array object as rotationSteps, so
   * editing the elements of one changes the other.
   */
  companion object {
    /**
     * Enables the outline rendering for texts that require it.
     */
    @JvmField
    var textBitmapEnabled = false

    /**
     * Background color passed to the sticker shader.
     */
    @JvmField
    var defaultBackgroundColor = floatArrayOf(
            24f / 255f, 24f / 255f, 24f / 255f,
            1f
    )

    /**
     * Global default passed to the [StickerTouchSnapper].
     */
    @JvmField
    public var defaultRadius = 10f

    /**
     * Global default passed to the [StickerTouchSnapper].
     */
    @JvmField
    public var defaultSpacingX = 0.05f

    /**
     * Global default passed to the [StickerTouchSnapper].
     */
    @JvmField
    public var defaultSpacingY = 0.05f

    /**
     * Global default passed to the [StickerTouchSnapper].
     */
    @JvmField
    public var defaultOffsetX = 0.05f

    /**
     * Global default passed to the [StickerTouchSnapper].
     */
    @JvmField
    public var defaultOffsetY = 0.05f

    /**
     * Global default passed to the [StickerTouchSnapper].
     */
    @JvmField
    public var defaultEnableSnap = true

    /**
     * Global default passed to the [StickerTouchSnapper].
     */
    @JvmField
    public var defaultEnableBounds = true

    /**
     * Whether the text bounds are recalculated when the text or the font changes.
     */
    @JvmField
    public var useRecalculatedBounds = true

    /**
     * Default rotation snap angles.
     */
    @JvmField
    var rotationSteps = floatArrayOf(0f, 45f, 90f, 135f, 180f, 225f, 270f, 315f, 360f)

    /**
     * Rotation angles the sticker snaps to.
     */
    @JvmField
    var rotationSnapAngles: FloatArray = rotationSteps
  }

  private val textLayerSettings: TextLayerSettings = settings

  /**
   * Lazy, so the state handler is asked for the settings only on first use rather than during
   * construction.
   */
  private val transformSettings: TransformSettings by lazy { this.stateHandler.get(TransformSettings::class.java) }

  private val loadState: LoadState by lazy { this.stateHandler.get(LoadState::class.java) }

  /**
   * The identity hash gives each layer instance its own name for its TextureRefreshTask.
   */
  private val tag = "TextRenderer" + System.identityHashCode(this)

  /**
   * Live result of a drag or pinch; its relative values are written back to the settings on every
   * move event.
   */
  private var spriteVector = TransformedVector()
  /**
   * Holds the sprite state captured at gesture start; every move event recomputes spriteVector
   * from it.
   */
  private var dragVector = TransformedVector()
  /**
   * During a divider-line drag it holds the line position and the width at gesture start.
   */
  private var bufferVector = TransformedVector()

  /**
   * Set by TextureRefreshTask after drawing and cleared in onDrawLayer when the texture is not
   * ready; while false, preview rendering draws nothing for this layer.
   */
  private var isTextureReady = false

  /**
   * Get a [TransformedVector] instance that contains all values that are marked as size or position attributes.
   *
   * Hold in mind that you need to [TransformedVector.recycle] the used vector.
   */
  protected fun obtainSpriteVector(concat: Transformation?): TransformedVector {
    // Taken from a pool; each caller recycles it, directly or through a RecyclerMark.
    val transformedVector = TransformedVector.obtain()
    transformedVector.updateTransformation(concat, imageSize.width, imageSize.height)
    transformedVector.setSource(
            textLayerSettings.stickerX,
            textLayerSettings.stickerY,
            textLayerSettings.stickerWidth,
            textLayerSettings.stickerTextSize,
            textLayerSettings.stickerRotation
    )
    return transformedVector
  }

  /**
   * Lazy, so the image size object is fetched once on first access and kept afterwards.
   */
  private val imageSize by lazy { loadState.imageSize }

  /**
   * Last render size of the text rendering bitmap.
   */
  private var textureSize: IntArray = intArrayOf(0, 0)

  /**
   * Last layout size of the text rendering bitmap.
   *
   * A zero size forces a redraw of the bitmap cache.
   */
  private var lastLayoutSize: IntArray = intArrayOf(0, 0)

  /**
   * Helper to measure and draw text in a [Canvas].
   */
  private val textDrawer: TextDrawer = TextDrawer()

  /**
   * Paint to draw quickly the background rectangle
   */
  private val backgroundPaint = Paint()

  /**
   * Whether an outline is drawn behind the text.
   */
  private var hasOutline: Boolean = false

  // region TouchEvent
  private val transformHelper: StickerTouchSnapper = StickerTouchSnapper(defaultRadius, defaultSpacingY, defaultSpacingX, defaultOffsetX, defaultOffsetY, defaultEnableBounds, defaultEnableSnap, rotationSnapAngles)

  /**
   * Divider lines shown in edit mode; dragging one changes the sticker width instead of moving it.
   */
  private val uiLayer = DividerLinesLayer()

  /**
   * The hit area is the padded text rectangle grown by ten density units, tested through the
   * sprite transformation combined with the world transformation. The mark collects every pooled
   * object so they are all released before returning.
   */
  override fun doRespondOnClick(event: TouchEvent): Boolean {
    val m = RecyclerMark.obtain()

    val touchArea = obtainTextRect(transformation)
    touchArea.inflate(uiDensity * 10)
    m.recyclables.add(touchArea)
    m.track(touchArea)
    val transform = obtainSpriteTransformation()
    transform.postConcat(transformation)
    m.recyclables.add(transform)
    m.track(transform)

    // Only the first pointer is tested.
    val result = event.hitTest(0, touchArea, transform)
    m.recycle()
    return result
  }

  /**
   * Set at gesture start when a divider line is grabbed; selects the width-resize branch for the
   * following move events.
   */
  private var isTransformingOnDrag = false
  /**
   * Screen position of the sprite centre at gesture start, reapplied as the fixed gesture centre
   * on each move while isScaleLocked is set.
   */
  private var touchDownX = 0f
  private var touchDownY = 0f

  /**
   * Whether the gesture center is fixed to the touch down position.
   */
  private var isScaleLocked = false

  /**
   * Acts only while the sticker is in edit mode. A checkpoint event captures the starting state
   * and picks resize or move mode. Later events apply the finger difference to that starting
   * state. A release only resets the snapper. Every handled event ends with render().
   */
  override fun onMotionEvent(event: TouchEvent) {
    val m = RecyclerMark.obtain()
    if (textLayerSettings.isInEditMode()) {
      // Runs first so the divider lines match the current sprite before findElementAt looks up the
      // touched element.
      updateSpriteLayout()

      // The world transformation can change between events, so all three persistent vectors are
      // updated before they are used.
      dragVector.updateTransformation(transformation, imageSize.width, imageSize.height)
      spriteVector.updateTransformation(transformation, imageSize.width, imageSize.height)
      bufferVector.updateTransformation(transformation, imageSize.width, imageSize.height)

      val spriteScreenRect = this.obtainSpriteScreenBounds(false)
      m.recyclables.add(spriteScreenRect)
      m.track(spriteScreenRect)
      // The visible image region is the bound for both snapping and clamping of the sticker
      // centre.
      val stickerMagneticTouchBounds = showState.obtainVisibleImageRegion(transformation, MultiRect.obtainMarked(m))

      if (event.isCheckpoint()) {
        // on the first start prepare the vector
        dragVector.setSource(textLayerSettings.stickerX, textLayerSettings.stickerY, textLayerSettings.stickerWidth, textLayerSettings.stickerTextSize, textLayerSettings.stickerRotation)
        // Looks up the UI element under the first pointer to decide between resizing, edge scaling
        // and plain moving.
        val uiElement = uiLayer.findElementAt(event.screenEvent.getPosition(0))
        if (uiElement != null && uiElement.getId() == DividerLinesLayer.lineId) {
          isTransformingOnDrag = true
          isScaleLocked = true
          val constraintVec = uiLayer.obtainConstraintVector()
          constraintVec.setSourcePosition(uiElement.x, uiElement.y)
          // The line position is mapped through the UI layer's constraint vector and stored as the
          // anchor. The projected finger distance from this anchor drives the new width.
          bufferVector.setDestinationTransform(constraintVec.destinationPositionX, constraintVec.destinationPositionY)
          constraintVec.recycle()
          bufferVector.setSourceWidth(textLayerSettings.stickerWidth)
        } else {
          isTransformingOnDrag = false
          // Grabbing an edge element rotates and scales about the sticker centre instead of moving
          // it.
          isScaleLocked = uiElement is EdgeUIElement
        }

        if (isScaleLocked) {
          touchDownX = dragVector.destinationPositionX
          touchDownY = dragVector.destinationPositionY
          // Pins the gesture centre to the sprite centre, so pinching and rotating pivot there
          // rather than between the fingers.
          event.screenEvent.setFixedCenterPoint(touchDownX, touchDownY)
        }

        val fingerMove = event.screenEvent.obtainTransformDifference()
        m.recyclables.add(fingerMove)
        m.track(fingerMove)

        val gestureScale = fingerMove.startDistance

        // Runs the start position and rotation through the snapper's reverse methods before
        // reset() clears the snapper's state.
        dragVector.setDestinationTransform(transformHelper.reverseSnapX(dragVector.destinationPositionX, stickerMagneticTouchBounds, spriteScreenRect),
                transformHelper.reverseSnapY(dragVector.destinationPositionY, stickerMagneticTouchBounds, spriteScreenRect),
                rotation = transformHelper.reverseSnapRotation(dragVector.destinationRotation, gestureScale)
        )

        transformHelper.reset()
      } else {
        if (event.isRelease()) {
          transformHelper.reset()
        } else {
          if (isScaleLocked) {
            event.screenEvent.setFixedCenterPoint(touchDownX, touchDownY)
          }

          if (isTransformingOnDrag) {
            val transformVector = event.screenEvent.obtainTransformDifference()
            // The width grows by twice the projected finger distance, once for each side. For
            // example, a start width of 200 with a projected move of 30 gives 260. The result is
            // never allowed below fontSize × sourceSize / 1000, for example 100 × 50 / 1000 = 5.
            val h = bufferVector.destinationWidth + VectorMath.projectedDistance(transformVector, bufferVector.destinationPositionX, bufferVector.destinationPositionY) * 2f
            val t = textDrawer.fontSize * dragVector.sourceSize / 1000f
            spriteVector.setDestinationWidth(h.coerceAtLeast(t))
            // fitTextToWidth runs after the new width is stored, so the text is relaid to the new
            // width.
            textLayerSettings.setStickerWidthAndNotify(spriteVector.relativeWidth)

            transformVector.recycle()
            fitTextToWidth()
          } else {
            // The spriteVector is reset to the gesture-start values on every event. The transform
            // difference is then applied once to those values, so it does not accumulate across
            // events.
            spriteVector.setDestination(dragVector.destinationPositionX, dragVector.destinationPositionY, dragVector.destinationLength, dragVector.destinationSize, dragVector.destinationRotation)

            val fingerMove = event.screenEvent.obtainTransformDifference()
            m.recyclables.add(fingerMove)
            m.track(fingerMove)

            spriteVector.translateDestination(fingerMove.xDiff, fingerMove.yDiff)
            spriteVector.setDestinationLength(spriteVector.destinationLength * fingerMove.scale)
            spriteVector.setDestinationSize(spriteVector.destinationSize * fingerMove.scale)
            // The snapper gets the start distance and whether more than one pointer is down or the
            // scale is locked.
            spriteVector.setDestinationRotation(transformHelper.snapRotation(spriteVector.destinationRotation + fingerMove.angleDiff, fingerMove.startDistance, event.pointerCount > 1 || isScaleLocked))
            spriteVector.setDestinationPosition(transformHelper.snapX(spriteVector.destinationPositionX, stickerMagneticTouchBounds, spriteScreenRect),
                    transformHelper.snapY(spriteVector.destinationPositionY, stickerMagneticTouchBounds, spriteScreenRect))
            // Snapping may move the centre, so it is clamped afterwards to keep the centre inside
            // the visible image region.
            spriteVector.setDestinationPosition(FloatUtils.clamp(spriteVector.destinationPositionX, stickerMagneticTouchBounds.left, stickerMagneticTouchBounds.right),
                    FloatUtils.clamp(spriteVector.destinationPositionY, stickerMagneticTouchBounds.top, stickerMagneticTouchBounds.bottom))
            // The settings receive position, rotation, size and length as relative values, in that
            // argument order.
            textLayerSettings.setStickerTransform(
                    spriteVector.relativePositionX,
                    spriteVector.relativePositionY,
                    spriteVector.sourceRotation,
                    spriteVector.relativeSize,
                    spriteVector.relativeLength)

            // Shifts the gesture start by the snap offset, so later moves in the same gesture
            // continue from the snapped position.
            if (transformHelper.hasSnapOffset()) {
              dragVector.translateDestination(transformHelper.snapOffsetX, transformHelper.snapOffsetY)
            }
          }
        }
      }
      render()
    }
    m.recycle()
  }

  /**
   * This function updates the edit mode UI.
   */
  private fun updateSpriteLayout() {
    obtainTextRect(transformation)

    // A separate pooled vector, so the gesture vectors are not disturbed; it is recycled at the
    // end.
    val vector = TransformedVector.obtain()
    vector.updateTransformation(transformation, imageSize.width, imageSize.height)
    vector.setSource(
            textLayerSettings.stickerX,
            textLayerSettings.stickerY,
            textLayerSettings.stickerWidth,
            textLayerSettings.stickerTextSize,
            textLayerSettings.stickerRotation
    )

    val spriteScreenRect = MultiRect.obtain()
    uiLayer.setTransformation(transformation)
    // The UI layer gets the source (image) position and rotation together with the world
    // transformation it should map them through.
    uiLayer.setPosition(vector.sourcePositionX, vector.sourcePositionY)
    uiLayer.setRotation(vector.sourceRotation)
    spriteScreenRect.recycle()

    // The line size is the padded text rectangle scaled by the sprite size, so the lines follow
    // the text box.
    val ziss = obtainTextRect(transformation)
    uiLayer.setSize(ziss.width(), ziss.height())
    ziss.recycle()
    vector.recycle()
  }

  /**
   * Only in edit mode. Snap guides are drawn from both the unrotated and the rotated screen
   * bounds. updateSpriteLayout then runs before uiLayer.draw, so the lines follow the sprite as it
   * is now.
   */
  override fun onDrawUI(canvas: Canvas) {
    super.onDrawUI(canvas)

    if (textLayerSettings.isInEditMode()) {
      val m = RecyclerMark.obtain()

      val spriteScreenRect = this.obtainSpriteScreenBounds(false)
      m.recyclables.add(spriteScreenRect)
      m.track(spriteScreenRect)
      val rotatedSpriteScreenRect = this.obtainSpriteScreenBounds(true)
      m.recyclables.add(rotatedSpriteScreenRect)
      m.track(rotatedSpriteScreenRect)
      val vector = obtainSpriteVector(transformation)
      m.recyclables.add(vector)
      m.track(vector)
      val stageRect = showState.obtainVisibleStage()
      m.recyclables.add(stageRect)
      m.track(stageRect)
      transformHelper.drawSnapGuides(canvas, vector, spriteScreenRect, rotatedSpriteScreenRect, stageRect)
      m.recycle()

      updateSpriteLayout()
      uiLayer.draw(canvas)
    }
  }
  // endregion

  /**
   * Padding around the text bounds.
   */
  private val textPadding: Float
    get() = textDrawer.fontSize / 5

  /**
   * Bitmap filtering smooths the quarter-resolution outline bitmap when drawText stretches it to
   * full size.
   */
  private val backgroundBitmapPaint: Paint = Paint().also { it.isFilterBitmap = true }

  /**
   * Read from the settings on each access, so it always reflects the current config.
   */
  private val textStickerConfig: TextStickerConfig
    get() = textLayerSettings.stickerConfig

  // region render loop
  /**
   * Draws the cached text texture, or renders the text directly into it if no transform is needed.
   */
  @Suppress("NAME_SHADOWING")
  override fun onDrawLayer(requested: ReadableRequest) {
    // Two paths. In preview on a non-headless renderer, the cached texture is mapped onto a quad
    // placed by the sprite transformation. Otherwise the text is drawn directly into a texture the
    // size of the requested region. Both paths then draw through glProgramSticker.
    val m = RecyclerMark.obtain()

    // True only for preview requests on a non-headless renderer; in that case nothing is drawn
    // until TextureRefreshTask has filled the texture.
    val needTransform = requested.isPreviewMode() && !isHeadlessRendering()
    val reuseViewPortBounds = requested.region

    val targetSpriteViewPort = obtainTextRect(requested.transformation)
    m.recyclables.add(targetSpriteViewPort)
    m.track(targetSpriteViewPort)
    if (isTextureReady || !needTransform) {
      val viewPort = transformSettings.obtainCropRect(requested.transformation)
      m.recyclables.add(viewPort)
      m.track(viewPort)

      val viewTransform = this.obtainSpriteTransformation()
      m.recyclables.add(viewTransform)
      m.track(viewTransform)
      // The sprite placement is applied first, then the request's transformation.
      viewTransform.postConcat(requested.transformation)

      if (needTransform) {
        glLayerRect.setShape(targetSpriteViewPort, viewTransform, reuseViewPortBounds)
        glLayerRect.setTexture(targetSpriteViewPort, viewTransform, viewPort)
        // Drawing runs off the main thread. This posts a main-thread check of whether the text
        // rectangle has changed enough to resize and redraw the texture.
        loadBitmapCallback.post()
      } else {
        // Takes a worker from the drawer's snapshot, as TextureRefreshTask does, instead of
        // reading the live drawer.
        val worker = textDrawer.snapshot.obtainWorker()
        // When there is no scale transform the text is rendered directly
        glLayerRect.setShape(reuseViewPortBounds, null, reuseViewPortBounds)
        glLayerRect.setTexture(reuseViewPortBounds, null, viewPort)

        // Both arrays are overwritten by getPoints; their initial values only give them the needed
        // length.
        val source = floatArrayOf(
                -1f, +1f,
                -1f, -1f,
                +1f, +1f,
                +1f, -1f
        )
        val points = floatArrayOf(
                -1f, +1f,
                -1f, -1f,
                +1f, +1f,
                +1f, -1f
        )

        // Maps the worker's bounds, moved to the origin, onto the padded sprite rectangle, then
        // through the sprite and request transformations. It finally shifts by the region origin:
        // with a region left edge of 100, a point at x = 150 lands at 50 in the texture.
        val transitionMatrix = Transformation.obtainIn(m)
        val workerBounds = worker.obtainBounds()
        m.recyclables.add(workerBounds)
        m.track(workerBounds)
        workerBounds.offset(-workerBounds.left, -workerBounds.top)
        workerBounds.getPoints(source)
        targetSpriteViewPort.getPoints(points)
        transitionMatrix.setPointsTransform(source, points)
        transitionMatrix.postConcat(viewTransform)
        transitionMatrix.postTranslate(-reuseViewPortBounds.left, -reuseViewPortBounds.top)

        // The texture is resized and redrawn only when the region's width or height exceeds 1.
        if (reuseViewPortBounds.width > 1 || reuseViewPortBounds.height > 1) {
          glTexture.setSize(reuseViewPortBounds.width.roundToInt(), reuseViewPortBounds.height.roundToInt())
          var status = false
          val canvas = glTexture.lockCanvas()
          if (canvas != null) {
            try {
              // Clears the reused texture before drawing, so earlier content does not show
              // through.
              canvas.drawColor(0, PorterDuff.Mode.CLEAR)
              canvas.setMatrix(transitionMatrix)
              drawText(canvas, textLayerSettings.stickerConfig, worker)
              status = true
            } finally {
              glTexture.unlockCanvas()
            }
          }
          // If no canvas could be locked, the frame is marked incomplete and the method returns
          // early, recycling the marks first because the final recycle is skipped.
          if (!status) {
            flagAsIncomplete()
            m.recycle()
            return
          }
        }
      }

      // The shader gets the crop rectangle as fractions of the region. For example, a 1000×500
      // region with an 800×400 crop centred at (500, 250) gives cX = cY = 0.5, sX = sY = 0.8 and
      // ar = 2.
      val cX = viewPort.centerX() / reuseViewPortBounds.width
      val cY = viewPort.centerY() / reuseViewPortBounds.height
      val ar = reuseViewPortBounds.width / reuseViewPortBounds.height
      val sX = viewPort.width / reuseViewPortBounds.width
      val sY = viewPort.height / reuseViewPortBounds.height

      // An unready texture marks the frame incomplete. It also clears isTextureReady, so preview
      // drawing waits for the next refresh.
      if (!glTexture.isReady()) {
        flagAsIncomplete()
        isTextureReady = false
      } else {
        glProgramSticker.setUseExternalTexture(glTexture.isExternalTexture)
        with(glLayerRect) {
          // The program is enabled and all uniforms are set before draw(); disable() follows the
          // draw.
          enable(glProgramSticker)

          glProgramSticker.setUniformImage(glTexture)
          glProgramSticker.setUniformColorMatrix(textLayerSettings.colorMatrix)
          glProgramSticker.setUniformBackgroundColor(defaultBackgroundColor)
          glProgramSticker.setUniformAspectRatio(ar)
          glProgramSticker.setUniformRange(cX, cY, sX, sY)
          draw()
          disable()
        }
      }
    }
    m.recycle()
  }

  override fun onWorldTransformationChanged(showState: EditorShowState) {
    super.onWorldTransformationChanged(showState)
  }

  /**
   * A forced refresh runs on the main thread once GL is set up. reCreate = true bypasses the
   * running check and redraws the texture synchronously.
   */
  override fun afterGlSetupDone() {
    ThreadUtils.runOnMainThread { refreshTexture(true) }
  }

  /**
   * Zeroing lastLayoutSize makes the next updateTextureSize treat the cache as dirty. Clearing
   * isRefreshRunning lets a new refresh start.
   */
  override fun glSetup(): Boolean {
    isRefreshRunning = false
    lastLayoutSize[0] = 0
    lastLayoutSize[1] = 0
    return true
  }

  /**
   * Same reset as glSetup, followed by a render.
   */
  override fun onRebound() {
    super.onRebound()
    isRefreshRunning = false
    lastLayoutSize[0] = 0
    lastLayoutSize[1] = 0
    render()
  }
  //endregion

  //region bitmap caching
  /**
   * Set when a refresh is requested while another refresh is running.
   */
  @Volatile
  private var refreshPending = false

  /**
   * Whether a texture refresh is running.
   */
  @Volatile
  private var isRefreshRunning = false

  /**
   * The size is clamped to 128..2048, and the texture is redrawn only when the cache is dirty or a
   * raw dimension moved more than 128 from the stored value. For example, with a stored 300, a new
   * 400 is skipped but 450 redraws. With reCreate the task runs on the calling thread; otherwise
   * it is queued.
   */
  protected fun updateTextureSize(newWidth: Int, newHeight: Int, reCreate: Boolean) {
    if ((reCreate || isEnabled()) && !isHeadlessRendering()) {
      val width = ClampUtils.clamp(newWidth, 128, 2048)
      val height = ClampUtils.clamp(newHeight, 128, 2048)
      val sizeDiff = 128
      val isDirty = lastLayoutSize[0] == 0 || lastLayoutSize[1] == 0
      val widthChanged = sizeDiff < abs(newWidth - lastLayoutSize[0])
      val heightChanged = sizeDiff < abs(newHeight - lastLayoutSize[1])

      if (!isDirty && !widthChanged && !heightChanged) {
        // No task will run, so the running flag is cleared here instead of in the task's finally
        // block.
        isRefreshRunning = false
        return
      }

      lastLayoutSize[0] = width
      lastLayoutSize[1] = height
      textureSize[0] = width
      textureSize[1] = height
      if (reCreate) {
        textureRefreshTask.run()
      } else {
        textureRefreshTask.enqueue()
      }
    }
  }

  /**
   * The texture the text is drawn into.
   */
  private val glTexture by GlLayerBase.GlSetupDelegate {
    // 9729 = GL_LINEAR
    GlCanvasTexture().also { it.setFilter(9729) }
  }

  /**
   * The Quad that holds the [glTexture].
   */
  private val glLayerRect by GlLayerBase.GlSetupDelegate(::GlLayerRect)

  /**
   * The Shader that draws the [glTexture].
   */
  private val glProgramSticker by GlLayerBase.GlSetupDelegate(::GlProgramStickerDraw)

  /**
   * The layer is registered for settings callbacks only while attached, so onSettingsChanged fires
   * only in that window.
   */
  override fun onAttachedToUI(stateHandler: StateHandler) {
    super.onAttachedToUI(stateHandler)
    textLayerSettings.addCallback(this)
  }

  override fun onDetachedFromUI(stateHandler: StateHandler) {
    super.onDetachedFromUI(stateHandler)
    textLayerSettings.removeCallback(this)
  }

  /**
   * Config, bounding-box and revert events rebuild the texture. Colour filter, placement, edit
   * mode and position events only re-render. Every event is ignored while the layer is disabled.
   */
  override fun onSettingsChanged(event: String) {
    if (isEnabled()) {
      when (event) {
        "TextLayerSettings.CONFIG",
        "TextLayerSettings.BOUNDING_BOX",
        "TextLayerSettings.STATE_REVERTED" -> refreshTexture()
        "TextLayerSettings.COLOR_FILTER",
        "TextLayerSettings.PLACEMENT_INVALID",
        "TextLayerSettings.EDIT_MODE",
        "TextLayerSettings.POSITION" -> render()
      }
    }
  }

  override fun isRelativeToCrop(): Boolean {
    return false
  }

  /**
   * A size change reapplies the full text style and placement.
   */
  override fun onSizeChanged(rect: Rect) {
    updateTextStyle()
  }

  /**
   * Pushes typeface, alignment and text into the drawer's paint. It then fits the text to the
   * stored width or, if no position is stored, places the sticker at the default position. Layout
   * and texture refresh follow.
   */
  private fun updateTextStyle() {
    val config = textLayerSettings.stickerConfig
    val cfg = config.text
    with(textDrawer) {
      textPaint.also {
        it.typeface = config.typeface
        it.textAlign = config.align
        setTextWithPaint(cfg, false, it)
      }
    }
    // An outline is used only when the global textBitmapEnabled flag is set and the text requires
    // one.
    hasOutline = textBitmapEnabled && TextDrawer.requiresOutline(cfg)

    if (textLayerSettings.hasStoredPosition) {
      fitTextToWidth()
    } else {
      setDefaultPosition()
    }
    textDrawer.updateLayout()
    refreshTexture(false)
  }

  /**
   * Places the sticker in the center of the visible stage.
   */
  protected fun setDefaultPosition() {
    // Centres the sticker on the visible stage. For a 1080×1920 stage this gives length 0.75 ×
    // 1080 = 810, size 0.05 × 1080 = 54 and rotation 0, stored as relative values.
    val m = RecyclerMark.obtain()
    val stageRect = showState.obtainVisibleStage()
    m.recyclables.add(stageRect)
    m.track(stageRect)
    val vector = obtainSpriteVector(transformation)
    m.recyclables.add(vector)
    m.track(vector)
    vector.setDestination(
            stageRect.centerX(),
            stageRect.centerY(),
            0.75f * min(stageRect.width, stageRect.height),
            min(stageRect.width, stageRect.height) * 0.05f,
            0f)
    textLayerSettings.setStickerTransform(vector.relativePositionX, vector.relativePositionY, vector.sourceRotation, vector.relativeSize, vector.relativeLength)
    // A horizontally flipped image also flips the new sticker.
    if (transformSettings.isHorizontalFlipped()) {
      textLayerSettings.flipHorizontal()
    }
    // The width is then derived from the text through applyAutoScale.
    applyAutoScale()
    m.recycle()
  }

  /**
   * Builds the padded text rectangle like obtainTextRect, but scaled by the screen (destination)
   * size and re-centred on the origin. It is then moved to the screen position, mirrored if needed
   * and, optionally, rotated. The caller recycles the result.
   */
  protected fun obtainSpriteScreenBounds(withRotation: Boolean = true): MultiRect {
    val vector = this.obtainSpriteVector(transformation)
    val target = obtainTextBounds()
    val scaleFactor = vector.destinationSize / 1000f

    target.offset(-target.right / 2f, -target.bottom / 2f)
    target.inflate(textPadding)
    target.multiply(scaleFactor)
    // Inflating and scaling can shift the centre, so the rectangle is re-centred before it is
    // placed.
    target.offset(-target.centerX(), -target.centerY())

    val transformation = Transformation.obtain()
    transformation.postTranslate(vector.destinationPositionX, vector.destinationPositionY)
    if (textLayerSettings.isHorizontalMirrored) {
      transformation.postScale(-1f, 1f, vector.destinationPositionX, vector.destinationPositionY)
    }
    if (withRotation) {
      transformation.postRotate(vector.destinationRotation, vector.destinationPositionX, vector.destinationPositionY)
    }
    transformation.mapRect(target)

    transformation.recycle()
    vector.recycle()
    return target
  }

  /**
   * Updates the text layout and redraws the texture; while a refresh is running a new one is only marked as pending.
   */
  protected fun refreshTexture(reCreate: Boolean = false) {
    // A non-forced request during a running refresh only sets refreshPending; afterRefreshCallback
    // replays it once the running refresh finishes.
    if (isRefreshRunning && !reCreate) {
      refreshPending = true
      return
    }

    // Zeroing lastLayoutSize makes updateTextureSize always redraw for this refresh.
    isRefreshRunning = true
    lastLayoutSize[0] = 0
    lastLayoutSize[1] = 0
    val textPaint = textDrawer.textPaint

    // Compares the live paint and drawer with the config to see whether the typeface or the text
    // changed.
    val needNewLayout =
            textPaint.typeface != textStickerConfig.typeface

    val needNewFMet = textDrawer.text != textStickerConfig.text

    if (needNewFMet) {
      hasOutline = textBitmapEnabled && TextDrawer.requiresOutline(textStickerConfig.text)
    }

    textPaint.textAlign = textStickerConfig.align
    // A new typeface or text resets the drawer's text and either derives a new width through
    // applyAutoScale or refits to the stored width, depending on useRecalculatedBounds. An
    // unchanged text with a negative stored width also takes the auto-scale path.
    if (needNewLayout or needNewFMet) {
      textPaint.typeface = textStickerConfig.typeface
      textDrawer.setUseRecalculatedBounds(useRecalculatedBounds)
      textDrawer.setText(textStickerConfig.text, useRecalculatedBounds)
      if (useRecalculatedBounds) {
        applyAutoScale()
      } else {
        fitTextToWidth()
      }
    } else if (textLayerSettings.stickerWidth < 0) {
      applyAutoScale()
    } else {
      fitTextToWidth()
    }
    // Layout must be updated before loadBitmapCache measures the text rectangle for the texture
    // size.
    textDrawer.updateLayout()
    loadBitmapCache(reCreate)
    render()
  }

  /**
   * Sets the layout width of the text to the width of the sprite.
   */
  private fun fitTextToWidth() {
    // The layout width is sourceWidth × 1000 / sourceSize. For example, width 400 and size 50 give
    // 8000.
    val textVector = this.obtainSpriteVector(transformation)
    val width: Int = (textVector.sourceWidth * 1000f / textVector.sourceSize).roundToInt()
    textDrawer.setLayoutWidth(width)
    textVector.recycle()
  }

  /**
   * Sets the sprite width from the text width that fits into the visible stage.
   */
  private fun applyAutoScale() {
    // The stage width is divided by the size factor before calculateAutoWidth and the result is
    // multiplied back. For example, a stage of 1000 with size 50 passes 20000, and a returned 6000
    // becomes a text width of 300. The derived width is stored and listeners are notified.
    val vector = this.obtainSpriteVector(transformation)
    spriteVector.updateTransformation(
            transformation,
            imageSize.width,
            imageSize.height)
    val stageRect = showState.obtainVisibleStage()
    val scaleFactor = vector.sourceSize / 1000f
    spriteVector.setDestinationTextWidth(textDrawer.calculateAutoWidth((stageRect.width / scaleFactor).roundToInt()) * scaleFactor)
    stageRect.recycle()

    textLayerSettings.setStickerWidthAndNotify(spriteVector.relativeWidth)
    vector.recycle()
  }

  /**
   * Without a forced load, only an enabled layer on a non-headless renderer measures the text
   * rectangle. In the other case no task will run, so the running flag is cleared.
   */
  protected fun loadBitmapCache(forceLoad: Boolean = false) {
    if ((forceLoad || isEnabled()) && !isHeadlessRendering()) {
      val viewPort = obtainTextRect(transformation)
      updateTextureSize(viewPort.width.roundToInt(), viewPort.height.roundToInt(), forceLoad)
      viewPort.recycle()
    } else {
      isRefreshRunning = false
    }
  }

  //endregion

  //region calculations
  /**
   * Hole the [Transformation] that define the position, size and rotation of the (original size) of the rendering quad.
   */
  protected fun obtainSpriteTransformation(): Transformation {
    // A null concat keeps everything in source (image) coordinates. The result translates to the
    // sprite position, optionally mirrors, then rotates about that position. The caller recycles
    // it.
    val vector = this.obtainSpriteVector(null)
    val transformation = Transformation.obtain()

    transformation.postTranslate(vector.sourcePositionX, vector.sourcePositionY)
    if (textLayerSettings.isHorizontalMirrored) {
      transformation.postScale(-1f, 1f, vector.sourcePositionX, vector.sourcePositionY)
    }
    transformation.postRotate(vector.sourceRotation, vector.sourcePositionX, vector.sourcePositionY)
    vector.recycle()
    return transformation
  }

  /**
   * Main-thread callers read the live drawer. All other threads read its snapshot.
   */
  private fun obtainTextBounds(): MultiRect {
    return if (ThreadUtils.isMainThread()) {
      textDrawer.getBounds(MultiRect.obtain())
    } else {
      textDrawer.snapshot.fillBounds(MultiRect.obtain())
    }
  }
  //endregion

  //region draw and position texture
  /**
   * Draws the background, the optional outline and the text of the worker into the canvas.
   */
  @Synchronized
  protected fun drawText(canvas: Canvas, config: TextStickerConfig, worker: TextDrawer.Worker) {
    // Synchronized on the layer, so concurrent callers do not interleave changes to the shared
    // backgroundPaint. The canvas is translated so the worker bounds start at the origin. The
    // background fill, optional outline and final coloured text are drawn in that order.
    with(worker.paint) {
      backgroundPaint.color = config.backgroundColor
      val bounds = worker.obtainBounds()
      canvas.save()
      try {
        canvas.translate(-bounds.left, -bounds.top)
        // background fill
        canvas.drawRect(bounds, backgroundPaint)

        if (hasOutline) {
          // The outline is built at quarter resolution; for example, 800×200 bounds give a 200×50
          // bitmap. White text is drawn first. A stroked DST_OUT pass then removes the pixels
          // covered by the stroked text, and the bitmap is stretched back over the bounds.
          val quarter = 4
          val bmp = Bitmap.createBitmap((bounds.width / quarter).roundToInt(), (bounds.height / quarter).roundToInt(), Bitmap.Config.ARGB_8888)
          val canvas2 = Canvas(bmp)
          canvas2.save()
          canvas2.scale(1f / quarter, 1f / quarter)
          canvas2.translate(-bounds.left, -bounds.top)
          color = Color.WHITE
          worker.draw(canvas2, true)

          xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT)
          style = Paint.Style.FILL_AND_STROKE
          strokeWidth = (quarter * 2).toFloat()

          // Outline
          worker.draw(canvas2, false)

          // The style and transfer mode are restored so the final text draw uses a plain fill.
          style = Paint.Style.FILL
          xfermode = null
          canvas2.restore()
          canvas.drawBitmap(bmp, null, bounds, backgroundBitmapPaint)
        }
        bounds.recycle()
        color = config.color
        // The final text is drawn in the configured colour on top of the background and outline.
        worker.draw(canvas, false)
      } finally {
        canvas.restore()
      }
    }
  }

  private val textureRefreshTask = TextureRefreshTask(tag, this)

  /**
   * Posted from onDrawLayer so texture sizing runs on the main thread instead of the GL thread.
   */
  private val loadBitmapCallback = object : ThreadUtils.MainThreadTask() {
    override fun run() {
      loadBitmapCache(false)
    }
  }

  /**
   * Callbacks from finished refreshes..
   */
  private val afterRefreshCallback = object : ThreadUtils.MainThreadTask() {
    override fun run() {
      render()
      if (refreshPending) {
        refreshPending = false
        refreshTexture(false)
      }
    }
  }

  /**
   * Text bounds including the padding, scaled to the sprite size. The caller recycles the result.
   */
  protected fun obtainTextRect(transformation: Transformation): MultiRect {
    // Centres the text bounds and pads them by a fifth of the font size. It then scales them by
    // sourceSize / 1000: bounds of 0..800 by 0..200 become -400..400 by -100..100 before padding
    // and scaling.
    val vector = this.obtainSpriteVector(transformation)
    val scaleFactor = vector.sourceSize / 1000f
    val target = obtainTextBounds()
    target.offset(-target.right / 2f, -target.bottom / 2f)
    target.inflate(textPadding)
    target.multiply(scaleFactor)

    vector.recycle()
    return target
  }

  /**
   * Draws the text into the [glTexture] with the last requested texture size.
   */
  private inner class TextureRefreshTask(name: String, private val layer: TextGlLayer) : ThreadUtils.NamedTask(name) {

    /**
     * Runs under textureLock. The drawer snapshot is drawn into a texture of the last stored size,
     * clamped to 1..2048. The finally block clears the running flag and posts afterRefreshCallback
     * even on the early return or when the layer is disabled.
     */
    override fun run() {
      layer.textureLock.withLock {
        try {
          if (layer.isEnabled()) {
            val worker = layer.textDrawer.snapshot.obtainWorker()
            val bounds = worker.obtainBounds()
            val width = ClampUtils.clamp(layer.textureSize[0], 1, 2048)
            val height = ClampUtils.clamp(layer.textureSize[1], 1, 2048)
            if (width < 1 || height < 1) {
              bounds.recycle()
              return
            }
            layer.glTexture.also {
              it.setSize(width, height)
              val canvas = it.lockCanvas()
              if (canvas != null) {
                try {
                  canvas.drawColor(0, PorterDuff.Mode.CLEAR)
                  // Stretches the bounds to fill the texture; for example, 800×200 bounds into a
                  // 512×128 texture scale by 0.64 on each axis.
                  canvas.scale(width / bounds.width(), height / bounds.height())
                  layer.drawText(canvas, layer.textLayerSettings.stickerConfig, worker)
                } finally {
                  it.unlockCanvas()
                }
              }
              layer.isTextureReady = true
            }
            bounds.recycle()
          }
        } finally {
          layer.apply {
            isRefreshRunning = false
            afterRefreshCallback.post()
          }
        }
      }
    }
  }

  /**
   * Serializes runs of TextureRefreshTask; it is reentrant, so a task started from a thread
   * already holding it does not block.
   */
  private val textureLock = ReentrantLock()

  private val fontLoadTask = FontLoadTask("FontLoader_" + System.identityHashCode(this), this)

  /**
   * Declared after fontLoadTask and textureLock, so both are initialized when the font preload is
   * queued at construction.
   */
  init {
    setWillDrawUi(true)
    fontLoadTask.enqueue()
  }

  /**
   * Prepares the font of the config in the background and refreshes the texture afterwards.
   */
  private inner class FontLoadTask(name: String, private val layer: TextGlLayer) : ThreadUtils.SequentialTask(name) {

    /**
     * Preloads the font on the task's thread, then posts a non-forced refresh to the main thread
     * so the text is relaid with the loaded typeface.
     */
    override fun run() {
      layer.textLayerSettings.stickerConfig.preloadFont()
      object : ThreadUtils.MainThreadTask() {
        override fun run() {
          layer.refreshTexture(false)
        }
      }.post()
    }
  }

  //endregion

}
