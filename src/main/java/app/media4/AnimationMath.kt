/*
 * Provides the interpolation helpers used by the effects: smoothstep easing, a clamped inverse
 * lerp, scalar and point lerps, and keyframe lookups over time-keyed maps, evenly spaced point
 * lists and waypoint lists. Each keyframe lookup clamps t to [0, 1], takes the last key at or
 * below t and the first at or above it, and blends between the two. setScaleMatrix also reads the
 * mutable `scale` field, which lives on the companion and so is shared by every caller.
 */
package app.media4

import android.graphics.PointF
import android.opengl.Matrix
import app.math.MathUtils
import kotlin.math.floor

class AnimationMath {
    companion object Interpolation {
        /**
         * Cubic ease 3t² − 2t³ with zero slope at both ends: 0 maps to 0, 0.5 to 0.5, 1 to 1.
         * Inputs outside [0, 1] are not clamped here.
         */
        fun smoothstep(t: Float): Float = t * t * (3f - 2f * t)

        /**
         * Gives the fraction of the way value lies from start to end, clamped to [0, 1]; e.g.
         * start 0.2, end 0.6, value 0.3 gives 0.25.
         */
        fun inverseLerp(start: Float, end: Float, value: Float): Float {
            return MathUtils.clamp((value - start) / (end - start), 0f, 1f)
        }

        /**
         * t weights max, so t 0 returns min and t 1 returns max; t 0.25, min 2, max 6 gives 3, or
         * 2.625 when smoothed because smoothstep turns 0.25 into 0.15625.
         */
        fun lerp(t: Float, min: Float, max: Float, shouldSmooth: Boolean): Float {
            val tt = if (shouldSmooth) smoothstep(t) else t
            return max * tt + min * (1f - tt)
        }

        fun lerpPoint(t: Float, p1: PointF, p2: PointF, shouldSmooth: Boolean): PointF {
            return PointF(
                lerp(t, p1.x, p2.x, shouldSmooth),
                lerp(t, p1.y, p2.y, shouldSmooth)
            )
        }

        /**
         * First, last and the bracketing search all follow the map's iteration order, so entries
         * must iterate in ascending key order for the result to mean anything.
         */
        fun interpolateFloat(map: Map<Float, Float>, t: Float): Float {
            // Validate the map structure
            require(map.size >= 3 && map.entries.first().key == 0f && map.entries.last().key == 1f) {
                "Map must have at least 3 entries, first at time 0, last at time 1 ${
                    map.entries.map {
                        "${it.key} - ${it.value}"
                    }.joinToString()
                }"
            }

            // Clamp 't' to the valid range [0, 1]
            val clampedT = MathUtils.clamp(t, 0f, 1f)

            // Find the two surrounding entries
            val lowerEntry = map.entries
                .last { it.key <= clampedT }
            // Example: keys 0, 0.5, 1 with values 10, 20, 40 and t 0.75 give lower 0.5 and upper
            // 1, so factor is 0.5 and the result is 30.
            val upperEntry = map.entries
                .first { it.key >= clampedT }

            // Handle exact match or edge case
            if (lowerEntry === upperEntry) return lowerEntry.value

            // Calculate interpolation factor in [0, 1]
            val range = upperEntry.key - lowerEntry.key
            // Reaching here means t lies strictly between two keys, so range is positive; an exact
            // hit, including 0 and 1, returned above.
            val factor = (clampedT - lowerEntry.key) / range

            // Perform linear interpolation
            return lerp(factor, lowerEntry.value, upperEntry.value, false)
        }

