// Stand-in for the text-design library's PseudoRandomValue (outside code): draws one of the values.
package random

class PseudoRandomValue<T>(private val values: () -> List<T>) : SeededRandom() {
    fun next(): T {
        val list = values()
        return list[nextInt(list.size)]
    }
}
