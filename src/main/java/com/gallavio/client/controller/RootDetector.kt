/*
 * When the dialog is enabled, runs the root check on the IO scheduler, reports the result to
 * analytics and shows the dialog on the main thread only when the device is rooted. Failures in
 * the check or in the stream go to the non-fatal error handler instead of propagating.
 */
package com.gallavio.client.controller

import app.platform.ServiceLocator
import app.screen.ScreenView
import io.reactivex.Single
import java.util.concurrent.Callable

class RootDetector(
    private val repository: RootCheck,
    private val dialog: RootDetectionDialog,
    private val rootAnalytics: RootStatusReporter,
    private val errorHandler: NonFatalErrorHandler
) {

    /**
     * A check that throws is reported and treated as not rooted, so no analytics value is recorded
     * and no dialog follows.
     */
    private fun detectRoot(): Boolean {
        return try {
            repository.isRooted().also { rooted ->
                rootAnalytics.report(rooted)
            }
        } catch (t: Throwable) {
            errorHandler.report(t)
            false
        }
    }

    // Checks off the main thread and shows the dialog only when the device is rooted
    fun checkInBackground() {
        // When the dialog is disabled, the root scan is skipped entirely.
        if (dialog.isEnabled()) {
            // filter turns a false result into an empty Maybe, so the success callback runs only
            // for a rooted device.
            Single.fromCallable(Callable { detectRoot() })
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .filter { it }
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe({ dialog.show() },
                    { t -> errorHandler.report(t) })
        }
    }

    companion object {
        @JvmStatic
        fun create(screen: ScreenView): RootDetector {
            var repository: RootCheck = com.gallavio.client.controller.RootDetectionRepository(
                screen.screenActivity
            )
            // The RootBeer-based check is wrapped in CachedRootDetector before it is handed to the
            // detector.
            repository = com.gallavio.client.controller.CachedRootDetector(repository)
            return RootDetector(
                repository,
                RootDetectionDialog(screen),
                RootDetectionAnalytics(),
                ServiceLocator.createNonFatalError("RootDetector", null)
            )
        }
    }
}
