/*
 * Draws the editor preview through a RoxOperator and turns touch input into layer selection,
 * touches on the selected layer, or pan and pinch zoom of the image. The show state's display
 * transformation is copied into uiSafeTransformation when state is attached and in
 * syncUiTransformation. renderFrame copies that into glSafeTransformation before each render, so
 * rendering reads a snapshot that later touch updates do not change. Touch handling needs the
 * settings fetched in onStateAttached, and renderFrame needs the operator that initRoxOperator
 * builds. Every pass over the layer list holds the list lock and releases it in a finally block.
 */
package ly.img.android.pesdk.backend.views

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.opengl.GLES20
import android.util.AttributeSet
import android.view.MotionEvent
import java.util.Objects
import kotlin.math.max
import kotlin.math.min
import ly.img.android.Constants
import ly.img.android.ViewIds
import ly.img.android.opengl.canvas.GlClearScissor
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.RectRecycler
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.LayerListSettings
import ly.img.android.pesdk.backend.model.state.SaveSettings
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.RoxOperation
import ly.img.android.pesdk.backend.operator.rox.RoxOperator
import ly.img.android.pesdk.backend.views.abstracts.AbstractPreviewView
import ly.img.android.pesdk.utils.ClassUtils
import ly.img.android.pesdk.utils.MathUtils2
import ly.img.android.pesdk.utils.TouchEvent

