package puzzle

import io.reactivex.functions.Function

/**
 * Wraps any path string as ImagePathSource without checking it.
 */
internal object StringToSource : Function<String, ImageSource2> {
    override fun apply(t: String): ImageSource2 {
        return ImagePathSource(t)
    }
}
