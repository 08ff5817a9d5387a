/*
 * Creates two private reentrant locks and asks each for a new condition when constructed, without
 * keeping the conditions.
 */
package app.http2

import java.util.concurrent.locks.ReentrantLock

class DualLockHolder  {

    private val firstLock = ReentrantLock()

    private val secondLock = ReentrantLock()

    init {
        firstLock.newCondition()
        secondLock.newCondition()
    }

}
