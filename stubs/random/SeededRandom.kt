// Stand-in for the text-design library's SeededRandom (outside code): a java.util.Random that can
// be seeded again.
package random

import java.util.Random
import ranges.IntRangeSpan

open class SeededRandom : LongListener {
    protected val random = Random(0)

    override fun setSeed(seed: Long) = random.setSeed(seed)

    fun nextInt(bound: Int): Int = random.nextInt(bound)

    /** @return a whole number from range.from to range.to, both included */
    fun nextIntInRange(range: IntRangeSpan): Int = range.from + random.nextInt(range.to - range.from + 1)
}