@SuppressLint("ViewConstructor")
open class BaseEditorView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null,
                                                    defStyle: Int = 0)
  : AbstractPreviewView(context, attrs, defStyle), RoxOperator.Listener {

  private var saveSettings: SaveSettings? = null
  /**
   * Looked up from the state handler on every access, so it throws while no handler is attached.
   */
  protected val showState: EditorShowState
    get() = stateHandler!!.getStateModel(EditorShowState::class.java)
  private var layerListSettings: LayerListSettings? = null
  private var transformSettings: TransformSettings? = null
  var roxOperator: RoxOperator? = null
  /**
   * Transformation of the view, taken over from the display transformation of [showState].
   */
  protected var uiSafeTransformation: Transformation = Transformation.permanent()

  /**
   * Copy of [uiSafeTransformation], taken over each time a frame is rendered.
   */
  protected var glSafeTransformation: Transformation = Transformation.permanent()

  protected var stage: Rect = Rect()

  /**
   * RGBA components, opaque black by default, handed to the GL clear color in setupGl.
   */
  private var backgroundColor: FloatArray = floatArrayOf(0f, 0f, 0f, 1f)

  /**
   * Float.MIN_VALUE marks "unset", so onSizeChanged records only the first width to height ratio.
   */
  private var aspectRatio = Float.MIN_VALUE

  /**
   * Pinch zoom factor on top of the fitted size, kept between 1 and maxZoom.
   */
  private var scale = 1f

  private var allowBackgroundRender = false

  /**
   * Taken at the first touch of a gesture, so each move applies the gesture's total difference
   * from its start instead of adding up per-event deltas.
   */
  private var startOffsetX: Float = 0f
  private var startOffsetY: Float = 0f
  private var startScale: Float = 0f

  private var translateX: Float = 0f
  private var translateY: Float = 0f

  /**
   * Reused for every zoom update instead of allocating new arrays per move event.
   */
  private val pivot = FloatArray(2)
  private val offset = FloatArray(2)

  /**
   * Set once the selected layer has received touches, so a later tap or pan can send a cancel
   * notification first.
   */
  private var layerTouched = false
  /**
   * These lock the current gesture kind until release; events that fit neither kind are ignored
   * while one is active.
   */
  private var singleTouchActive = false
  private var multiTouchActive = false

  init {
    id = ViewIds.EDITOR_VIEW
  }

  fun captureStage(): Bitmap {
    val screenCorners = MultiRect.obtain()

    val visibleRect = showState.transformRectBy(glSafeTransformation, screenCorners).round

    val negativeOffsetX = visibleRect.left
    val negativeOffsetY = stage.height() - visibleRect.bottom
    val width = visibleRect.width()
    val height = visibleRect.height()

    RectRecycler.recycleMulti(screenCorners)
    RectRecycler.recycle(visibleRect)

    val captureDebug = debugFlag

    // No screenshot source is available, so the capture always fails here.
    val screenshot: Bitmap? = null
    return screenshot!!
  }

  fun enableBackgroundRender() {
    allowBackgroundRender = true
  }

  protected fun ensureFitted() {
    // Refits only when zoom is close to 1; for example, 1.005 refits and 1.5 is left as is.
    if (showState.getScale() < 1.01f) {
      showState.zoomToTransformRect(true)
    }
  }

  override fun onRoxUpdate() {
    refresh()
  }

  override fun equals(other: Any?): Boolean {
    return javaClass == other?.javaClass
  }

  override fun initRoxOperator(): Boolean {

    // No operator is built until the stage has a positive size and the show state has an image
    // rect.
    if (
        stage.width() <= 0 ||
        stage.height() <= 0 ||
        showState.getImageRect() == null
    ) {
      return false
    }

    // Operation classes come from the show state, and operator classes come from the RoxOperation
    // implementations listed in Constants.ROX_OPERATOR_CLASSES. Registering this view as listener
    // makes every update call refresh.
    roxOperator = RoxOperator(Objects.requireNonNull(stateHandler)).apply {
      setOperationClasses(*showState.getOperationClasses())
      @Suppress("UNCHECKED_CAST")
      setOperatorClasses(*(ClassUtils.getImplementations(Constants.ROX_OPERATOR_CLASSES, RoxOperation::class.java) as Array<Class<out RoxOperation>>))
      setListener(this@BaseEditorView)
    }
    return true
  }

  override fun getAllowBackgroundRender(): Boolean = allowBackgroundRender

  override fun invalidate() {
    super.invalidate()
  }

  override fun onStateAttached(handler: StateHandler?) {
    super.onStateAttached(handler)
    this.showState.setUiView(this)

    saveSettings = handler!!.getSettings(SaveSettings::class.java)
    layerListSettings = handler.getSettingsModel(LayerListSettings::class.java)
    transformSettings = handler.getSettingsModel(TransformSettings::class.java)

    showState.getDisplayTransformation().also { uiSafeTransformation.set(it) }.recycle()

    backgroundColor = handler.getSettings(LayerListSettings::class.java).backgroundColor

    layerListSettings?.apply {
      // Unlocking in finally keeps a throwing attach from leaving the list locked.
      this.lock()
      try {
        for (layerData in layerSettingsList) {
          layerData.layer.attach()
        }
      } finally {
        this.unlock()
      }
    }

    // Layers are sized only after they are attached above.
    resizeLayers()
    refresh()
  }

  override fun onStateDetached(stateHandler: StateHandler) {
    super.onStateDetached(stateHandler)

    // Mirrors onStateAttached: layers are detached under the lock before the UI view is cleared.
    layerListSettings?.apply {
      this.lock()
      try {
        for (layerData in layerSettingsList) {
          layerData.layer.detach()
        }
      } finally {
        this.unlock()
      }
    }

    this.showState.setUiView(null)
  }

  override fun setupGl() {
    GLES20.glDisable(GLES20.GL_BLEND)
    GLES20.glDisable(GLES20.GL_DITHER)
    GLES20.glDisable(GLES20.GL_CULL_FACE)
    GLES20.glDisable(0x8037 /* POLYGON_OFFSET_FILL */)
    GLES20.glDisable(0x80A0 /* SAMPLE_COVERAGE */)

    GLES20.glHint(0x8192 /* GENERATE_MIPMAP_HINT */, GLES20.GL_NICEST)

    // Background color
    GlClearScissor.setClearColor(backgroundColor[0], backgroundColor[1], backgroundColor[2], backgroundColor[3])

    renderFrame()
  }

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)

    // Overlay drawers paint on the Android canvas after the superclass draw, above the preview.
    showState.getUiOverlayDrawers().let {
      for (index in 0 until it.size) {
        it[index].draw(canvas)
      }
    }
  }

  override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
    super.onSizeChanged(w, h, oldw, oldh)
    // For example, a first size of 1080 by 1920 stores 0.5625, and later size changes keep it.
    aspectRatio = if (aspectRatio == Float.MIN_VALUE) w / h.toFloat() else aspectRatio
    stage.set(0, 0, w, h)
    layerListSettings?.apply {
      this.lock()
      try {
        for (layerData in layerSettingsList) {
          layerData.layer?.apply {
            setSize(stage.width(), stage.height())
          }
        }
      } finally {
        this.unlock()
      }
    }
  }

  override fun onTouchEvent(event: MotionEvent): Boolean {
    // The event is built with the inverted UI transformation. The inverse is recycled at once, and
    // the event is recycled once it has been handled.
    val _inverse = uiSafeTransformation.obtainInverted()
    val touchEvent = TouchEvent.obtain(event, _inverse)
    _inverse.recycle()
    val value = handleTouchEvent(touchEvent)
    touchEvent.recycle()
    return value
  }

  override fun invalidateIfVisible(delayed: Boolean) {
    // An export in progress keeps invalidation going even when the view is off screen.
    if (isVisibleOnScreen() || saveSettings?.isExporting == true) {
      super.invalidateIfVisible(delayed)
    }
  }

  override fun postInvalidate() {
    super.postInvalidate()
  }

  fun resizeLayers() {
    if (isVisibleOnScreen()) {
      layerListSettings?.apply {
        this.lock()
        try {
          for (layerData in layerSettingsList) {
            val layer = layerData.layer
            // Only layers whose attach returns true are resized.
            if (layer.attach()) {
              layer.setSize(stage.width(), stage.height())
            }
          }
        } finally {
          this.unlock()
        }
      }
    }
  }

  fun renderFrame() {
    glSafeTransformation.set(uiSafeTransformation)
    // A background render passes false and skips the preview notification and debug capture. A
    // foreground render passes true.
    if (allowBackgroundRender) {
      roxOperator!!.render(false)
    } else {
      roxOperator!!.render(true)
      showState.onPreviewRendered()
      if (captureDebugEnabled) {
        captureStage()
      }
    }
  }

  protected fun redrawNow() {
    renderNow()
  }

  protected fun onPreviewResumed() {
    resumeRendering()
  }

  fun updateBackgroundColor(layerListSettings: LayerListSettings) {
    backgroundColor = layerListSettings.backgroundColor
    refresh()
  }

  companion object {
    @Volatile
    private var captureDebugEnabled = false
    @Volatile
    private var debugFlag = false

    private var maxZoom: Float = 30f
  }

  fun handleTouchEvent(event: TouchEvent): Boolean {
    // Each gesture kind is enabled only when its bit is set in the show state's canvas mode flags
    // and the pointer count or tap kind matches.
    val singleFingerWork = showState.hasCanvasModeFlags(1) && event.getPointerCount() == 1
    val multiFingerWork = showState.hasCanvasModeFlags(2) && event.getPointerCount() == 2
    val layerSearch = showState.hasCanvasModeFlags(4) && event.isTap()
    val layerDoubleTap = showState.hasCanvasModeFlags(8) && event.isDoubleTap()

    // A new gesture starts when none is active. An active gesture continues only while the event
    // still fits a pan or zoom kind.
    if (!multiTouchActive && !singleTouchActive || multiFingerWork || singleFingerWork) {

      singleTouchActive = singleFingerWork
      multiTouchActive = multiFingerWork

      if (layerDoubleTap) {
        showState.notifyLayerDoubleTapped()
      } else if (layerSearch) {
        if (layerTouched) {
          layerTouched = false
          showState.notifyCanceledLayerEvent()
        }
        var clickedSettings: LayerListSettings.LayerSettings? = null

        layerListSettings?.apply {
          this.lock()
          try {
            // Walks from the end of the list, so the last layer that hits wins. No hit leaves
            // null, which deselects.
            for (layerData in layerSettingsList.asReversed()) {
              if (layerData.layer.hitTest(event)) {
                clickedSettings = layerData
                break
              }
            }
          } finally {
            this.unlock()
          }
        }

        layerListSettings!!.selectedLayer = clickedSettings

      } else if (!singleFingerWork && !multiFingerWork) {
        if (event.isFirstTouch()) {
          showState.notifyLayerTouchStart()
        }
        val layer = layerListSettings!!.selectedLayer?.layer
        if (layer != null) {
          layerTouched = true
          layer.onTouch(event)
        }
        if (event.isRelease()) {
          showState.notifyLayerTouchEnd()
        }
      } else {
        if (layerTouched) {
          layerTouched = false
          showState.notifyCanceledLayerEvent()
        }

        if (event.isFirstTouch()) {
          startOffsetX = translateX
          startOffsetY = translateY
          startScale = scale
        } else {
          val events = event.obtainTransformDifference()
          val gesture = event.screenEvent.obtainTransformDifference()


          val view = MultiRect.obtain()
          val viewRect = showState.fillVisibleMultiRect(view)

          val imageRect = transformSettings!!.obtainImageRect()

          // For example, a start scale of 2 and a gesture scale of 1.5 give 3; a gesture scale of
          // 20 would clamp to 30.
          scale = MathUtils2.clamp(startScale * gesture.scale, 1.0f, maxZoom)

          // Fit factor: the smaller of the two view to image ratios, at least 0.001. A 1000×800
          // view with a 2000×1000 image gives min(0.5, 0.8) = 0.5.
          val addedScaleDueFitting = max(0.001f, min(
              viewRect.width() / imageRect.width(),
              viewRect.height() / imageRect.height()
          ))

          val finalScale = scale * addedScaleDueFitting

          // Half the overflow beyond the view, or 0 if the image fits. With scale 2 and the
          // example above, finalScale is 1, so freeSpaceX = 500 and freeSpaceY = 100, and panning
          // is clamped to ±500 and ±100.
          val freeSpaceX = ((finalScale * imageRect.width() - viewRect.width()) / 2).coerceAtLeast(0.0f)
          val freeSpaceY = ((finalScale * imageRect.height() - viewRect.height()) / 2).coerceAtLeast(0.0f)

          translateX = MathUtils2.clamp(startOffsetX - gesture.xDiff, -freeSpaceX, freeSpaceX)
          translateY = MathUtils2.clamp(startOffsetY - gesture.yDiff, -freeSpaceY, freeSpaceY)

          // Convert all float to array
          pivot[0] = imageRect.centerX()
          pivot[1] = imageRect.centerY()

          // The image center is placed at the view center shifted against the pan, so dragging
          // right moves the image right.
          offset[0] = viewRect.centerX() - translateX
          offset[1] = viewRect.centerY() - translateY

          showState.applyZoom(
              finalScale,
              pivot,
              offset
          )
          events.recycle()
          imageRect.recycle()
          viewRect.recycle()
        }
      }

      // Release ends any gesture kind and clears all touch state.
      if (event.isRelease()) {
        layerTouched = false
        singleTouchActive = false
        multiTouchActive = false
      }
    } else if (event.isRelease()) {
      if (layerTouched) {
        layerTouched = false
        showState.notifyCanceledLayerEvent()
      }
      showState.notifyLayerTouchEnd()
      singleTouchActive = false
      multiTouchActive = false
    }
    // Every event is reported as consumed.
    return true
  }

  fun syncUiTransformation(showState: EditorShowState) {
    // Re-reads the display transformation and requests a redraw so the new view mapping is shown.
    showState.getDisplayTransformation().also { uiSafeTransformation.set(it) }.recycle()
    refresh()
  }

  fun requestUpdate() {
    refresh()
  }

  fun refresh() {
    invalidateIfVisible(false)
  }
}
