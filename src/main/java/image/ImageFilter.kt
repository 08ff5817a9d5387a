package image

import android.graphics.Bitmap

/**
 * One step of an image filter chain: takes a bitmap and returns the filtered one.
 */
interface ImageFilter {

    fun apply(inputImage: Bitmap): Bitmap
}
