/*
 * Draws the edited image onto the screen. Each frame it asks the source for a texture that covers
 * only the visible view area, at preview scale. It then hands that texture to the color pipette,
 * which reads a small square of pixels around its position. Next it draws the texture into the
 * view with a shape program. When the product has branding, it overlays a branding image in a
 * corner. The pipette buffers, GL objects and state models are created once and reused for every
 * frame.
 */
package ly.img.android.pesdk.backend.operator.rox

import android.opengl.GLES20
import ly.img.android.pesdk.backend.operator.rox.RoxDelegates.ObjectDelegate as Ref
import kotlin.math.roundToInt
import ly.img.android.IMGLYProduct
import ly.img.android.PESDK
import ly.img.android.opengl.canvas.GlRect
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlImageTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.RecyclerMark
import ly.img.android.pesdk.backend.model.state.ColorPipetteState
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.operator.rox.models.Request
import ly.img.android.pesdk.backend.operator.rox.models.ReadableRequest
import pixel.PixelMap
import ly.img.android.opengl.programs.GlProgramShapeDraw

/**
 * This is the class which brings it to the screen.
 */
class RoxScreenOperation constructor() : RoxGlOperation() {
  companion object {
    /**
     * Half the side of the pipette sample square, in pixels, scaled by display density; at density
     * 2 this is 14, giving gridSize 29, an odd size so the pipette position is the center pixel.
     */
    private val gridRadius = (PESDK.getResources().displayMetrics.density * 7f).roundToInt()
    private val gridSize = gridRadius * 2 + 1
  }

  /**
   * The EditorShowState
   */
  private val showState: EditorShowState by lazy { stateHandler.getStateModel(EditorShowState::class.java) }
  private val colorPipette: ColorPipetteState by lazy { stateHandler.getStateModel(ColorPipetteState::class.java) }

  private val screenShapeRef = Ref { GlRect() }
  private val screenShape by screenShapeRef
  private val offscreenTexture by Ref { GlFrameBufferTexture() }
  private val shapeDrawProgramRef = Ref { GlProgramShapeDraw() }
  private val shapeDrawProgram by shapeDrawProgramRef

  private val brandingTexture by lazy { GlImageTexture() }
  private val brandingShape by lazy {
    GlRect().apply {
      // Only the left half of the branding texture is used; for VESDK the rect is shifted right by
      // its own width to use the right half instead.
      val tmpRect = MultiRect.obtainWith(0f, 0f, brandingTexture.width / 2f, brandingTexture.height.toFloat())
      if (showState.product == IMGLYProduct.VESDK) {
        tmpRect.offsetTo(tmpRect.width, 0f)
      }
      tmpRect.refresh()
      setRect(tmpRect, width = brandingTexture.width, height = brandingTexture.height)
      tmpRect.recycle()
    }
  }

  private var memoryFactor = 0f

  /**
   * Binds the operator and does a custom operation.
   *
   * @param requested The request with all information that are needed
   * @return the resulting [GlFrameBufferTexture] or null if completely written to the output
   */
  override fun doOperation(requested: ReadableRequest): GlFrameBufferTexture? {
    val tempRect = RecyclerMark.obtain()
    val canvasTransformation = showState.getCanvasTransformation()
    tempRect.chain.setParent(canvasTransformation)
    tempRect.chain = canvasTransformation
    // The view rectangle is mapped through the canvas transformation matrix and then grown to
    // whole pixels, so the request covers every pixel that is visible.
    val region = MultiRect.obtainMarkedWithInts(tempRect, 0, 0, showState.getViewWidth(), showState.getViewHeight()).apply {
      transform(canvasTransformation.getMatrix(tempRect))
      expandToIntegers()
    }

    val request = Request.obtain(requested).apply {
      setPreviewMode(true)
      withRegion(region)
      // Scale is 1 over the canvas aspect ratio, capped at 1: a ratio of 2 gives 0.5, while a
      // ratio of 0.5 gives 2, which is clamped to 1, so the source is never upscaled.
      withScale((1f / canvasTransformation.computeAspectRatio()).coerceAtMost(1f))
    }
    val srcTexture = requestSourceAsTexture(request)
    request.recycle()

    // The pipette reads the source texture before it is drawn, so it sees exactly what this frame
    // shows.
    applyTexture(srcTexture)

    screenShape.apply {
      placeSizeAtEdge(region, canvasTransformation)

      enable(shapeDrawProgram)
      shapeDrawProgram.setUniformImage(srcTexture)
      draw()
      disable()
    }

    if (showState.product.hasBranding()) {
      // The branding rect is one sixth of the texture width and one third of its height, scaled by
      // uiDensity, and offset by 12 times uiDensity on both axes.
      val brandingRect = MultiRect.obtainWith(0f, 0f, brandingTexture.width / 6f * uiDensity, brandingTexture.height / 3f * uiDensity)
      brandingRect.offset(12f * uiDensity, 12f * uiDensity)

      tempRect.chain.setParent(brandingRect)
      tempRect.chain = brandingRect
      brandingShape.placeInView(brandingRect, viewWidth = showState.getViewWidth(), viewHeight = showState.getViewHeight())

      brandingShape.enable(shapeDrawProgram)
      shapeDrawProgram.setUniformImage(brandingTexture)

      brandingShape.draw()
      brandingShape.disable()
    }

    tempRect.recycle()
    // Returns null because the result is drawn straight to the screen and nothing is passed on.
    return null
  }

  /**
   * Reads the pixels around the color pipette position into the pipette state.
   */
  private fun applyTexture(texture: GlTexture) {
    if (colorPipette.isActive) {
      val needsSampling = colorPipette.consumeResetFlag()
      // A framebuffer texture can be read directly; any other texture is first rendered into the
      // reusable offscreen framebuffer so that its pixels can be read.
      val frameBuffer = if (texture is GlFrameBufferTexture) {
        texture
      } else {
        offscreenTexture.apply {
          setFilter(GLES20.GL_LINEAR)
          render(texture)
        }
      }
      // Y is flipped because GL reads rows from the bottom: with height 1000 and positionY 100,
      // the grid is centered on row 899.
      frameBuffer.readPixels(pixelMap,
          colorPipette.positionX.roundToInt() - gridRadius,
          (frameBuffer.height - 1f - colorPipette.positionY).roundToInt() - gridRadius,
          gridSize, gridSize)
      pixelMap.clear(pixels)
      colorPipette.writePixels(pixels, gridSize, gridSize)
      // The reset flag chooses between taking a fresh sample and snapping to the target color.
      if (needsSampling) {
        colorPipette.applySample()
      } else {
        colorPipette.snapToTargetColor()
      }
    }
  }

  /**
   * Flag as dirty, for example to get redrawn.
   */
  override fun flagAsDirty() {
    super.flagAsDirty()

  }

  /**
   * If this step has its own Ram or Cache Cost but more less not the same like its input,
   * otherwise it would be better to do so.
   */
  override fun getEstimatedMemoryConsumptionFactor(): Float {
    // memoryFactor starts at 0 and is never changed in this class, so this always reports 0.
    return memoryFactor
  }

  /**
   * Reused on every pipette read and sized to hold exactly one gridSize by gridSize sample.
   */
  private val pixels: IntArray = IntArray(gridSize * gridSize)
  private val pixelMap: PixelMap = PixelMap(gridSize, gridSize)

  init {
    // Turns off caching for this operation's result.
    canCache = false
  }
}
