/*
 * Runs queued uploads as WorkManager work on top of TransferWorker, in the same shape as the
 * download worker. The companion's starter enqueues the unique upload request. Each instance gives
 * the base class a single-thread scheduler, a fixed notification id, a supplier of the upload
 * notification and an upload engine created on first use. That engine also takes a MontageCurator
 * for this context. The executor is held by the companion, so uploads from successive workers
 * share one thread.
 */
package com.gallavio.android.work.media.transfer.upload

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
import app.montage.MontageCurator
import app.notification.UploadNotificationManager
import transfer.InfoListener
import app.transfer.TransferEngine
import app.transfer.TransferRunner
import app.transfer.UploadState

class UploadWorker(
    context: Context,
    parameters: WorkerParameters,
) : TransferWorker(context, parameters) {

    companion object UploadManager {
        /**
         * This is created once per process, so appended upload runs execute one after another on
         * this same thread.
         */
        private val singleThread: ExecutorService = Executors.newFixedThreadPool(1)

        @JvmStatic
        fun createStarter(context: Context): TransferRunner = object : TransferRunner {
            override fun start() {
                val manager: WorkManager = WorkManager.getInstance(context)
                // A request made while upload work of the same name runs is queued after it (a
                // Resume pressed while a paused run still ends is not lost). When expedited quota
                // runs out, the work runs as ordinary work.
                manager.enqueueUniqueWork(
                    "UPLOAD_UNIQUE_WORK_NAME",
                    ExistingWorkPolicy.APPEND_OR_REPLACE,
                    OneTimeWorkRequest.Builder(UploadWorker::class.java)
                        .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                        .build()
                )
            }
        }
    }

    /**
     * Each get asks the manager again, so it returns currentNotification as it stands at that
     * call.
     */
    private val notificationProvider: Supplier<Notification> = Supplier {
        UploadNotificationManager.getInstance(
            applicationContext,
            controller.configuration,
            controller.displayManager
        ).currentNotification
    }

    /**
     * This is kept distinct from the download worker's 4587775 so both notifications can be shown
     * at once.
     */
    private val notificationId: Int = 987450

    /**
     * The engine is built lazily, once per worker instance, when createTransferJob is first
     * called. Retries are scheduled through UploadRetryWorker.
     */
    private val transferEngine: TransferEngine<InfoListener, UploadState> by lazy {
        TransferFactory.createUploadEngine(
            controller,
            applicationContext,
            UploadRetryWorker.retryScheduler(),
            MontageCurator(applicationContext)
        )
    }

    /**
     * Reads of this come only from the lazy engine and the supplier lambda, after construction, so
     * declaring it last is fine.
     */
    private val controller: Controller by lazy { AppInitializer.getInstance().controller }

    /**
     * Each call wraps the shared executor in a new Scheduler, but the work still runs on its
     * single thread.
     */
    override fun createScheduler(): Scheduler = Schedulers.from(singleThread)

    override fun getNotificationId(): Int = notificationId

    override fun getNotificationSupplier(): Supplier<Notification> = notificationProvider

    override fun createTransferJob(): TransferEngine<out InfoListener, out UploadState> =
        transferEngine

    override fun getLogTag(): String = "UploadWorker"
}
