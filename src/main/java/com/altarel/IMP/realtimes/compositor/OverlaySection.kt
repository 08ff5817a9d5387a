/*
 * Holds one time range with its precomputed midpoint and length; progressAt maps a time to a 0–1
 * fraction across it.
 */
package com.altarel.IMP.realtimes.compositor

class OverlaySection(val index: Int, val start: Int, val end: Int)
{
    val midpoint = (start + end) / 2
    val length = end - start

    fun progressAt(time: Long): Float
    {
        return ((time - start) / length.toFloat()).coerceIn(0f..1f)
    }

    override fun toString(): String
    {
        return "($index. [$start-$end])"
    }
}
