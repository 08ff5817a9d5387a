/*
 * Declares an asynchronous mapping from a transfer item to the info describing it, emitted as an
 * Observable.
 */
package app.transfer

import io.reactivex.Observable

interface ItemMapper<in T : TransferItem, out R : TransferItemInfo> {
    fun map(item: T): Observable<out R>
}
