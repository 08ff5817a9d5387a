package app.media4

/**
 * Which parts of a waypoint AnimationMath.interpolateWaypoint eases with smoothstep instead of
 * interpolating linearly.
 */
data class InterpolationOptions(
    val smoothPosition: Boolean = false,
    val smoothScale: Boolean = false,
    val smoothRotation: Boolean = false
)