        /**
         * Same bracketing as interpolateFloat, applied to points; x and y are always blended
         * linearly and independently.
         */
        fun interpolatePointMap(map: Map<Float, PointF>, t: Float): PointF {
            require(map.size >= 3 && map.entries.first().key == 0f && map.entries.last().key == 1f) {
                "Map must have at least 3 entries, first at time 0, last at time 1"
            }

            val clampedT = MathUtils.clamp(t, 0f, 1f)

            val lowerEntry = map.entries.last { it.key <= clampedT }
            val upperEntry = map.entries.first { it.key >= clampedT }

            // On an exact key hit the stored PointF instance itself is returned, so mutating the
            // result changes the map's value.
            if (lowerEntry === upperEntry) return lowerEntry.value

            val factor = (clampedT - lowerEntry.key) / (upperEntry.key - lowerEntry.key)
            return PointF(
                lowerEntry.value.x * (1 - factor) + upperEntry.value.x * factor,
                lowerEntry.value.y * (1 - factor) + upperEntry.value.y * factor
            )
        }

        /**
         * Treats the list as evenly spaced samples: with 5 points and t 0.6 the index is 2.4, so
         * points 2 and 3 are blended at 0.4. At t 1, j is held at the last index and factor is 0.
         * An empty list throws on indexing.
         */
        fun interpolatePath(animation: List<PointF>, t: Float): PointF {
            val indexFloat = MathUtils.clamp(t, 0f, 1f) * (animation.size - 1)
            val i = floor(indexFloat).toInt()
            val j = MathUtils.min(i + 1, animation.size - 1)
            val start = animation[i]
            val end = animation[j]
            val factor = indexFloat - i // Fractional part for interpolation
            return PointF(
                start.x + factor * (end.x - start.x),
                start.y + factor * (end.y - start.y)
            )
        }

        /**
         * Waypoints must be in ascending time. The bracketing pair is converted to a 0–1 factor
         * with inverseLerp. Then position, scale and rotation are each eased with smoothstep only
         * if their option flag is set. The result carries clampedT as its time.
         */
        fun interpolateWaypoint(
            animation: List<AnimationWaypoint>,
            t: Float,
            smooth: InterpolationOptions,
        ): AnimationWaypoint {
            require(animation.size > 1) { "Animation must have at least two waypoints" }
            require(animation.first().time == 0f) { "first waypoint must have time == 0.0" }
            require(animation.last().time == 1f) { "last waypoint must hav time == 1.0" }

            val clampedT = MathUtils.clamp(t, 0f, 1f)

            // Find the two surrounding entries
            val interpolateTime = animation.last { it.time <= clampedT }
            // E.g. waypoints at 0.15 and 0.25 bracket t 0.2, giving factor 0.5.
            val interpolateTarget = animation.first { it.time >= clampedT }

            // Handle edge case
            if (interpolateTime.time == interpolateTarget.time) return interpolateTime

            // Calculate interpolation factor
            val factor = inverseLerp(interpolateTime.time, interpolateTarget.time, clampedT)

            // Interpolate position, scale and rotation
            return AnimationWaypoint(
                time = clampedT,
                pos = lerpPoint(factor, interpolateTime.pos, interpolateTarget.pos, smooth.smoothPosition),
                scale = lerpPoint(factor, interpolateTime.scale, interpolateTarget.scale, smooth.smoothScale),
                rotation = lerp(factor, interpolateTime.rotation, interpolateTarget.rotation, smooth.smoothRotation),
            )
        }

        /**
         * Companion-level state: changing it affects every later setScaleMatrix call from any
         * caller.
         */
        var scale = 1.0f

        /**
         * Starts from identity. Both branches work out to x = scale·(16/9)/scalex and y =
         * scale·(16/9): scalex 0.5 gives x ≈ 3.56 and y ≈ 1.78, while scalex 2 gives x ≈ 0.89 and
         * y ≈ 1.78.
         */
        fun setScaleMatrix(matrix: FloatArray, scalex: Float) {
            Matrix.setIdentityM(matrix, 0)
            val aspectRatio = 16f / 9f
            if (scalex < 1f) {
                Matrix.scaleM(matrix, 0, scale / scalex * aspectRatio, scale * aspectRatio, 1f)
            } else {
                val aspectRatioTwo = aspectRatio / scalex
                Matrix.scaleM(matrix, 0, scale * aspectRatioTwo, scale * scalex * aspectRatioTwo, 1f)
            }
        }
    }
}
