/*
 * Scales every pixel's RGB in place by a mask that peaks toward the image centre, raised to the
 * power exp. apply fills an array from the bitmap, adjusts it, and writes it back into the same
 * bitmap it returns, so the input must be mutable.
 */
package image.filters

import android.graphics.Bitmap
import android.graphics.Color.blue
import android.graphics.Color.green
import android.graphics.Color.red
import android.graphics.Color.rgb
import com.gallavio.util.ValueClamp
import image.ImageFilter
import kotlin.math.pow

class PowerFilter(private val exp: Double) : ImageFilter {

    companion object

    private fun adjustPixels(pixels: IntArray, width: Int, height: Int) {
        for (x in 0 until width) {
            for (y in 0 until height) {
                val wfactor = x.toDouble() / width
                val hfactor = y.toDouble() / height
                // Highest at the image centre, zero at the edges
                val factor = wfactor * (1 - wfactor) * (hfactor * (1 - hfactor)) * 15
                // At the centre the factor is 0.25 × 0.25 × 15 = 0.9375, so with exp 1 even the
                // centre darkens slightly. At x = 0 or y = 0 the factor is 0, which gives 0 for
                // any positive exp.
                var correction = factor.pow(exp).toFloat()

                var pixel = pixels[x + (y * width)]
                var r = correction * red(pixel)
                var g = correction * green(pixel)
                var b = correction * blue(pixel)
                // Because the factor never exceeds 0.9375, corrections above 1 arise only from a
                // negative exp, and clamping keeps those channels within 0 to 255.
                r = ValueClamp.clamp(r.toInt(), 0, 255).toFloat()
                g = ValueClamp.clamp(g.toInt(), 0, 255).toFloat()
                b = ValueClamp.clamp(b.toInt(), 0, 255).toFloat()
                pixels[x + (y * width)] = rgb(r.toInt(), g.toInt(), b.toInt())
            }
        }
    }

    override fun apply(inputImage: Bitmap): Bitmap {
        val width = inputImage.width
        val height = inputImage.height
        val pixels = IntArray(width * height)
        inputImage.getPixels(pixels, 0, width, 0, 0, width, height)
        adjustPixels(pixels, width, height)
        inputImage.setPixels(pixels, 0, width, 0, 0, width, height)
        return inputImage
    }

}
