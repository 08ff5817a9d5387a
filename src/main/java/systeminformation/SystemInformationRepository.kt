/*
 * Serves system information from a two-level cache, a memory field backed by Store, and refreshes
 * it from the remote client once the stored timestamp is older than the cache duration. get checks
 * expiry unless forced, then either fetches remotely or reads the cache. Every successful fetch or
 * explicit save goes through saveInCache, which updates the field, the stored value and the
 * timestamp together. Failures and empty reads fall back to a default SystemInformation.
 */
package systeminformation

import client.SystemInformationClient
import com.gallavio.systeminformation.model.SystemInformation
import com.gallavio.util.Log
import functional.Supplier
import io.reactivex.Maybe
import io.reactivex.Single
import app.store.Store
import java.util.concurrent.TimeUnit

class SystemInformationRepository(
    private val store: Store,
    private val systemInformationClient: SystemInformationClient,
    private val cacheDurationMillis: Long,
    private val currentTimeProvider: Supplier<Long>
) : SystemInformationSource {

    /**
     * Uses a 24-hour TTL and the system clock; the primary constructor lets callers supply both.
     */
    constructor(store: Store, systemInformationClient: SystemInformationClient) :
        this(store, systemInformationClient, CACHE_TTL_MILLIS, Supplier { System.currentTimeMillis() })

    private var cachedSystemInformation: SystemInformation? = null

    companion object {
        private const val TAG = "SystemInformationRepository"
        private const val SYSTEM_INFORMATION_KEY = "system_information"
        private const val SYSTEM_INFORMATION_LAST_UPDATE_KEY = "system_information_last_update"
        private val CACHE_TTL_MILLIS = TimeUnit.HOURS.toMillis(24)
    }

    private fun readFromCache(): Maybe<SystemInformation> {
        val cached = cachedSystemInformation
        // On a memory miss, reads Store and fills the field on success, so later calls skip Store.
        return if (cached == null) {
            store
                .getAsync(SYSTEM_INFORMATION_KEY, SystemInformation::class.java)
                .doOnSuccess {
                    cachedSystemInformation = it
                }
        } else {
            Maybe.just(cached)
        }
    }

    private fun readLastUpdate(): Maybe<Long> = store.getAsync(SYSTEM_INFORMATION_LAST_UPDATE_KEY, Long::class.java)

    /**
     * Maybe.just(1) defers the client call until subscription. onErrorComplete turns a failed
     * request into an empty result, which get then maps to a default SystemInformation.
     */
    private fun fetchRemote() =
        Maybe.just(1)
            .flatMap { systemInformationClient.getSystemInformation().toMaybe() }
            .onErrorComplete()
            .map { saveInCache(it); it }

    /**
     * The cache is expired when lastUpdate plus the duration is before now, for example 1,000 +
     * 86,400,000 = 86,401,000 < 86,401,001. A missing timestamp counts as expired.
     */
    private fun isCacheExpired(): Single<Boolean> {
        return readLastUpdate()
            .flatMap { t ->
                Maybe.just((t + cacheDurationMillis) < currentTimeProvider.get())
            }
            .toSingle(true)
    }

    private fun saveInCache(information: SystemInformation) {
        Log.debug(TAG) { "Refreshing cached system information" }
        cachedSystemInformation = information
        store.put(SYSTEM_INFORMATION_KEY, information)
        store.put(SYSTEM_INFORMATION_LAST_UPDATE_KEY, currentTimeProvider.get())
    }

    /**
     * Reads the cache with no expiry check or remote fetch.
     */
    override fun getSystemInformation(): Single<SystemInformation> =
        readFromCache()
            .onErrorReturn { SystemInformation() }
            .toSingle(SystemInformation())

    override fun saveSystemInformation(systemInformation: SystemInformation) {
        saveInCache(systemInformation)
    }

    override fun get(forceRefresh: Boolean): Single<SystemInformation> =
        Single.just(forceRefresh)
            .flatMap { force ->
                if (force) {
                    Single.just(true)
                } else {
                    isCacheExpired()
                }
            }
            .flatMapMaybe { expired ->
                if (expired) {
                    Log.info(TAG) { "Refreshing system information from remote" }
                    fetchRemote()
                } else {
                    readFromCache()
                }
            }
            .onErrorReturn { SystemInformation() }
            .toSingle(SystemInformation())
}
