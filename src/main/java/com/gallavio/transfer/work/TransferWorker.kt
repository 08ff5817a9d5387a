/*
 * Runs a subclass-supplied TransferJob as a WorkManager RxWorker and maps its outcome to a work
 * result. RxWorker subscribes to the Single from createWork on the scheduler from createScheduler,
 * and that Single runs the blocking transfer. Subclasses supply the job, log tag, scheduler,
 * notification and notification ID. The foreground notification info is built once per worker
 * instance and reused.
 */
package com.gallavio.transfer.work

import android.app.Notification
import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.ForegroundInfo
import androidx.work.ListenableWorker
import androidx.work.RxWorker
import androidx.work.WorkerParameters
import com.gallavio.util.LogUtils
import com.google.common.util.concurrent.ListenableFuture
import functional.Supplier
import io.reactivex.Scheduler
import io.reactivex.Single
import transfer.InfoListener
import transfer.TransferJob
import app.transfer.UploadState

/**
 * Worker capable of executing a [TransferJob]
 */
abstract class TransferWorker(
    context: Context,
    parameters: WorkerParameters,
) : RxWorker(context, parameters) {

    /**
     * Built lazily on first access and cached, so the notification supplier and ID are read only
     * once per worker. The data-sync service type is passed only on API 29 (Q) and later, where
     * foreground service types exist.
     */
    private val foregroundInfo: ForegroundInfo by lazy {
        val notification = getNotificationSupplier().get()
        val serviceType = ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ForegroundInfo(getNotificationId(), notification, serviceType)
        } else {
            ForegroundInfo(getNotificationId(), notification)
        }
    }

    /**
     * Returns the [TransferJob] that performs the transfer
     * @return A [TransferJob] instance
     */
    protected abstract fun createTransferJob(): TransferJob<out InfoListener, out UploadState>

    /**
     * Returns the class log tag
     * @return A string representing the class log tag
     */
    protected abstract fun getLogTag(): String

    /**
     * Scheduler the work runs on
     */
    protected abstract fun createScheduler(): Scheduler

    protected abstract fun getNotificationId(): Int

    protected abstract fun getNotificationSupplier(): Supplier<Notification>

    override fun getForegroundInfoAsync(): ListenableFuture<ForegroundInfo> {
        // Returns an already-completed future, so the first call builds the notification
        // synchronously on the calling thread.
        return CallbackToFutureAdapter.getFuture { completer -> completer.set(foregroundInfo) }
    }

    override fun createWork(): Single<ListenableWorker.Result> {
        // fromCallable defers transfer() until subscription, so the job runs on the background
        // scheduler rather than on the thread that called createWork.
        return Single.fromCallable { transfer() }
    }

    override fun getBackgroundScheduler(): Scheduler {
        return createScheduler()
    }

    /**
     * Any Exception from creating or executing the job becomes Result.failure() instead of an
     * error signal. The finally block logs completion on both the success and failure paths.
     */
    private fun transfer(): ListenableWorker.Result {
        return try {
            LogUtils.debug(getLogTag()) { "Work with tag '$id' started" }
            createTransferJob().execute()
            ListenableWorker.Result.success()
        } catch (error: Exception) {
            LogUtils.error(getLogTag(), ErrorMessageSupplier, error)
            ListenableWorker.Result.failure()
        } finally {
            LogUtils.debug(getLogTag()) { "Work with tag '$id' completed" }
        }
    }
}
