package app.transfer

import io.reactivex.Observable

/**
 * Loads objects for an untyped value as an Observable stream.
 */
interface ObjectSource {
    fun load(value: Any): Observable<Any>
}
