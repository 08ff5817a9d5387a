/*
 * Watches upload inserts and the collage feature flag, and shows a collage notification when three
 * checks pass: the feature is active, the last notification is older than the silent period, and
 * enough uploads landed close together. combineLatest waits for one value from each source, then
 * re-runs the checks whenever either source emits. After a notification is shown, its time is
 * saved through the config, and later silent-period checks read that value. Any error, including
 * an IOException from the upload query, is reported and ends the subscription.
 */
package com.gallavio.collage

import com.gallavio.client.controller.NonFatalErrorHandler
import com.gallavio.dal.CollageFeatureHookRepository
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Predicate
import io.reactivex.schedulers.Schedulers
import java.io.IOException
import java.util.concurrent.TimeUnit

class CollageNotificationCoordinator(
    private val galleryRepository: GalleryRepository,
    private val notificationTrigger: NotificationTrigger,
    private val nonFatalError: NonFatalErrorHandler,
    private val collageFeatureCompat: CollageFeatureHookRepository,
    private val config: CollageNotificationConfig,
    private val options: CollageFeatureDiscoveryOptions,
) {

    /**
     * Starts the notification pipeline. When the return [Disposable] is disposed, this pipeline
     * will stop forever.
     */
    fun startNotificationPipeline(): Disposable {
        return Observable.combineLatest(
            galleryRepository.throttledInserts(10, TimeUnit.SECONDS),
            collageFeatureCompat.isCollageFeatureActive(),
            SupportCombiner,
        )
            .subscribeOn(Schedulers.io())
            .filter(SupportedFilter)
            .filter { !isInSilentPeriod() }
            .filter { checkRecentUploads(galleryRepository) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ recordNotificationSent() }, { nonFatalError.report(it) })
    }

    @Throws(IOException::class)
    private fun checkRecentUploads(galleryRepository: GalleryRepository): Boolean {
        return galleryRepository.hasRecentUploads(options.minItemsCount, options.maxItemsTimeframeMillis)
    }

    private fun isInSilentPeriod(): Boolean {
        val lastNotificationTimestamp = config.lastNotificationTimestamp
        // True while now is before last + silentPeriodMillis. With the 30-day default, a
        // notification on day 0 blocks the pipeline until day 30, and a stored 0 never blocks.
        return lastNotificationTimestamp + options.silentPeriodMillis > System.currentTimeMillis()
    }

    private fun recordNotificationSent() {
        notificationTrigger.showNotification(options.notificationDelayMillis)
        // The time is stamped only after the trigger call returns, so a throw from
        // showNotification leaves the previous timestamp in place.
        config.lastNotificationTimestamp = System.currentTimeMillis()
    }

    interface GalleryRepository {
        fun throttledInserts(intervalDuration: Long, unit: TimeUnit): Observable<Unit>

        @Throws(IOException::class)
        fun hasRecentUploads(count: Int, timeframeMillis: Long): Boolean
    }

    interface NotificationTrigger {
        fun showNotification(delayMillis: Long)
    }

    interface CollageNotificationConfig {
        var lastNotificationTimestamp: Long
    }

    private object SupportCombiner : BiFunction<Unit, Boolean, Boolean> {
        /**
         * The insert value carries nothing, so only the feature flag passes on.
         */
        override fun apply(inserts: Unit, supported: Boolean) = supported
    }

    private object SupportedFilter : Predicate<Boolean> {
        override fun test(supported: Boolean) = supported
    }

}
