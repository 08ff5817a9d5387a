/*
 * Keeps a record of which just-in-time tips have been shown and when each tip tag was last
 * stamped, stored under two fixed keys in the app's key-value store. Shown tips are saved as a set
 * of enum names. Tag timestamps are saved as a JSON string of a tag-to-millis map. Both writers
 * reload the whole value, change one item, and write the full value back. The readers fall back to
 * an empty set or 0 when nothing is stored.
 */
package com.gallavio.android

import com.gallavio.android.JITTipsController.Tip
import com.gallavio.android.JITTipsController.TipTag
import com.gallavio.client.controller.Controller
import com.gallavio.json.JsonParserImpl
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import app.store.Store
import java.util.concurrent.Executors

class JitTooltipStore(
    private val store: Store = Controller.getInstance().store
) {
    /**
     * A missing key falls back to an empty string. A null parse result, or any error while reading
     * or parsing, yields an empty map, so callers never see a failure from here.
     */
    private fun loadTagMap(): Single<TipTagMap> =
        store.getAsync(TAG_TIMESTAMP_KEY, String::class.java)
            .toSingle("")
            .map { JsonParserImpl.createDefault().fromJson(it, TipTagMap::class.java) ?: TipTagMap() }
            .onErrorReturnItem(TipTagMap())

    private fun saveTips(tips: HashSet<Tip>) {
        // Turns each tip into its enum name. blockingGet returns at once because the source is an
        // in-memory set.
        val set = Observable.fromIterable(tips)
            .map { it.name }
            .collectInto(TipTagSet()) { e, v -> e.add(v) }
            .blockingGet()
        // Replaces the whole stored set, so the set passed in must already hold every tip that was
        // shown before.
        store.put(SHOWN_TIPS_KEY, set)
    }

    /**
     * Read-modify-write on one shared background thread: the whole shown set is reloaded, the tip
     * added, and the full set written back, one call after another.
     */
    fun markShown(theTip: Tip) {
        // defer runs the store read on SHOWN_TIPS_SCHEDULER at subscription time, not on the
        // caller's thread. Any error is dropped by the empty handler.
        Single.defer { getShownTips() }
            .map { it.also { it.add(theTip) } }
            .subscribeOn(SHOWN_TIPS_SCHEDULER)
            .subscribe({ saveTips(it) }, { })
    }

    /**
     * The store is read as soon as this method is called, not when the Single is subscribed.
     * Tip.valueOf throws for a stored name that is not a current Tip, which fails the whole
     * Single.
     */
    fun getShownTips(): Single<HashSet<Tip>> =
        Observable.fromIterable(store.getOrDefault(SHOWN_TIPS_KEY, TipTagSet::class.java, TipTagSet()))
            .map { Tip.valueOf(it) }
            .collectInto(HashSet<Tip>()) { e, v -> e.add(v) }

    /**
     * A tag with no stored entry reads as 0L.
     */
    fun getTagTimestamp(tag: TipTag): Single<Long> =
        loadTagMap()
            .map { it[tag] ?: 0L }
            .onErrorReturn { 0L }

    /**
     * Reloads the map, stamps the tag with the current epoch millis, serializes the whole map and
     * stores the JSON string, all on the io scheduler.
     */
    fun recordTagTimestamp(tag: TipTag) {
        loadTagMap()
            .map { it.also { it.put(tag, System.currentTimeMillis()) } }
            .map { JsonParserImpl.createDefault().toJson(it)!! }
            .subscribeOn(Schedulers.io())
            .subscribe { store.put(TAG_TIMESTAMP_KEY, it) }
    }

    companion object {
        private const val SHOWN_TIPS_KEY = "STORE_KEY_JIT_SHOWN_TOOLTIPS"
        private const val TAG_TIMESTAMP_KEY = "STORE_KEY_JIT_TOOLTIP_TAG_TIMESTAMP"
        /**
         * Backed by one thread, so tasks subscribed on it run one at a time, in submission order.
         */
        private val SHOWN_TIPS_SCHEDULER = Schedulers.from(Executors.newSingleThreadExecutor())
    }
}

/** Timestamps of the tip tags, stored as JSON. */
class TipTagMap : HashMap<TipTag, Long>()

/** Names of the tips already shown. */
class TipTagSet : HashSet<String>()
