/*
 * Runs a periodic WorkManager job that asks the source state to show a puzzle once a day-window
 * and configuration check both pass. schedule works out the delay to the next occurrence of the
 * configured hour and enqueues a unique periodic request whose period, in days, also comes from
 * the customization. doWork checks the time window first. Inside it, doWork runs the configuration
 * check on the worker's own thread, posts showPuzzle to the main thread and returns at once.
 * Outside it, doWork returns retry, which the one-hour linear backoff turns into a later attempt.
 */
package com.gallavio.android.work.puzzle

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ListenableWorker.Result
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.gallavio.android.AppInitializer
import com.gallavio.client.controller.Controller
import com.gallavio.util.Log
import com.gallavio.util.RxUtils
import io.reactivex.Single
import java.util.concurrent.Callable
import java.util.concurrent.TimeUnit
import org.joda.time.DateTime
import org.joda.time.Duration

class PuzzleNotificationWorker(context: Context,
                               workerParams: WorkerParameters
) : Worker(context, workerParams) {

    override fun doWork(): Result {
        val customization = Controller.getInstance().customization
        return if (customization.isWithinDayTime()) {
            Log.info(TAG) { "Will execute the job now" }
            Single.fromCallable(Callable {
                isAllowedByConfiguration()
            })
                    .filter { it }
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .doOnSuccess {
                        // Reached only when isAllowedByConfiguration returned true, because filter
                        // turns a false into an empty Maybe and doOnSuccess is skipped.
                        Controller.getInstance().sourceState.showPuzzle()
                    }
                    .subscribe(RxUtils.ignoringConsumer(), RxUtils.LOG_ERROR)

            // Returned without waiting for showPuzzle on the main thread, so a failure there is
            // only logged by LOG_ERROR and never turns into a retry or failure.
            Result.success()
        } else {
            Log.info(TAG) { "The job should not be executed at this time, will try again in +/- 1h" }
            // With the LINEAR one-hour backoff set in schedule, the retry comes back roughly an
            // hour later per attempt.
            Result.retry()
        }
    }

    companion object {
        private const val TAG = "PuzzleNotificationWorker"

        @JvmStatic
        fun schedule(context: Context) {
            Log.info(TAG) { "Scheduling work" }
            val customization = Controller.getInstance().customization
            val hour = customization.puzzleNotificationExpectedHour.toInt()
            // Delay until the next occurrence of the configured hour of day
            val interval = if (DateTime.now().hourOfDay < hour) {
                // Example: at 09:30 with hour 18, the target is today 18:00, giving 510 minutes.
                Duration(DateTime.now(), DateTime.now().withTimeAtStartOfDay().plusHours(hour)).standardMinutes
            } else {
                // Also taken when the current hour equals the configured hour. Example: at 20:00
                // with hour 18, the target is tomorrow 18:00, giving 1320 minutes.
                Duration(DateTime.now(), DateTime.now().withTimeAtStartOfDay().plusDays(1).plusHours(hour)).standardMinutes
            }

            // Used as the repeat interval of the periodic request, in days.
            val expiryTime = Controller.getInstance().customization.puzzleNotificationPeriodInDays.toLong()
            // With KEEP, an existing job under this name is left as is, so a changed hour or
            // period has no effect until that job is cancelled.
            WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(TAG,
                        ExistingPeriodicWorkPolicy.KEEP,
                        PeriodicWorkRequest.Builder(PuzzleNotificationWorker::class.java, expiryTime, TimeUnit.DAYS)
                                .setInitialDelay(interval, TimeUnit.MINUTES)
                                .addTag(TAG)
                                .setBackoffCriteria(BackoffPolicy.LINEAR, 1, TimeUnit.HOURS)
                                .build())

        }

        private fun isAllowedByConfiguration(): Boolean {
            val controller = AppInitializer.getInstance().controller
            val configuration = controller.configuration
            // Showing is allowed only while no credential check is pending.
            return !configuration.isCredCheckPending
        }
    }
}
