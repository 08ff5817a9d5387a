/*
 * Runs a periodic job that, inside the customization's day-time window and when isCredCheckPending
 * is false, starts a RoundRobinNativeNotificationHandler on the io scheduler. schedule and
 * rescheduleIn both enqueue one unique periodic request under TAG_FEATURE_HINT, and rescheduleIn
 * cancels that request first so that a new first delay applies.
 */
package com.gallavio.android.work.jalrinix

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.gallavio.android.AppInitializer
import com.gallavio.client.controller.Controller
import com.gallavio.client.controller.RoundRobinNativeNotificationHandler
import com.gallavio.util.Log
import com.gallavio.util.RxUtils
import io.reactivex.Single
import java.util.concurrent.TimeUnit

/**
 * Used as the unique work name, so enqueue and cancelUniqueWork act on the same request.
 */
private const val TAG_FEATURE_HINT = "JalriNixWorker"

@Suppress("MagicNumber")
class JalriNixWorker(context: Context, workerParams: WorkerParameters) :
    Worker(context, workerParams) {

    companion object {

        private val isConfigDisabled: Boolean
            get() = !AppInitializer.getInstance().controller.configuration.isCredCheckPending

        /**
         * The days argument only delays the first run: with days = 2 and a period of 7, the job
         * runs after 2 days, then every 7 days.
         */
        private fun enqueue(context: Context, days: Long) {
            val repeatInterval = Controller.getInstance().customization.featureHintPeriodInDays
            // KEEP ignores this request while one under the same name is still enqueued.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                TAG_FEATURE_HINT,
                ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequest.Builder(
                    JalriNixWorker::class.java,
                    repeatInterval,
                    TimeUnit.DAYS,
                )
                    .setInitialDelay(days, TimeUnit.DAYS)
                    .addTag(TAG_FEATURE_HINT)
                    .setBackoffCriteria(BackoffPolicy.LINEAR, 1, TimeUnit.HOURS)
                    .build(),
            )
        }

        fun rescheduleIn(context: Context, days: Long) {
            Log.d(TAG_FEATURE_HINT) { "Rescheduling work in $days days" }
            WorkManager.getInstance(context).cancelUniqueWork(TAG_FEATURE_HINT)
            enqueue(context, days)
        }

        @JvmStatic
        fun schedule(context: Context) {
            Log.d(TAG_FEATURE_HINT) { "Scheduling work" }
            // The first run waits one full period, and repeated calls leave the existing schedule
            // unchanged.
            val repeatInterval = Controller.getInstance().customization.featureHintPeriodInDays
            enqueue(context, repeatInterval)
        }
    }

    override fun doWork(): Result {
        // Retry makes WorkManager rerun the job after the linear backoff, about an hour later.
        return if (!Controller.getInstance().customization.isWithinDayTime()) {
            Log.d(TAG_FEATURE_HINT) {
                "The job should not be executed at this time," +
                    " will try again in +/- 1h"
            }
            Result.retry()
        } else {
            Log.d(TAG_FEATURE_HINT) { "Will execute the job now" }

            // This runs asynchronously. The filter ends the chain empty when the flag is false,
            // and errors are only logged.
            Single
                .fromCallable { isConfigDisabled }
                .filter { it }
                .map { RoundRobinNativeNotificationHandler(Controller.getInstance()) }
                .map { it.start() }
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe(RxUtils.emptyConsumer(), RxUtils.LOG_ERROR)

            // Success is returned before the handler has started.
            Result.success()
        }
    }
}
