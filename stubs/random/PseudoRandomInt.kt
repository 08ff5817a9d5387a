// Stand-in for the text-design library's PseudoRandomInt (outside code): true in `chances` of `of`
// draws, e.g. PseudoRandomInt(2, 1) is true every other time on average.
package random

class PseudoRandomInt(private val of: Int, private val chances: Int) : SeededRandom() {
    fun next(): Boolean = nextInt(of) < chances
}
