package puzzle

import ri.o_2

/**
 * Wraps any path string as ImagePathSource without checking it.
 */
internal object StringToSource : o_2<String, ImageSource2> {
    override fun apply(t: String): ImageSource2 {
        return ImagePathSource(t)
    }
}
