/*
 * A single-method source of puzzle images, emitted as one Single.
 */
package puzzle

import io.reactivex.Single

fun interface SourceProvider {
    fun get(): Single<ImageSource>
}
