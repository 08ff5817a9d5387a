package ly.img.android.pesdk.backend.operator.rox.models

import kotlin.math.roundToInt
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.ObjectPool
import ly.img.android.pesdk.backend.model.chunk.Recyclable
import ly.img.android.pesdk.backend.model.chunk.Transformation

/**
 * This is the [ReadableRequest] implementation.
 * This holds all relevant informations for a source request.
 * This object's are pooled i order to save memory.
 *
 * @see init
 */
class Request private constructor(): MutableRequest, ReadableRequest {
  private var parent: Recyclable? = null

  override fun setParent(parent: Recyclable?) {
    this.parent = parent
  }

  override fun getParent(): Recyclable? = parent

  /**
   * Instances are created only by this pool, which holds up to 30; the constructor is private.
   */
  companion object: ObjectPool<Request>(30, { Request() }) {

    // Copies region, preview mode and transformation from dependOn, and stores dependOn's
    // effectiveScale as the pre-step sample.
    fun obtain(dependOn: ReadableRequest): Request {
      val recycledRequest = obtain()
      recycledRequest.copyFrom(dependOn)
      return recycledRequest
    }
  }

  /**
   * A value between 0 and 1. If this value is lower than 1 the Source Operation
   * has set a scale factor before next request. The nextRequest of this operation
   * has a size with this factor. So this value gives the factor between the
   * request and next request.
   */
  private var preStepSourceSample = 1f

  /**
   * The requested area within for the source.
   */
  override val region: MultiRect = MultiRect.obtainPermanent()

  /**
   * Preview is slightly different to full resolution rendering.
   */
  private var isPreviewMode = true

  /**
   * The requested area within the calculated texture size.
   * The texture size depends on the current scale level.
   */
  val inTextureRegion = MultiRect.obtainPermanent()

  override val transformation: Transformation = Transformation.permanent()

  /**
   * Request default initialization
   *
   * @see [clear]
   */
  init {
    clear()
  }

  /**
   * To be sure that the right texture for the current request is selected,
   * we pre calculate this here. The in texture region depends on the current
   * request width and height.
   */
  private fun updateInTextureRegion() {
    // Because width is region.width / effectiveScale rounded, xScale is close to effectiveScale.
    // With region width 1000 and effectiveScale 0.5, width is 2000, and left 100 maps to 200.
    val xScale = region.width / width
    val yScale = region.height / height

    inTextureRegion.top = region.top / yScale
    inTextureRegion.left = region.left / xScale
    inTextureRegion.right = region.right / xScale
    inTextureRegion.bottom = region.bottom / yScale
  }

  override fun clear() {
    // init calls clear, so a new Request starts with preview mode off, not on.
    isPreviewMode = false
    scale = 1f
    preStepSourceSample = 1f
    transformation.reset()
    region.reset()
    // inTextureRegion depends on region, so it must be recomputed after every region change.
    updateInTextureRegion()
  }

  fun copyFrom(request: ReadableRequest) {
    region.copyFrom(request.region)
    isPreviewMode = request.isPreviewMode()
    transformation.set(request.transformation)
    // scale is not copied. If the source has effectiveScale 0.5 and this scale is 0.5, this
    // effectiveScale becomes 0.25.
    preStepSourceSample = request.effectiveScale
    updateInTextureRegion()
  }

  override fun recycle() {
    release(this)
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) {
      return true
    }

    if (other?.javaClass != Request::class.java) {
      return false
    }

    other as Request
    if (region != other.region) return false
    if (isPreviewMode() != other.isPreviewMode()) return false
    if (transformation != other.transformation) return false
    // Float samples are compared with a 0.0001 tolerance. scale and inTextureRegion are not part
    // of equality.
    if (Math.abs(preStepSourceSample - other.preStepSourceSample) > 0.0001f)
      return false

    return true
  }

  override fun hashCode(): Int {
    var result = 31
    result = 31 * result + region.hashCode()
    result = 31 * result + transformation.hashCode()
    result = 31 * result + isPreviewMode().hashCode()
    return result
  }

  override fun toString(): String {
    return "Request(preStepSourceSample=$preStepSourceSample, " +
        "region=$region, " +
        "isPreviewMode=${isPreviewMode()}, " +
        "inTextureRegion=$inTextureRegion, " +
        "transformation=$transformation, " +
        ")"
  }

  /**
   * This stores the current aspect scale for the request.
   */
  var scale = 1f
    set(value) {
      field = value
      updateInTextureRegion()
    }

  override fun isPreviewMode(): Boolean {
    return isPreviewMode
  }

  /**
   * Setter function to apply a new [isPreviewMode] to the [Request].
   */
  override fun setPreviewMode(previewMode: Boolean): MutableRequest {
    isPreviewMode = previewMode
    return this
  }

  /**
   * Set the scale factor for the current request.
   *
   * @see [Request.effectiveScale]
   */
  override fun withScale(scale: Float): MutableRequest {
    this.scale = scale
    return this
  }

  /**
   * Set the transformation matrix for the current request.
   */
  fun withTransformation(matrix: Transformation): MutableRequest {
    transformation.set(matrix)
    return this
  }

  /**
   * Set the clipping region for the current request. The scissor region
   * will re calculate the current texture region.
   */
  override fun withRegion(rect: MultiRect): MutableRequest {
    region.copyFrom(rect)
    updateInTextureRegion()
    return this
  }

  /**
   * If the scale is 0.5 and the pre-step sample is 0.5, this gives 0.25.
   */
  override val effectiveScale: Float
    get() = scale * preStepSourceSample

  override fun asReadable(): ReadableRequest = this

  /**
   * With region width 1000 and effectiveScale 0.25, this gives 4000 texture pixels, rounded to the
   * nearest int.
   */
  override val width: Int
    get() = (region.width / effectiveScale).roundToInt()

  override val height: Int
    get() = (region.height / effectiveScale).roundToInt()
}
