/*
 * Shifts each pixel's red, green and blue by a fixed amount, keeping alpha. Pixels are read into
 * an array and written back into the same bitmap, which must therefore be mutable.
 */
package colorfilters

import android.graphics.Bitmap
import android.graphics.Color
import com.gallavio.util.ValueClamp
import image.ImageFilter

/**
 * Tints every pixel: each channel gets depth times its weight added, clamped to 0..255.
 */
class ColorTintFilter(
    private val depth: Int,
    private val red: Float,
    private val green: Float,
    private val blue: Float
) : ImageFilter {

    override fun apply(inputImage: Bitmap): Bitmap {
        val width = inputImage.width
        val height = inputImage.height
        val pixels = IntArray(width * height)
        inputImage.getPixels(pixels, 0, width, 0, 0, width, height)
        for (i in pixels.indices) {
            val pixel = pixels[i]
            // E.g. depth 40 with red 0.5 adds (40*0.5).toInt() = 20, so red 250 becomes 270 and
            // clamps to 255; negative weights darken.
            pixels[i] = Color.argb(
                Color.alpha(pixel),
                ValueClamp.clamp(Color.red(pixel) + (depth * red).toInt(), 0, 255),
                ValueClamp.clamp(Color.green(pixel) + (depth * green).toInt(), 0, 255),
                ValueClamp.clamp(Color.blue(pixel) + (depth * blue).toInt(), 0, 255)
            )
        }
        inputImage.setPixels(pixels, 0, width, 0, 0, width, height)
        return inputImage
    }
}
