/*
 * Declares a source that loads transfer view states as an Observable stream.
 */
package app.transfer

import io.reactivex.Observable

interface ItemSource<V: TransferViewState> {
    fun load(): Observable<V>
}
