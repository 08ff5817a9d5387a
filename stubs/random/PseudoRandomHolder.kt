// Stand-in for the text-design library's PseudoRandomHolder (outside code): draws one of the values,
// never the same one twice in a row while there are others.
package random

class PseudoRandomHolder<T>(private val values: () -> Array<T>) : SeededRandom() {
    private var last = -1

    override fun setSeed(seed: Long) {
        super.setSeed(seed)
        last = -1
    }

    fun next(): T {
        val array = values()
        var index = nextInt(array.size)
        if (index == last && array.size > 1) {
            index = (index + 1 + nextInt(array.size - 1)) % array.size
        }
        last = index
        return array[index]
    }
}
