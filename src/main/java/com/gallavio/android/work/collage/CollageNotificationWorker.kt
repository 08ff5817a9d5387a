/*
 * Worker that shows the collage only when the customization reports day time, and otherwise asks
 * WorkManager to retry. enqueue schedules a single request under its tag after the given delay in
 * milliseconds. Retries back off linearly from two hours, so each attempt waits longer than the
 * one before.
 */
package com.gallavio.android.work.collage

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.gallavio.android.AppInitializer
import com.gallavio.client.controller.Controller
import com.gallavio.util.Log
import java.util.concurrent.TimeUnit

class CollageNotificationWorker(context: Context, params: WorkerParameters) :
        Worker(context, params) {

    private val controller:Controller by lazy {
        AppInitializer.getInstance().controller
    }

    /**
     * Success ends the request, while retry keeps it pending so the day-time check runs again
     * after the backoff delay.
     */
    override fun doWork(): Result {
        return if (controller.customization.isWithinDayTime()) {
            Log.debug(TAG) {"Will execute the job now"}
            val appInitializer = AppInitializer.getInstance()
            val appController = appInitializer.controller
            appController.sourceState.showCollage()
            ListenableWorker.Result.success()
        } else {
            Log.debug(TAG) {"The job should not be executed at this time, will try again in +/- 2hrs"}
            //Try again later
            ListenableWorker.Result.retry()
        }
    }

    companion object {
        private const val TAG = "CollageNotificationWorker"

        @JvmStatic
        fun enqueue(delay: Long, context: Context) {
            val request = OneTimeWorkRequest.Builder(CollageNotificationWorker::class.java)
                    .addTag(TAG)
                    .setInitialDelay(delay, TimeUnit.MILLISECONDS)
                    .setBackoffCriteria(BackoffPolicy.LINEAR, 2, TimeUnit.HOURS)
                    .build()

            // With KEEP, a call made while a request with this tag is pending or running is
            // ignored, so the first delay stays in effect.
            WorkManager.getInstance(context).enqueueUniqueWork(TAG, ExistingWorkPolicy.KEEP, request)
        }
    }
}
