package app.transfer

import io.reactivex.Observable

/**
 * Handles a view intent: the returned Observable runs its action on subscription and emits the intent.
 */
interface ObjectSource {
    fun handle(value: Any): Observable<Any>
}
