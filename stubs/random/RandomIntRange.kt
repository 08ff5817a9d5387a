// Stand-in for the text-design library's RandomIntRange (outside code): draws whole numbers of a range.
package random

import ranges.IntRangeSpan

class RandomIntRange(private val range: () -> IntRangeSpan) : SeededRandom() {
    fun next(): Int = nextIntInRange(range())
}
