// Stand-in for the text-design layer's size helper (outside code): rounds bitmap sizes.
package sizeutil

import kotlin.math.roundToInt
import kotlin.math.roundToLong

object BitmapSizeUtils {
    @JvmStatic
    fun roundToLong(value: Float): Long = value.roundToLong()

    @JvmStatic
    fun roundToInt(value: Double): Int = value.roundToInt()

    @JvmStatic
    fun roundFloatToInt(value: Float): Int = value.roundToInt()

    /** The base 2 logarithm. */
    @JvmStatic
    fun log2(value: Double): Double = kotlin.math.log2(value)

    /** The base 2 logarithm. */
    @JvmStatic
    fun log2f(value: Float): Float = kotlin.math.log2(value)
}
