// Stand-in for the text-design library's IntRangeSpan (outside code): the whole numbers from..to.
package ranges

data class IntRangeSpan(val from: Int, val to: Int)
