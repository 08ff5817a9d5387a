/*
 * Declares one operation, emptying the trash, which completes with no value.
 */
package trash

import io.reactivex.Completable

interface TrashRepository {

    fun emptyTrash(): Completable

}
