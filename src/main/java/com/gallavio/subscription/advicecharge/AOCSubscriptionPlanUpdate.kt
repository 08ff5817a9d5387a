package com.gallavio.subscription.advicecharge

import analytics.monitor.AnalyticsMonitor
import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.gallavio.analytics.constants.Event
import com.gallavio.client.controller.Controller
import com.gallavio.platform.DialogManager
import com.gallavio.subscription.model.Plan
import com.gallavio.util.LogUtils
import messages.MessageLookup
import app.screen.ScreenNavigator
import app.screen.ScreenView
import app.subscription.update.SubscriptionUpdateView
import functional.Supplier
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.IOException

/**
 * AOC initiated plan update controller, main responsibilities:
 *
 * — Communicating with SAPI to get the payment `URL` and loading it in a web view
 * — Checking the change plan status with the transaction id returned by the web view
 *
 * It should hide as well all the details about the AOC functionality behind the straight forward
 * interface [SubscriptionUpdateView].
 *
 * @property fromScreen the current visible screen view.
 * @property paymentUrlProvider payment url provider API.
 * @property changePlanStatusCheck change plan status check API.
 * @property displayManager the display manager helper.
 * @property dialogManager the dialog manager helper.
 * @property localization the localization messages helper.
 * @property analytics for track the relative events.
 */
