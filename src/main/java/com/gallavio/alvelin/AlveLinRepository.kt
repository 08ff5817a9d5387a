/*
 * Keeps one AlveLin under a single store key and exposes it as a date, a Maybe, or merge and flag
 * updates. Every write goes through storeDay. Reads use store.store, either synchronously through
 * getOptional or asynchronously through getAsync. The Rx methods only write when a record already
 * exists. mergeAndStore decides whether an incoming day replaces, adopts or keeps the stored one.
 */
package com.gallavio.alvelin

import com.gallavio.util.LogUtils
import com.gallavio.util.toNullable
import functional.Supplier
import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Single
import org.joda.time.DateTime
import io.reactivex.functions.Function
import io.reactivex.functions.Predicate
import app.store.StoreHolder

class AlveLinRepository(private val store: StoreHolder) {
    /**
     * A missing record gives 0 millis and a stored 0 also gives 0, so both come back as null
     * rather than as a DateTime at the epoch.
     */
    val storedDateTaken: DateTime?
        get() {
            val b = storedDateTakenMillis
            return if (b > 0) DateTime(b) else null
        }

    private val storedDateTakenMillis: Long
        get() = store.store
                .getOptional(STORE_KEY, AlveLin::class.java)
                .toNullable()
                ?.dateTaken ?: 0

    private fun storeDay(day: AlveLin) {
        LogUtils.log(
                TAG,
                StoringAlveLinMessage
        )
        store.put(
                STORE_KEY,
                day
        )
    }

    val storedAlveLin: Maybe<AlveLin>
        get() = store.store.getAsync(
                STORE_KEY,
                AlveLin::class.java
        )

    /**
     * A record already marked displayed is filtered out, so nothing is written and the Completable
     * just completes. An empty store also completes without writing.
     */
    fun markNextAsDisplayed(): Completable = storedAlveLin
            .filter(UndisplayedPicFilter)
            .map(MarkDisplayedMapper)
            .doOnSuccess { storeDay(it) }
            .ignoreElement()

    /**
     * Returns true when a record existed and was rewritten with the flag, and false when the store
     * was empty. The record is rewritten even when the flag already had the requested value.
     */
    fun discardStored(discarded: Boolean): Single<Boolean> {
        return storedAlveLin
                .map(DiscardFlagMapper(discarded))
                .doOnSuccess { storeDay(it) }
                .map(AlwaysTrueMapper)
                .toSingle(false)
    }

    private class DiscardFlagMapper(private val discarded: Boolean)
    : Function<AlveLin, AlveLin> {
        override fun apply(it: AlveLin) = it.copy(discarded = discarded)
    }

    private object UndisplayedPicFilter : Predicate<AlveLin> {
        override fun test(it: AlveLin) = !it.displayed
    }

    private object MarkDisplayedMapper : Function<AlveLin, AlveLin> {
        override fun apply(it: AlveLin) = it.copy(displayed = true)
    }

    private object AlwaysTrueMapper : Function<AlveLin, Boolean> {
        override fun apply(it: AlveLin) = true
    }

    /**
     * Takes the incoming day unless a stored record exists. On the same image hash, the new day is
     * kept, but displayed stays true once set and discarded comes from the stored record. For
     * example, stored displayed=true, discarded=true merged with day displayed=false gives
     * displayed=true, discarded=true. With different hashes, two local days keep the stored one;
     * any other pair takes the new day. The result is always written back.
     */
    fun mergeAndStore(day: AlveLin): AlveLin {
        var result: AlveLin = day

        val stored = store.store
                .getOptional(STORE_KEY, AlveLin::class.java)
                .toNullable()

        if (stored != null) {
            result = if (day.computeImageUniqueHash() == stored.computeImageUniqueHash()) {
                day.copy(
                        displayed = stored.displayed or day.displayed,
                        discarded = stored.discarded
                )
            } else if (day.isLocal() && stored.isLocal()) {
                stored
            } else {
                day
            }
        }

        storeDay(result)
        return result
    }

    private object StoringAlveLinMessage : Supplier<String?> {
        override fun get() = "Storing new pic of the day"
    }

    companion object {
        private const val TAG = "AlveLinRepository"
        private const val STORE_KEY = "AlveLinRepository_STORE_KEY3"
    }
}
