/*
 * Decides in the background whether to show the ZalleRia prompt and passes the answer to the
 * controller's source state. scheduleWork queues a single delayed run. When it runs,
 * observeEligibility yields true only if the visibility rules pass and no credential check is
 * pending. doWork then re-reads the cached emails and reports whether a validation is pending.
 */
package com.gallavio.android.work.zalleria

import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker.Result
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.gallavio.android.AndroidCustomization
import com.gallavio.android.AppInitializer
import com.gallavio.client.controller.Controller
import com.gallavio.dal.profile.ProfileFieldsSource
import app.zalleria.DefaultZalleRiaCustomization
import app.zalleria.ZalleRiaVisibility
import io.reactivex.Maybe
import app.wiring.AppFactory
import java.util.concurrent.TimeUnit

class ZalleRiaNotificationWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    /**
     * Returns success right after subscribing, so the Result never reflects whether the check ran
     * or what it found. If eligibility ends empty, or any step errors and onErrorComplete swallows
     * it, the source state is left unchanged.
     */
    override fun doWork(): Result {
        observeEligibility(applicationContext)
            .flatMapObservable { AppFactory.createSyncCapabilities(applicationContext).getCachedEmails() }
            .firstElement()
            .map { ZalleRiaVisibility.hasPendingValidation(it) }
            .onErrorComplete()
            .subscribe { showZalleRia ->
                Controller.getInstance().sourceState.showZalleRia(showZalleRia)
            }
        return Result.success()
    }

    companion object {
        /**
         * Emits at most one value, always true; a false from the visibility transformer or a
         * pending credential check ends it empty. The login check runs only after a true value,
         * and the upstream work is subscribed on the io scheduler.
         */
        @JvmStatic
        fun observeEligibility(context: Context): Maybe<Boolean> =
            AppFactory.createSyncCapabilities(context).getCachedEmails()
                .compose(
                    ZalleRiaVisibility.createVisibilityTransformer(
                        DefaultZalleRiaCustomization(
                            AndroidCustomization(context), profileFieldsRepository()
                        )
                    )
                )
                .firstElement()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .filter { it }
                .filter { isUserLoggedIn() }

        /**
         * The fixed unique name with REPLACE means each call cancels any pending run and restarts
         * the delay, which is read in minutes from the customization.
         */
        @JvmStatic
        fun scheduleWork(context: Context) {
            val themeId = Controller.getInstance().customization.emailInvitationInitialDelayMinutes
            WorkManager.getInstance(context).enqueueUniqueWork(
                "ZalleRiaNotificationWorker",
                ExistingWorkPolicy.REPLACE,
                OneTimeWorkRequest.Builder(ZalleRiaNotificationWorker::class.java)
                    .addTag("ZalleRiaNotificationWorker")
                    .setInitialDelay(themeId.toLong(), TimeUnit.MINUTES)
                    .build()
            )
        }

        private fun profileFieldsRepository(): ProfileFieldsSource =
            AppInitializer.getInstance().controller.profile

        private fun isUserLoggedIn(): Boolean {
            val configuration = AppInitializer.getInstance().controller.configuration
            return !configuration.isCredCheckPending
        }
    }
}
