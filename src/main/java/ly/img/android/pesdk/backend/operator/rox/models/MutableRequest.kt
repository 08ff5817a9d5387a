package ly.img.android.pesdk.backend.operator.rox.models

import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.Recyclable

/**
 * This is the writable version of the [ReadableRequest] to have a
 * optimized differentiation of `read-only` and `write` access.
 *
 * @see Request
 */
interface MutableRequest : Recyclable {
  /**
   * Each setter returns the same request, so calls can be chained.
   */
  fun setPreviewMode(previewMode: Boolean): MutableRequest
  fun withScale(scale: Float): MutableRequest
  fun withRegion(rect: MultiRect): MutableRequest
  /**
   * Request returns itself here, not a copy.
   */
  fun asReadable(): ReadableRequest
}
