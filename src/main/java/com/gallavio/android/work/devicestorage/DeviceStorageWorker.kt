/*
 * Worker that starts a background storage check once a day, and checkStorage can also be called
 * directly. The check stops while a credentials check is pending. Otherwise it builds a
 * FreeUpSpaceCriticalNotifier and cancels it only if the notifier reports enabled. doWork returns
 * success as soon as the check is started, because the check runs asynchronously on an IO thread.
 */
package com.gallavio.android.work.devicestorage

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.gallavio.android.AppInitializer
import com.gallavio.client.controller.Controller
import com.gallavio.client.controller.FreeUpSpaceCriticalNotifier
import com.gallavio.util.Log
import com.gallavio.util.RxUtils
import io.reactivex.Maybe
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

class DeviceStorageWorker(context: Context, workerParams: WorkerParameters)
    : Worker(context, workerParams) {

    override fun doWork(): Result {
        Log.debug(TAG) {"Checking device storage status"}
        checkStorage()
        return Result.success()
    }

    companion object {
        private const val TAG = "DeviceStorageWorker"

        private fun isCheckNeeded(): Boolean {
            val configuration = AppInitializer.getInstance().controller.configuration
            return !configuration.isCredCheckPending()
        }

        /**
         * Checks the device storage in the background, unless a credentials check is pending
         */
        @JvmStatic
        fun checkStorage() {
            // Each filter leaves the Maybe empty when its condition is false, so cancel is reached
            // only when no credentials check is pending and the notifier is enabled. Errors are
            // logged and the result is ignored.
            Maybe.fromCallable { isCheckNeeded() }
                    .filter { it }
                    .map { FreeUpSpaceCriticalNotifier(Controller.getInstance()) }
                    .filter { it.isEnabled }
                    .map { it.cancel() }
                    .subscribeOn(Schedulers.io())
                    .subscribe(RxUtils.ignoringConsumer(), RxUtils.LOG_ERROR)
        }

        @JvmStatic
        fun schedulePeriodic(context: Context) {
            Log.debug(TAG) {"Scheduling work"}
            val request = PeriodicWorkRequest.Builder(DeviceStorageWorker::class.java, 1, TimeUnit.DAYS)
                    .addTag(TAG)
                    .build()

            // With KEEP, an existing schedule is left untouched, so repeated calls do not restart
            // the one-day period.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(TAG, ExistingPeriodicWorkPolicy.KEEP, request)
        }
    }
}
