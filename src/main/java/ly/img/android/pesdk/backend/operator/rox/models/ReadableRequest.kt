package ly.img.android.pesdk.backend.operator.rox.models

import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.Recyclable
import ly.img.android.pesdk.backend.model.chunk.Transformation

/**
 * In Request, width and height are the region size divided by effectiveScale and rounded. A region
 * of 500 at scale 0.5 gives 1000.
 */
interface ReadableRequest : Recyclable {
  /**
   * The requested area within for the source.
   */
  val region: MultiRect

  /**
   * Preview is slightly different to full resolution rendering.
   */
  fun isPreviewMode(): Boolean

  /**
   * The transformation of the request.
   */
  val transformation: Transformation

  /**
   * The width of the request, calculated by the region and the
   * current scale aspect.
   */
  val width: Int

  /**
   * The height of the request, calculated by the region and the
   * current scale aspect.
   */
  val height: Int

  /**
   * Returns the current aspect scale for the request.
   */
  val effectiveScale: Float
}
