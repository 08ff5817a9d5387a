/*
 * Wraps a path string as an ImagePathSource for an Rx map step.
 */
package puzzle

import io.reactivex.functions.Function

internal object StringToSource : Function<String, ImageSource> {
    override fun apply(t: String): ImageSource {
        return ImagePathSource(t)
    }
}
