package filterchain

import android.graphics.Bitmap
import image.ImageFilter

/**
 * An ordered chain of image filters; processFilter runs them one after another on a bitmap.
 */
class FilterChain {

    private val filters = ArrayList<ImageFilter>()

    fun addFilter(filter: ImageFilter) {
        filters.add(filter)
    }

    /**
     * Each filter gets the previous one's output. The input is copied first, so it stays unchanged
     * and the filters that write in place get a mutable bitmap.
     */
    fun processFilter(inputImage: Bitmap): Bitmap {
        var outputImage = inputImage.copy(Bitmap.Config.ARGB_8888, true)
        for (filter in filters) {
            outputImage = filter.apply(outputImage)
        }
        return outputImage
    }
}
