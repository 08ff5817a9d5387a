/*
 * Holds a current/total pair compared by value, with a percentage clamped to 0..100.
 */
package com.gallavio.util

class Progress(val current: Long, val total: Long) {

    val percent: Int
        get() {
            // Integer division floors, so 1/3 gives 33; a total of zero or less gives 0, which
            // avoids dividing by zero.
            val percent = if (total > 0) (current * 100 / total).toInt() else 0
            // Out-of-range pairs are clamped, so 150/100 gives 100 and -5/100 gives 0.
            return if (percent < 0) 0 else if (percent > 100) 100 else percent
        }

    override fun toString(): String {
        return "$current/$total ($percent%)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Progress) return false

        if (current != other.current) return false
        return total == other.total
    }

    override fun hashCode(): Int {
        var result = current.hashCode()
        result = 31 * result + total.hashCode()
        return result
    }

    companion object
}
