/*
 * Bitmap helpers: long side over short side, and landscape test.
 */
package puzzle

import android.graphics.Bitmap

fun Bitmap.aspectRatio() = if (this.isLandscape()) this.width / this.height.toDouble() else this.height / this.width.toDouble()

fun Bitmap.isLandscape() = this.width > this.height
