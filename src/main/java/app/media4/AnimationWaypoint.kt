/*
 * An immutable keyframe made of time, position, per-axis scale and rotation; the second
 * constructor applies one scale to both axes.
 */
package app.media4

import android.graphics.PointF

data class AnimationWaypoint(val time: Float, val pos: PointF, val scale: PointF, val rotation: Float) {
    constructor(time: Float, pos: PointF, scale: Float, rotation: Float) :
            this(time, pos, PointF(scale, scale), rotation)
}
typealias Waypoint = AnimationWaypoint
