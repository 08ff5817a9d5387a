/*
 * Reads all pixels into an array, moves each channel toward or away from a luma-weighted grey by
 * level, and writes the result back into the same, necessarily mutable, bitmap; alpha is kept.
 */
package colorfilters

import android.graphics.Bitmap
import android.graphics.Color
import com.gallavio.util.ValueClamp
import image.ImageFilter

/**
 * Scales each pixel's distance from its grey value by level: 0 gives greyscale, 1 leaves it as is.
 */
class SaturationFilter(private val level: Float) : ImageFilter {

    override fun apply(inputImage: Bitmap): Bitmap {
        val width = inputImage.width
        val height = inputImage.height
        val pixels = IntArray(width * height)
        inputImage.getPixels(pixels, 0, width, 0, 0, width, height)
        for (i in pixels.indices) {
            val pixel = pixels[i]
            val r = Color.red(pixel)
            val g = Color.green(pixel)
            val b = Color.blue(pixel)
            val grey = 0.299f * r + 0.587f * g + 0.114f * b
            // E.g. r=200, g=100, b=0 gives grey 118.5; level 0.5 makes red 118.5 + 81.5*0.5 =
            // 159.25, truncated to 159. Levels above 1 push channels outward, and the clamp keeps
            // them within 0..255.
            pixels[i] = Color.argb(
                Color.alpha(pixel),
                ValueClamp.clamp((grey + (r - grey) * level).toInt(), 0, 255),
                ValueClamp.clamp((grey + (g - grey) * level).toInt(), 0, 255),
                ValueClamp.clamp((grey + (b - grey) * level).toInt(), 0, 255)
            )
        }
        inputImage.setPixels(pixels, 0, width, 0, 0, width, height)
        return inputImage
    }
}
