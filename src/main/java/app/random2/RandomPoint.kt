/*
 * Samples 2D points in polar form: a radius and an angle are each drawn uniformly from their
 * ranges and then converted to x and y. An unset maximum fixes that value at its minimum.
 */
package app.random2

import geometry.Point2
import java.util.Random
import kotlin.math.cos
import kotlin.math.sin

class RandomPoint(private val random: Random) {
    private var minAngle: Double = 0.0
    private var maxAngle: Double? = null
    private var minRadius: Float = 0f
    private var maxRadius: Float? = null

    @Suppress("MagicNumber")
    private var jitterMin: Float = -1f
    @Suppress("MagicNumber")
    private var jitterBase: Float = 1f
    @Suppress("MagicNumber")
    private var jitterFactor: Float = 0.2f
    fun getJitterMin(): Float = jitterMin
    val sampleAngle: Double
        get() {
            // A null maxAngle fixes the angle at minAngle; otherwise it is uniform in [minAngle,
            // maxAngle), in radians because it feeds cos and sin.
            val max = maxAngle ?: return minAngle
            return random.nextDouble() * (max - minAngle) + minAngle
        }

    /**
     * The jitter is uniform in jitterBase ± jitterBase*jitterFactor; with the defaults 1 and 0.2
     * that is [0.8, 1.2).
     */
    @Suppress("MagicNumber")
    val jitter: Float
        get() = (2f * random.nextFloat() - 1f) * (jitterBase * jitterFactor) + jitterBase

    val sampleRadius: Float
        get() {
            val max = maxRadius ?: return minRadius
            return random.nextFloat() * (max - minRadius) + minRadius
        }

    fun getNextPoint(): Point2 {
        val len = sampleRadius
        val angle = sampleAngle
        val x = len * cos(angle).toFloat()
        val y = len * sin(angle).toFloat()
        return Point2(x, y)
    }

    fun setMaxAngle(value: Double?) {
        maxAngle = value
    }

    fun setMaxRadius(value: Float?) {
        // A negative maximum is clamped to 0, while null keeps the radius fixed at minRadius.
        maxRadius = if (value != null && value < 0) 0f else value
    }

    fun setMinAngle(value: Double) {
        minAngle = value
    }

    fun setMinRadius(value: Float) {
        minRadius = if (value < 0) 0f else value
    }
}
