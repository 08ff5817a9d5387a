/*
 * Runs queued downloads as WorkManager work on top of TransferWorker. The companion's starter
 * enqueues a single unique request. Each worker instance hands its base class a scheduler, a
 * notification id and supplier, and a download engine built on first use. The executor behind the
 * scheduler belongs to the companion, so every instance in the process shares its one thread.
 */
package com.gallavio.android.work.media.transfer.download

import android.app.Notification
import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.gallavio.android.AppInitializer
import com.gallavio.client.controller.Controller
import com.gallavio.transfer.work.TransferWorker
import app.transfer.view.TransferFactory
import functional.Supplier
import io.reactivex.Scheduler
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import app.notification.TransferNotificationManager
import transfer.InfoListener
import app.transfer.TransferEngine
import app.transfer.TransferRunner
import app.transfer.UploadState

class DownloadWorker constructor(
    context: Context,
    parameters: WorkerParameters,
) : TransferWorker(context, parameters) {

    companion object DownloadManager {
        /**
         * This is created once per process with the companion, so transfer work from successive
         * workers runs on this same single thread.
         */
        private val singleThread: ExecutorService = Executors.newFixedThreadPool(1)

        @JvmStatic
        fun createStarter(context: Context): TransferRunner = object : TransferRunner {
            override fun start() {
                val manager: WorkManager =
                    WorkManager.getInstance(context)
                // KEEP drops this request while work with this name is still pending or running,
                // so calling start() during a download does not start a second one. When expedited
                // quota runs out, the work runs as ordinary work.
                manager.enqueueUniqueWork(
                    "DOWNLOAD_UNIQUE_WORK_NAME",
                    ExistingWorkPolicy.KEEP,
                    OneTimeWorkRequest.Builder(DownloadWorker::class.java)
                        .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                        .build()
                )
            }
        }
    }

    /**
     * The lambda runs on each get, so it returns the notification manager's notification as it is
     * at that moment.
     */
    private val notificationProvider: Supplier<Notification> = Supplier {
        TransferNotificationManager.getInstance(
            applicationContext,
            controller.configuration,
            controller.displayManager
        ).notification
    }

    /**
     * This differs from the upload worker's id, so the two transfer notifications do not replace
     * each other.
     */
    private val notificationId: Int = 4587775

    /**
     * The engine is built once per worker instance, at the first createTransferJob call. Its
     * retries go through DownloadRetryWorker's scheduler.
     */
    private val transferEngine: TransferEngine<InfoListener, UploadState> by lazy {
        TransferFactory.createDownloadEngine(
            controller,
            applicationContext,
            DownloadRetryWorker.retryScheduler()
        )
    }

    /**
     * Being lazy, this is first read when the supplier or engine is used, which is after
     * construction, so the declaration order above does not matter.
     */
    private val controller: Controller by lazy { AppInitializer.getInstance().controller }

    override fun createScheduler(): Scheduler = Schedulers.from(singleThread)

    override fun getNotificationId(): Int = notificationId

    override fun getNotificationSupplier(): Supplier<Notification> = notificationProvider

    override fun createTransferJob(): TransferEngine<out InfoListener, out UploadState> =
        transferEngine

    override fun getLogTag(): String = "DownloadWorker"
}
