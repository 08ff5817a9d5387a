package ly.img.android.pesdk.backend.operator.rox.models

import android.graphics.Bitmap
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.chunk.Recyclable

/**
 * The interface to have a generalized access to the
 * [RequestResult] or ui Source.
 */
interface SourceResultI : Recyclable {
  /**
   * None means the result holds neither a texture nor a bitmap.
   */
  enum class Type {
    None,
    Bitmap,
    GlTexture
  }

  /**
   * If the request is not valid are you should skip the
   * data, because is in an invalid state.
   */
  val isValid: Boolean

  /**
   * In RequestResult both getters convert lazily from the other form and throw when neither is
   * held.
   */
  val texture: GlTexture

  val bitmap: Bitmap
}
