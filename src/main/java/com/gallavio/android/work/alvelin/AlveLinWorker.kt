/*
 * Runs as periodic background work that, unless the server's capabilities report pushes for this
 * feature, reads the current AlveLin record and shows its thumbnail when it has not been displayed
 * yet. createWork chains the checks as one Rx pipeline, loadImage and thumbnailUrl turn the
 * record's provider guid into a bitmap, and the companion's schedule enqueues the daily request.
 * The tag added in schedule is the one cancelWork removes, so a server-push check on any run stops
 * all later runs.
 */
package com.gallavio.android.work.alvelin

import android.content.Context
import android.graphics.Bitmap
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.Operation
import androidx.work.PeriodicWorkRequest
import androidx.work.RxWorker
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.gallavio.client.controller.Controller
import com.gallavio.client.controller.ServerCaps
import com.gallavio.domain.service.ImageLoadOptions
import com.gallavio.util.Log
import io.reactivex.Maybe
import io.reactivex.Single
import java.util.concurrent.TimeUnit
import app.wiring.AppFactory

class AlveLinWorker constructor(
    context: Context,
    workerParams: WorkerParameters,
) : RxWorker(context, workerParams) {

    override fun createWork(): Single<Result> {
        // Once the server pushes this itself, every job with this worker's tag is cancelled, this
        // periodic one included, and success is returned so that nothing is retried.
        return if (AppFactory.createServerCapabilities().checkFeature(ServerCaps.Feature.POTD_PUSH_FROM_SERVER)) {
            Log.log("AlveLinWorker", { "POTD push from server available, unscheduling POTD work" })
            cancelWork(applicationContext)
            Single.just(Result.success())
        } else {
            Log.log("AlveLinWorker", { "Executing POTD work" })
            // Each empty case ends the chain early: a pending credential check (the filter drops
            // false), no record from getAlveLin, or a record already displayed. All of them fall
            // through to the success default below.
            Single.fromCallable {
                !Controller.getInstance().configuration.isCredCheckPending()
            }.filter { it }
                .flatMap {
                    AppFactory.createUploadHandler().getAlveLin()
                }
                .filter {
                    !it.displayed
                }.flatMapSingleElement {
                    // If loadBitmap completes empty, toSingle signals NoSuchElementException,
                    // which the onErrorReturn below turns into a retry.
                    loadImage(it.provider.guid.toString())
                        .toSingle()
                        .map {
                            Controller.getInstance().sourceState.showAlveLin(it)
                        }
                        .map { Result.success() }
                        .onErrorReturn {
                            // Only failures from loading or showing the image become a retry.
                            // Errors raised earlier, by fromCallable or getAlveLin, are not caught
                            // here.
                            Result.retry()
                        }
                }
                // No new picture (none, or already displayed): done, with nothing posted.
                .toSingle(Result.success())
        }
    }

    private fun cancelWork(context: Context): Operation {
        // The tag must match the one added in schedule, or cancelling would miss the periodic
        // request.
        return WorkManager.getInstance(context).cancelAllWorkByTag("AlveLinWorker")
    }

    private fun loadImage(guid: String): Maybe<Bitmap> {
        return AppFactory.createServiceProvider(applicationContext)
            .loadBitmap(
                thumbnailUrl(guid), ImageLoadOptions.create()
            )
    }

    private fun thumbnailUrl(guid: String): String =
        AppFactory.createImageUrlProvider().getThumbnailUrl(guid)

    companion object Companion {
        @JvmStatic
        fun schedule(context: Context) {
            Log.log("AlveLinWorker", { "Scheduling work" })
            val unit = TimeUnit.DAYS
            val instance = WorkManager.getInstance(context)
            instance.enqueueUniquePeriodicWork(
                "AlveLinWorker", ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequest.Builder(
                    AlveLinWorker::class.java, 1, unit
                )
                    .setInitialDelay(1, unit)
                    .addTag("AlveLinWorker")
                    .build()
            )
        }
    }
}