open class AOCSubscriptionPlanUpdate(
    private val fromScreen: ScreenView,
    private val paymentUrlProvider: PaymentUrlSource,
    private val changePlanStatusCheck: ChangePlanStatusSource,
    private val displayManager: ScreenNavigator,
    private val dialogManager: DialogManager,
    private val localization: MessageLookup,
    private val analytics: AnalyticsMonitor
) : SubscriptionUpdateView {

    // region private properties
    private var plan: Plan? = null
    /**
     * Set from the value returned when the progress is shown. NO_ID means nothing was shown, so
     * hideProgress closes nothing.
     */
    private var progressDialogId = NO_ID
    // endregion

    // region  SubscriptionUpdateView methods implementation

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only results from the web view screen are handled, matched by the ordinal of its screen
        // id.
        if (requestCode == Controller.ScreenID.WEB_VIEW_SCREEN_ID.ordinal) {
            // Local copy keeps a non-null plan for the lambdas below even if the field is changed
            // later.
            val currentPlan = plan
            // A cancelled result, no plan started, or a missing intent or URL is dropped silently,
            // with no failure tracked.
            if (resultCode == Activity.RESULT_OK && currentPlan != null && data != null) {
                val resultUrl = data.getStringExtra("RESULT_URL")
                if (resultUrl != null) {
                    val resultUri = Uri.parse(resultUrl)
                    // Same parameter name that paymentUrlRetrieved passes to the web view as
                    // PARAM_CALLBACK.
                    val transactionId = resultUri.getQueryParameter(paymentUrlProvider.getTransactionIdParam())
                    if (transactionId != null) {
                        // Progress shows on subscribe and is hidden on either outcome before the
                        // result or error handler runs.
                        changePlanStatusCheck.checkChangePlanStatus(currentPlan, transactionId)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .doOnSubscribe { showProgressDialog() }
                            .doOnSuccess { hideProgress() }
                            .doOnError { hideProgress() }
                            .subscribe(
                                { result -> handleStatusResult(currentPlan, result) },
                                { error -> handleStatusError(currentPlan, error) }
                            )
                    } else {
                        // A result URL without a transaction id is tracked as a failed update, but
                        // no toast is shown.
                        trackUpdateFailure(currentPlan)
                    }
                }
            }
        }
    }

    /**
     * Hits the payment url provider endpoint to start the payment flow.
     *
     * @param plan the new [Plan] we want to upgrade.
     * @param availablePlans available [Plan]s for the account.
     */
    override fun startPlanUpdate(plan: Plan, availablePlans: List<Plan>) {
        // Stored so onActivityResult can link the web view result to this plan. A later call
        // replaces it.
        this.plan = plan
        // The start event is sent before the URL request, so it is tracked even when the request
        // fails.
        analytics.trackEvent(Event.SUBSCRIPTION_UPDATE_STARTED, buildPlanEvent(plan))
        val singleObservable = paymentUrlProvider.getPaymentUrl(plan)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { showProgressDialog() }
            .doOnSuccess { hideProgress() }
            .doOnError { hideProgress() }

        singleObservable.subscribe(
            ::paymentUrlRetrieved,
            { error -> handlePaymentUrlError(plan, error) }
        )
    }
    // endregion

    private fun handleStatusError(plan: Plan, error: Throwable) {
        LogUtils.logError(
            TAG,
            ChangePlanStatusMessage,
            error
        )

        // Only IOException gets the network message. Any other error, SAPIException included, gets
        // the generic one.
        val errorMessageId =
            if (error is IOException) {
                // Network error
                "subscription_plan_update_status_retrieval_failed__network_error"
            } else {
                // Generic error
                "subscription_plan_update_status_retrieval_failed__generic_error"
            }
        // Show a toast with the error message
        displayManager.showToast(localization.getMessage(errorMessageId))
        // Track event of subscription plan change error
        analytics.trackEvent(Event.SUBSCRIPTION_UPDATE_FAILED, buildPlanEvent(plan))
    }

    private fun handleStatusResult(plan: Plan, result: ChangePlanStatus) {
        when (result) {
            // If transaction was successful, user should be upgraded. Show dialog if plan change
            // was successful.
            is ChangePlanStatus.Success -> showSuccessPopup(plan)

            // If the transaction was not successful, show the appropriate error.
            is ChangePlanStatus.Failure -> showStatusFailure(plan, result.code)
        }
    }

    private fun showStatusFailure(plan: Plan, code: String?) {
        // The code is null when the status response carried neither data nor error.
        displayManager.showToast(
            localization.getErrorMessage(code, "subscription_plan_update")
        )

        analytics.trackEvent(Event.SUBSCRIPTION_UPDATE_FAILED, buildPlanEvent(plan))
    }

    private fun showSuccessPopup(plan: Plan) {
        // The completed event is tracked before the dialog is shown, whatever the user then does.
        analytics.trackEvent(Event.SUBSCRIPTION_UPDATE_COMPLETED, buildPlanEvent(plan))
        val alertConfig = DialogManager.AlertConfig().apply {
            this.title =
                localization.getMessage("subscription_plan_update_succeeded_popup_title")
            this.message =
                localization.getMessage("subscription_plan_update_succeeded_popup_message")
            this.positiveLabel =
                localization.getMessage("subscription_plan_update_succeeded_popup_option_ok")
            // OK closes the screen that started the flow, not only the dialog.
            this.positiveAction =
                Runnable { displayManager.closeScreen(fromScreen) }
            this.cancelable = false
        }

        dialogManager.showDialog(fromScreen, alertConfig)
    }

    private fun hideProgress() {
        if (progressDialogId != NO_ID) {
            displayManager.closeProgressDialog(fromScreen, progressDialogId)
        }
    }

    private fun showProgressDialog() {
        progressDialogId =
            displayManager.showProgressDialog(fromScreen, localization.getMessage("message_please_wait"))
    }

    private fun handlePaymentUrlError(plan: Plan, error: Throwable) {
        LogUtils.logError(
            TAG,
            PaymentUrlErrorMessage,
            error
        )

        val errorMessageId =
            if (error is IOException) {
                // Network error
                "subscription_plan_update_payment_url_retrieval_failed__network_error"
            } else {
                // Generic error
                "subscription_plan_update_payment_url_retrieval_failed__generic_error"
            }

        // Show a toast with the error message
        displayManager.showToast(localization.getMessage(errorMessageId))
        // Track event of subscription plan change error
        analytics.trackEvent(Event.SUBSCRIPTION_UPDATE_FAILED, buildPlanEvent(plan))
    }

    /**
     * Open the payment URL in a Web View.
     *
     * @param paymentUrl the URL to be opened.
     */
    private fun paymentUrlRetrieved(paymentUrl: String) {
        // The web view gets the URL to load and the query parameter name to look for in the result
        // URL.
        val params = mapOf(
            "PARAM_URL" to paymentUrl,
            "PARAM_CALLBACK" to paymentUrlProvider.getTransactionIdParam()
        )

        displayManager.showScreenOnActivity(
            Controller.ScreenID.WEB_VIEW_SCREEN_ID,
            fromScreen.screenActivity,
            params
        )
    }

    private fun trackUpdateFailure(plan: Plan) {
        analytics.trackEvent(Event.SUBSCRIPTION_UPDATE_FAILED, buildPlanEvent(plan))
    }

    companion object {
        private const val TAG: String = "AOCSubscriptionPlanUpdate"
        /**
         * Marks that no progress dialog id is held.
         */
        private const val NO_ID = -1

        private object ChangePlanStatusMessage : Supplier<String> {
            override fun get(): String = "Failed to retrieve change plan status"
        }

        private object PaymentUrlErrorMessage : Supplier<String> {
            override fun get(): String = "Failed to retrieve payment url"
        }
    }
}
