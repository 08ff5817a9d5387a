/*
 * Draws independent uniform x and y values, each from its own minimum and optional maximum; a null
 * maximum returns the minimum.
 */
package app.random2

import java.util.Random

class RandomRange(private val random: Random) {
    private var minX: Float = 0f
    private var maxX: Float? = null
    private var minY: Float = 0f
    private var maxY: Float? = null

    val sampleX: Float
        get() {
            val max = maxX ?: return minX
            // There is no ordering check: with minX 5 and maxX 1 the result is 5 - 4r for r in
            // [0,1), so it lies in (1, 5].
            return random.nextFloat() * (max - minX) + minX
        }

    val sampleY: Float
        get() {
            val my = maxY ?: return minY
            return random.nextFloat() * (my - minY) + minY
        }

    fun setMaxX(value: Float?) {
        maxX = value
    }

    fun setMaxY(value: Float?) {
        maxY = value
    }

    fun setMinX(value: Float) {
        minX = value
    }

    fun setMinY(value: Float) {
        minY = value
    }
}
