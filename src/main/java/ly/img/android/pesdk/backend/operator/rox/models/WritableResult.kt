package ly.img.android.pesdk.backend.operator.rox.models

import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.chunk.Recyclable

/**
 * This is the writable object part to describe the [SourceResultI]
 * for [Request].
 *
 * @see Request
 */
interface WritableResult : Recyclable {
  /**
   * Marks the result type as GlTexture and returns the same result for chaining.
   */
  fun setTexture(result: GlTexture): WritableResult

  /**
   * Consumers should skip the data while this is false.
   */
  fun setValid(isValid: Boolean)

  fun asSourceResult(): SourceResultI
}
