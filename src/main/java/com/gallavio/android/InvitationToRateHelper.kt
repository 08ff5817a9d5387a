/*
 * Decides whether to ask the user for an in-app Play Store review and, when one is due, runs the
 * Play Core review flow. checkAndShowRateDialog reads timestamps from the shared Controller
 * configuration and records the install time on the first run. It calls requestReviewFlow only
 * when at least 7 days have passed since install and at least 90 since the last prompt.
 * requestReviewFlow is asynchronous: the last-shown timestamp is written inside its completion
 * callback, after checkAndShowRateDialog has already returned. Each path through
 * checkAndShowRateDialog ends with notifyConfigurationChanged.
 */
package com.gallavio.android

import android.app.Activity
import com.gallavio.client.controller.Controller
import com.gallavio.util.Log
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import functional.Supplier

class InvitationToRateHelper(private val activity: Activity) {
    /**
     * Start the full sequence, checking if enough time has passed since first launch and
     * since last prompt.
     */
    fun checkAndShowRateDialog() {
        Log.info(TAG, RateDialogCheckMessage)
        val now = System.currentTimeMillis()
        var firstLaunchTime: Long = Controller.getInstance().configuration.installTimestamp
        Log.info(TAG, Supplier<String> {
            "Current time is $now time of first launch is $firstLaunchTime"
        })
        // A value of 0 means no install time is stored yet. The current time is saved so the 7-day
        // count starts from this call.
        if (firstLaunchTime == 0L) {
            Log.info(TAG, FirstLaunchMessage)
            firstLaunchTime = now
            Controller.getInstance().configuration.installTimestamp = firstLaunchTime
        }
        // Integer division by 86,400,000 ms per day rounds down; for example, 10.5 days of
        // milliseconds gives 10.
        val daysAfterInstallation = (now - firstLaunchTime) / (1000 * 60 * 60 * 24)
        var daysAfterLastDialogTriggered = 90L // set a initial high value
        // With no stored prompt time, the default of 90 already meets the threshold, so only the
        // install age decides.
        if (Controller.getInstance().configuration.inAppRateLastShown > 0) {
            daysAfterLastDialogTriggered =
                (now - Controller.getInstance().configuration.inAppRateLastShown) /
                        (1000 * 60 * 60 * 24)
        }
        Log.info(TAG, Supplier<String> {
            "Days after first launch $daysAfterInstallation , " +
                    "${Controller.getInstance().configuration.inAppRateLastShown} days after last dialog triggered " +
                    "$daysAfterLastDialogTriggered"
        })

        // Enough days since first launch and since last prompt:
        // write configuration values and display the dialog.
        if (daysAfterInstallation >= 7 && daysAfterLastDialogTriggered >= 90) {
            Log.info(TAG, RatingDialogShownMessage)
            // Starts the asynchronous request and returns at once. inAppRateLastShown is not
            // updated until the callback reports success.
            requestReviewFlow()
            // When the do-not-show-again flag is set, the launch counter is reset to 0 before
            // notifying.
            if (Controller.getInstance().configuration.isRateDontShowAgain) {
                Controller.getInstance().configuration.rateLaunchesSincePrompt = 0
                Controller.getInstance().configuration.notifyConfigurationChanged()
            } else {
                Controller.getInstance().configuration.notifyConfigurationChanged()
            }
        } else {
            Log.info(TAG, RatingDialogSkippedMessage)
            Controller.getInstance().configuration.notifyConfigurationChanged()
        }
    }

    private fun requestReviewFlow() {
        var reviewInfo: ReviewInfo?
        val manager: ReviewManager = ReviewManagerFactory.create(activity)
        Log.info(TAG, ReviewRequestMessage)
        // The Task completes later on its own. The listener below is the only place reviewInfo is
        // assigned or read.
        val request: Task<ReviewInfo> = manager.requestReviewFlow()
        request.addOnCompleteListener(object : OnCompleteListener<ReviewInfo> {
            override fun onComplete(task: Task<ReviewInfo>) {
                if (task.isSuccessful) {
                    Log.info(TAG, ReviewRequestSuccessMessage)
                    // We can get the ReviewInfo object
                    reviewInfo = task.result
                    if (reviewInfo != null) {
                        // getActivity supplies the Activity that the review UI attaches to. The
                        // three listeners only log the outcome.
                        val flow = manager.launchReviewFlow(getActivity(), reviewInfo!!)
                        flow.addOnSuccessListener(ReviewSuccessListener)
                        flow.addOnFailureListener(ReviewFailureListener)
                        flow.addOnCompleteListener(ReviewCompleteListener)
                    }
                    // Store the last rate prompt timestamp
                    Controller.getInstance().configuration.inAppRateLastShown = System.currentTimeMillis()
                    // Runs on every successful request, even when task.result was null and no flow
                    // was launched, so the 90-day wait restarts either way.
                    Controller.getInstance().configuration.notifyConfigurationChanged()
                } else {
                    // On failure nothing is stored, so the next check can prompt again.
                    Log.warn(
                        TAG,
                        ReviewRequestFailedMessage
                    )
                    // There was some problem, log or handle the error code.
                    reviewInfo = null
                }
            }
        })
    }

    /**
     * Request a review to Google Play.
     */
    fun requestReview() {
        // Skips the day checks and leaves the install time untouched. The last-shown time is still
        // recorded when the request succeeds.
        requestReviewFlow()
    }

    fun getActivity(): Activity {
        return activity
    }

    private companion object {
        const val TAG = "InvitationToRate"
        val ReviewRequestMessage = Supplier<String> {
            "Requesting review flow"
        }
        val ReviewRequestSuccessMessage = Supplier<String> {
            "Review flow request was successful, can be displayed"
        }
        val ReviewRequestFailedMessage = Supplier<String> {
            "Review flow request was unsuccessful, it can be displayed. Ignoring for now"
        }
        val RateDialogCheckMessage = Supplier<String> {
            "Checking if we should show the rate dialog"
        }
        val FirstLaunchMessage = Supplier<String> {
            "This is the first launch"
        }
        val RatingDialogShownMessage = Supplier<String> {
            "Rating dialog will be displayed"
        }
        val RatingDialogSkippedMessage = Supplier<String> {
            "Rating dialog will NOT be displayed now"
        }
        /**
         * These listeners are stateless companion objects, shared by every instance and registered
         * on each launched flow.
         */
        private val ReviewSuccessListener: OnSuccessListener<Void?> = object : OnSuccessListener<Void?> {
            override fun onSuccess(v: Void?) {
                Log.info(TAG, Supplier<String> {
                    "addOnSuccessListener $v"
                })
            }
        }
        private val ReviewFailureListener: OnFailureListener =
            object : OnFailureListener {
                override fun onFailure(e: Exception) {
                    Log.info(TAG, Supplier<String> {
                        "addOnFailureListener $e"
                    })
                }
            }
        private val ReviewCompleteListener: OnCompleteListener<Void?> = object : OnCompleteListener<Void?> {
            override fun onComplete(it: Task<Void?>) {
                Log.info(TAG, Supplier<String> {
                    "addOnCompleteListener $it"
                })
            }
        }
    }
}
