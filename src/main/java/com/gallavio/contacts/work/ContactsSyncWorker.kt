/*
 * Runs a contacts sync as a WorkManager RxWorker that can be promoted to a foreground service.
 * Input data chooses the path. A content URI trigger only reschedules a single sync and the
 * trigger itself. Other runs ask the sync engine whether a sync is needed, then run it with an
 * optional reset direction while the shared status holder shows Running.
 */
package com.gallavio.contacts.work

import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.ForegroundInfo
import androidx.work.RxWorker
import androidx.work.WorkerParameters
import com.gallavio.util.LogUtils
import com.google.common.util.concurrent.ListenableFuture
import common.Optional
import functional.Supplier
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import app.sync.config.SyncRegistry
import java.util.concurrent.Executors

internal class ContactsSyncWorker(
    context: Context,
    parameters: WorkerParameters,
) : RxWorker(context, parameters) {

    private val checkLocalChanges: Boolean by lazy {
        inputData.getBoolean("CHECK_LOCAL_CHANGES_EXTRA", false)
    }

    private val isContentUriTrigger: Boolean by lazy {
        inputData.getBoolean("IS_CONTENT_URI_TRIGGER_EXTRA", false)
    }

    /**
     * containsKey tells an absent extra from an explicit 0, because getInt would return the
     * default 0 in both cases.
     */
    private val resetDirection: Optional<Int> by lazy {
        if (inputData.keyValueMap.containsKey("RESET_DIRECTION_EXTRA")) {
            Optional.of(inputData.getInt("RESET_DIRECTION_EXTRA", 0))
        } else {
            Optional.empty()
        }
    }

    private val foregroundInfo: ForegroundInfo by lazy {
        SyncRegistry.runRestartAction()

        val notification = SyncRegistry.getInstance().notificationFactory.createNotification(applicationContext)

        // The data-sync service type constant exists only from API 29 (Q), so older devices get a
        // ForegroundInfo without a type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ForegroundInfo(
                34763487,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
            )
        } else {
            ForegroundInfo(
                34763487,
                notification
            )
        }
    }

    override fun createWork(): Single<Result> {
        // fromCallable defers sync() until RxWorker subscribes, which it does on
        // getBackgroundScheduler.
        return Single.fromCallable(::sync)
    }

    override fun getForegroundInfoAsync(): ListenableFuture<ForegroundInfo> {
        // Completes immediately with the lazily built value, so the notification is created at
        // most once per worker instance.
        return CallbackToFutureAdapter.getFuture { completer ->
            completer.set(foregroundInfo)
        }
    }

    override fun getBackgroundScheduler(): Scheduler {
        return Schedulers.from(singleThreadExecutor)
    }

    private fun sync(): Result {
        SyncRegistry.runRestartAction()

        if (isContentUriTrigger) {
            LogUtils.debug("ContactsSyncWorker", ContentUriTriggerMessage)
            ContactsSyncScheduler.create(applicationContext).scheduleSingleSync()
            ContactsSyncScheduler.create(applicationContext).scheduleContentUriTrigger()

            return Result.success()
        }

        LogUtils.debug("ContactsSyncWorker") { "Work with tag '$tags' started" }

        // Success is returned both when no sync is needed and after a sync. Exceptions from the
        // engine escape sync() and fail the Single, and the finally block still logs completion.
        try {
            if (!ContactsSyncEngine(applicationContext).canSync(checkLocalChanges)) {
                LogUtils.debug("ContactsSyncWorker", SyncNotRequiredMessage)

                return Result.success()
            }

            performSync()

            return Result.success()
        } finally {
            LogUtils.debug("ContactsSyncWorker") { "Work with tag '$tags' completed" }
        }
    }

    private fun performSync(): Boolean {
        try {
            // The finally block resets the status to Idle even when runSync throws, so the holder
            // is not left at Running after a failure.
            ContactsSyncStatusHolder.getInstance().setStatus(ContactsSyncStatus.Running)

            return ContactsSyncEngine(applicationContext).runSync(resetDirection)
        } finally {
            ContactsSyncStatusHolder.getInstance().setStatus(ContactsSyncStatus.Idle)
        }
    }

    private object ContentUriTriggerMessage : Supplier<String> {
        override fun get() = "This is a content uri trigger. Scheduling single contacts sync."
    }

    private object SyncNotRequiredMessage : Supplier<String> {
        override fun get() = "Sync is not required"
    }

    companion object {
        /**
         * The executor lives in the companion, so every worker instance shares it, and its single
         * thread runs their sync() calls one at a time.
         */
        private val singleThreadExecutor = Executors.newFixedThreadPool(1)
    }
}
