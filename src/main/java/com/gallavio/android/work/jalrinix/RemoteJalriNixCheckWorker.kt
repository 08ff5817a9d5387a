/*
 * Runs a daily job that, inside the customization's day-time window, stores the current time. When
 * isCredCheckPending is false, it then fetches a JalriNix, dispatches a notification for its
 * featureType and reschedules JalriNixWorker to run after the hint's end date. checkOverdue reads
 * the stored time back under the same key and reports a non-fatal error when the job has stopped
 * running.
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
import com.gallavio.android.NonFatalError
import com.gallavio.client.controller.Controller
import com.gallavio.client.controller.RoundRobinNativeNotificationHandler
import com.gallavio.jalrinix.model.JalriNix
import com.gallavio.util.Log
import com.gallavio.util.NullableUtils
import com.gallavio.util.RxUtils
import app.store.StoreHolder
import app.wiring.AppFactory
import io.reactivex.Single
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import org.joda.time.DateTime
import org.joda.time.Days
import org.joda.time.Duration

/**
 * Serves as the unique work name, the tag, and the store key for the last check time.
 */
internal const val TAG_REMOTE_HINT_CHECK = "RemoteJalriNixCheckWorker"

@Suppress("MagicNumber")
class RemoteJalriNixCheckWorker(context: Context, workerParams: WorkerParameters) :
    Worker(context, workerParams) {

    companion object {

        @JvmStatic
        fun schedule(context: Context) {
            Log.d(TAG_REMOTE_HINT_CHECK) { "Scheduling work" }

            // The first run is not delayed, and KEEP leaves an already enqueued request untouched.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                TAG_REMOTE_HINT_CHECK,
                ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequest.Builder(
                    RemoteJalriNixCheckWorker::class.java,
                    1,
                    TimeUnit.DAYS,
                ).addTag(TAG_REMOTE_HINT_CHECK)
                    .setBackoffCriteria(BackoffPolicy.LINEAR, 1, TimeUnit.HOURS)
                    .build(),
            )
        }

        /**
         * Reports a non-fatal error when the last recorded check is more than 2 days old.
         */
        @JvmStatic
        fun checkOverdue() {
            val store = Controller.getInstance().notifier
            // A missing stored time yields null, so nothing is reported before the first recorded
            // check.
            NullableUtils.orNull(
                StoreHolder(store).store.getOptional(TAG_REMOTE_HINT_CHECK, DateTime::class.java),
            )?.let { lastCheck ->
                val daysSinceLastCheck = Days.daysBetween(
                    lastCheck.toLocalDate(),
                    DateTime.now().toLocalDate(),
                )
                // Counts calendar days and ignores the time of day. A last check on the 1st seen
                // on the 4th gives 3 and reports, while the 3rd gives 2 and does not.
                if (daysSinceLastCheck.days > 2) {
                    NonFatalError.of(TAG_REMOTE_HINT_CHECK)
                        .report(
                            TimeoutException(
                                "Remote feature hint check not running for" +
                                    " more than 2 days",
                            ),
                        )
                }
            }
        }
    }

    override fun doWork(): Result {
        val customization = Controller.getInstance().customization
        return if (!customization.isWithinDayTime()) {
            Log.d(TAG_REMOTE_HINT_CHECK) {
                "The job should not be executed at this time," +
                    " will try again in +/- 1h"
            }
            Result.retry()
        } else {
            // The time is stored before the fetch, even when the fetch later fails or is filtered
            // out. So checkOverdue measures runs of this job, not successful fetches, and retries
            // outside the window store nothing.
            recordCheckTime()

            Log.d(TAG_REMOTE_HINT_CHECK) { "Will execute the job now" }

            // The chain runs on the io scheduler, and the returned success does not wait for the
            // fetch or the notification.
            Single.fromCallable { isDisabled }
                .filter { it }
                .map { AppFactory.createPromoService() }
                .flatMap { it.retrieveJalriNix() }
                .map { showHint(it) }
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe(RxUtils.emptyConsumer(), RxUtils.LOG_ERROR)

            Result.success()
        }
    }

    private fun recordCheckTime() {
        val store = Controller.getInstance().notifier
        StoreHolder(store).put(TAG_REMOTE_HINT_CHECK, DateTime.now())
    }

    private fun showHint(hint: JalriNix) {
        val featureType = hint.featureType
        Log.i(TAG_REMOTE_HINT_CHECK) { "Remote feature hint notification: $featureType" }
        // With no featureType, no notification is sent, but the reschedule still happens.
        if (featureType != null) {
            RoundRobinNativeNotificationHandler(Controller.getInstance())
                .dispatchNotification(featureType)
        }
        rescheduleNext(hint)
    }

    // Reschedules JalriNixWorker for the remaining validity of the hint
    private fun rescheduleNext(hint: JalriNix) {
        // standardDays truncates to whole days, so the +1 rounds up. An end date 36 hours away
        // gives 1, and hence a 2-day delay.
        val duration = Duration(DateTime.now(), DateTime(hint.endDate))
        JalriNixWorker.rescheduleIn(applicationContext, duration.standardDays + 1)
    }

    /**
     * True only when isCredCheckPending is false, and only then is the hint fetched.
     */
    private val isDisabled: Boolean
        get() = !AppInitializer.getInstance().controller.configuration.isCredCheckPending
}
