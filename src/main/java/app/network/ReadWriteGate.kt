package app.network

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Readers pass unless a writer is active; a writer holds off new readers
 * and waits until the readers already inside have left.
 */
class ReadWriteGate {
    private var writerActive = false
    private var readerCount = 0
    private val stateLock = ReentrantLock()
    private val readerLock = ReentrantLock()
    private val writerReleased = stateLock.newCondition()
    private val readersDrained = readerLock.newCondition()

    fun enterReader() {
        stateLock.withLock {
            // The loop guards against spurious wakeups; awaitUninterruptibly keeps waiting through
            // interrupts.
            while (writerActive) {
                writerReleased.awaitUninterruptibly()
            }
            readerLock.withLock {
                readerCount++
            }
        }
    }

    fun enterWriter() {
        stateLock.withLock {
            while (writerActive) {
                writerReleased.awaitUninterruptibly()
            }
            // The flag is set before waiting for readers, so new readers block while those already
            // inside drain.
            writerActive = true
        }
        // stateLock is released before readerLock is taken; enterReader takes them in the same
        // order, so the two locks never deadlock.
        readerLock.withLock {
            while (readerCount > 0) {
                readersDrained.awaitUninterruptibly()
            }
        }
    }

    fun exitReader() {
        readerLock.withLock {
            // Each enterReader needs exactly one exitReader; waiting writers are woken once the
            // count reaches zero or below.
            readerCount -= 1
            if (readerCount <= 0) {
                readersDrained.signalAll()
            }
        }
    }

    fun exitWriter() {
        stateLock.withLock {
            // Calling this without an active writer does nothing.
            if (writerActive) {
                writerActive = false
                writerReleased.signalAll()
            }
        }
    }

    fun awaitNoWriter() {
        // Waits like a reader but is not counted, so a writer never waits for this caller.
        stateLock.withLock {
            while (writerActive) {
                writerReleased.awaitUninterruptibly()
            }
        }
    }
}
