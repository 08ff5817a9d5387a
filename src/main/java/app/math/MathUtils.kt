/*
 * Clamps a float to a closed range; picks the smaller int.
 */
package app.math

object MathUtils {
    @JvmStatic
    fun clamp(value: Float, min: Float, max: Float): Float = if (value < min) min else if (value > max) max else value

    @JvmStatic
    fun min(a: Int, b: Int): Int = if (a < b) a else b
}
