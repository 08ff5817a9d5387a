/*
 * Wraps another RootCheck and caches its answer in the injected Store for up to maxAgeMillis, one
 * day by default. isRooted reads the stored timestamp: if it is missing or too old, the wrapped
 * check runs and its result and the current time are written under two fixed keys; otherwise the
 * stored result is returned.
 */
package com.gallavio.client.controller

import app.store.Store
import java.util.concurrent.TimeUnit

class CachedRootDetector(
        private val internalRootDetectionRepository: RootCheck,
        private val maxAgeMillis: Long = ONE_DAY_MILLIS,
        private val store: Store = Controller.getInstance().store
) : RootCheck {

    override fun isRooted(): Boolean {
        return when {
            isCheckExpired() -> checkAndStore()
            else -> readLastCheckResult()
        }
    }

    private fun isCheckExpired(): Boolean {
        val lastTime = readLastCheckTime()
        return when {
            // -1 is the default from readLastCheckTime when no timestamp was stored, so the first
            // call always runs the real check.
            lastTime == -1L -> true
            // Strictly greater: with one day, a check stored exactly 86,400,000 ms ago still
            // counts as fresh.
            now() - lastTime > maxAgeMillis -> true
            else -> false
        }
    }

    private fun checkAndStore() : Boolean {
        val result = checkRootNow()
        storeCheckResult(result)
        // Time is taken after the wrapped check returns, so the cache age counts from the end of
        // the check.
        storeCheckTime(now())
        return result
    }

    private fun checkRootNow(): Boolean = internalRootDetectionRepository.isRooted()

    private fun readLastCheckResult(): Boolean {
        // The false default is only reached if a fresh timestamp exists without a stored result.
        return store.getOrDefault(STORE_KEY_LAST_ROOT_CHECK_RESULT, Boolean::class.java, false)
    }

    private fun storeCheckResult(value: Boolean) {
        store.put(STORE_KEY_LAST_ROOT_CHECK_RESULT, value)
    }

    private fun readLastCheckTime(): Long {
        return store.getOrDefault(STORE_KEY_LAST_ROOT_CHECK_TIMESTAMP, Long::class.java, -1L)
    }

    private fun storeCheckTime(value: Long) {
        store.put(STORE_KEY_LAST_ROOT_CHECK_TIMESTAMP, value)
    }

    private fun now() = System.currentTimeMillis()

    companion object {
        private val ONE_DAY_MILLIS = TimeUnit.DAYS.toMillis(1)
        private const val STORE_KEY_LAST_ROOT_CHECK_RESULT = "STORE_KEY_LAST_ROOT_CHECK_RESULT"
        private const val STORE_KEY_LAST_ROOT_CHECK_TIMESTAMP = "STORE_KEY_LAST_ROOT_CHECK_TIMESTAMP"
    }
}
