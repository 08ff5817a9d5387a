/*
 * Holds a pooled source result that is either a GL texture or a bitmap, and converts between the
 * two on demand. A producer fills it through setTexture or copyFrom, and a consumer reads texture
 * or bitmap. Whichever form is missing is built from the other and cached in its field, so later
 * reads return the same object. When neither is held, both getters throw. Instances come from a
 * pool of 30 and go back through recycle, while clear resets them to an empty, valid, retained
 * state.
 */
package ly.img.android.pesdk.backend.operator.rox.models

import android.graphics.Bitmap
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.opengl.textures.Texture
import ly.img.android.pesdk.backend.model.chunk.ObjectPool
import ly.img.android.pesdk.backend.model.chunk.Recyclable
import ly.img.android.pesdk.backend.operator.rox.models.SourceResultI.Type

/**
 * This object contains ho the result for the request is
 * one of the following texture, bitmap or none.
 *
 */
class RequestResult private constructor() : Recyclable, WritableResult, SourceResultI {
  companion object: ObjectPool<RequestResult>(30, { RequestResult() })

  private var currentTexture: GlTexture? = null
  private var currentBitmap: Bitmap? = null

  private var parent: Recyclable? = null

  override fun setParent(parent: Recyclable?) {
    this.parent = parent
  }

  override fun getParent(): Recyclable? = parent

  /**
   * Results start valid; a producer can mark one invalid through setValid, and clear turns it
   * valid again.
   */
  private var valid: Boolean = true

  override val isValid: Boolean
    get() = valid

  override fun setValid(isValid: Boolean) {
    valid = isValid
  }

  override fun clear() {
    resultType = Type.None
    // This recycles the held bitmap, including one returned by the bitmap getter. The texture is only
    // dropped, not released.
    currentBitmap?.recycle()
    currentBitmap = null
    currentTexture = null
    setValid(true)
    isRetained = true
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) {
      return true
    }

    if (other?.javaClass != RequestResult::class.java) {
      return false
    }

    other as RequestResult

    if (currentTexture != other.currentTexture) return false
    if (currentBitmap != other.currentBitmap) return false
    if (resultType != other.resultType) return false

    return true
  }

  /**
   * Only the bitmap feeds the hash; this still agrees with equals, which requires equal bitmaps.
   */
  override fun hashCode(): Int {
    return (currentBitmap?.hashCode() ?: 0) * 31
  }

  protected fun finalize() {
    discard(this)
  }

  /**
   * Stays false only after setTexture or copyFrom of a non-empty result, since the lazy getters
   * never change resultType.
   */
  val isEmpty: Boolean
    get() = resultType == Type.None

  /**
   * Indicate if the texture should stay after the request is fullfild.
   */
  var isRetained = true

  override fun setTexture(result: GlTexture): WritableResult {
    currentTexture = result
    resultType = Type.GlTexture
    return this
  }

  fun copyFrom(requestResult: RequestResult) {
    setValid(requestResult.isValid)
    isRetained = requestResult.isRetained
    resultType = requestResult.resultType
    currentTexture = requestResult.currentTexture
    // This shares the texture reference and holds its own copy of the bitmap.
    currentBitmap = requestResult.currentBitmap?.let { it.copy(it.config ?: Bitmap.Config.ARGB_8888, it.isMutable) }
  }

  override fun asSourceResult(): SourceResultI = this

  override val texture: GlTexture
    get() {
      // A bitmap-only result is uploaded into a new Texture once and cached, while resultType
      // stays as it was.
      return when (val tmpTexture = currentTexture){
        null -> Texture().also {
          val tmpBitmap = currentBitmap
          when(tmpBitmap){
            null -> throw RuntimeException("No result available")
            else -> it.load(tmpBitmap)
          }
          currentTexture = it
        }
        else -> tmpTexture
      }
    }

  override val bitmap: Bitmap
    get() = when (val tmpBitmap = currentBitmap) {
      // A GlFrameBufferTexture is read back directly; any other texture is first rendered into a
      // new framebuffer texture of the same width and height.
      null -> when (val tmpTexture = currentTexture) {
        null -> throw RuntimeException("No result available")
        else -> tmpTexture.let {
          // Read the texture back through a framebuffer texture
          val frameBufferTexture = when (it) {
            is GlFrameBufferTexture -> it
            else -> GlFrameBufferTexture(tmpTexture.width, tmpTexture.height).also { fbTexture ->
              fbTexture.render(tmpTexture)
            }
          }

          frameBufferTexture.readBitmap()
        }
      }.also { currentBitmap = it }
      else -> tmpBitmap
    }

  var resultType: Type = Type.None
    private set

  override fun recycle() {
    release(this)
  }
}
