/*
 * Applies a square convolution kernel to the RGB channels of a bitmap and returns a new mutable
 * copy, leaving the input untouched. apply reads the source pixels into one array, convolve
 * overwrites every entry of a second array with convolvePixel results, and only the region without
 * the last two columns and rows is written back.
 */
package image.filters

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Color.blue
import android.graphics.Color.green
import android.graphics.Color.red
import com.gallavio.util.ValueClamp
import image.ImageFilter
import kotlin.math.sqrt

internal class ConvolutionFilter(private val kernel: FloatArray) :
    ImageFilter {

    companion object {
        private fun inBounds(x: Int, y: Int, width: Int, height: Int): Boolean {
            return x >= 0 && y >= 0 && x < width && y < height
        }
    }

    override fun apply(inputImage: Bitmap): Bitmap {
        val outputImage = inputImage.copy(inputImage.config!!, true)
        val width = inputImage.width
        val height = inputImage.height
        val pixels = IntArray(width * height)
        val rgb2 = IntArray(width * height)
        inputImage.getPixels(pixels, 0, width, 0, 0, width, height)
        outputImage.getPixels(rgb2, 0, width, 0, 0, width, height)
        convolve(width, height, pixels, rgb2, kernel)
        // The last two columns and rows keep the copied pixels
        outputImage.setPixels(rgb2, 0, width, 0, 0, width - 2, height - 2)
        return outputImage
    }

    private fun convolve(
        width: Int,
        height: Int,
        pixels: IntArray,
        output: IntArray,
        kernel: FloatArray
    ) {
        for (x in 0 until width) {
            for (y in 0 until height) {
                output[x + y * width] = (convolvePixel(pixels, width, height, x, y, kernel))
            }
        }
    }

    private fun convolvePixel(
        pixels: IntArray,
        width: Int,
        height: Int,
        x: Int,
        y: Int,
        kernel: FloatArray
    ): Int {
        // The side length is the truncated square root of the kernel size. For example, 9 entries
        // give 3, and 10 entries also give 3, so only the first nine are used.
        val size = sqrt(kernel.size.toDouble()).toInt()
        var r = 0
        var g = 0
        var b = 0
        for (kx in 0 until size) {
            for (ky in 0 until size) {
                // The window starts at (x, y) and extends right and down, not centred on the
                // pixel. Taps outside the image are skipped without renormalising, so a positive
                // kernel darkens the bottom and right borders it reaches.
                val x1 = x + kx
                val y1 = y + ky
                if (inBounds(x1, y1, width, height)) {
                    val index = x1 + (width * y1)
                    val kernelIndex = (size * ky) + kx
                    // Each weighted channel is truncated to Int before summing. For example, red
                    // 100 with weight 0.111 adds 11.
                    r = r.plus((red(pixels[index]) * kernel[kernelIndex]).toInt())
                    g = g.plus((green(pixels[index]) * kernel[kernelIndex]).toInt())
                    b = b.plus((blue(pixels[index]) * kernel[kernelIndex]).toInt())
                }
            }
        }
        // Negative weights can push sums below 0 and large ones above 255, so each channel is
        // clamped. Color.rgb sets alpha to 255, which drops source transparency.
        r = ValueClamp.clamp(r, 0, 255)
        g = ValueClamp.clamp(g, 0, 255)
        b = ValueClamp.clamp(b, 0, 255)
        return Color.rgb(r, g, b)
    }
}
