/*
 * Saves a chosen subscription plan and reports the outcome to the user and to analytics.
 * startPlanUpdate logs a start event and runs the save on an IO thread behind a progress dialog.
 * Results come back on the main thread to handleUpdateSuccess or handleUpdateFailure. On success,
 * showDialog picks between an alert built by buildSuccessMessage and a toast followed by account
 * settings. progressId links showPleaseWait and dismissProgress.
 */
package app.subscription.update

import android.content.Intent
import android.os.Bundle
import analytics.monitor.AnalyticsMonitor
import app.analytics.AnalyticsHolder
import app.platform.ServiceLocator
import app.screen.PlansView
import app.screen.ScreenNavigator
import com.gallavio.analytics.constants.Event
import com.gallavio.client.controller.ChooseSubscriptionScreenController
import com.gallavio.client.controller.Controller
import com.gallavio.client.controller.Refreshable
import com.gallavio.subscription.model.Plan
import com.gallavio.util.DateUtils
import com.gallavio.util.LogUtils
import com.gallavio.util.StringUtils
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import messages.MessageLookup
import java.util.concurrent.Callable

/**
 * Open so a subclass can add a step before the save and then call startPlanUpdate on super; screen
 * and displayManager are protected for that use.
 */
open class DefaultSubscriptionPlanUpdate : SubscriptionUpdateView, Refreshable {
    protected val screen: PlansView
    private val subscriptionHandler: com.gallavio.client.account.SubscriptionHandler
    private val showDialog: Boolean
    private val controller: Controller
    protected val displayManager: ScreenNavigator
    private val localization: MessageLookup
    private val configuration: com.gallavio.client.configuration.Configuration
    private val analytics: AnalyticsMonitor

    /**
     * Id of the open progress dialog, or -1 when none is shown; dismissProgress resets it, so a
     * second dismiss does nothing.
     */
    private var progressId = -1

    /**
     * Apart from screen and handler, each dependency defaults to the Controller singleton or the
     * shared analytics monitor, and any of them can be passed in instead.
     */
    constructor(
        screen: PlansView,
        subscriptionHandler: com.gallavio.client.account.SubscriptionHandler,
        showDialog: Boolean = true,
        controller: Controller = Controller.getInstance(),
        displayManager: ScreenNavigator = Controller.getInstance().syncManager,
        localization: MessageLookup = Controller.getInstance().sourceManager,
        configuration: com.gallavio.client.configuration.Configuration = Controller.getInstance().configuration,
        analytics: AnalyticsMonitor = AnalyticsHolder.monitor,
    ) {
        this.screen = screen
        this.subscriptionHandler = subscriptionHandler
        this.showDialog = showDialog
        this.controller = controller
        this.displayManager = displayManager
        this.localization = localization
        this.configuration = configuration
        this.analytics = analytics
    }

    /**
     * This object is the Refreshable given to the app controller that starts login in
     * handleUpdateSuccess, so its refresh closes the plans screen.
     */
    override fun refresh() {
        screen.close()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // no op by default
    }

    override fun startPlanUpdate(plan: Plan, availablePlans: List<Plan>) {
        analytics.trackEvent(Event.SUBSCRIPTION_UPDATE_STARTED, PlanExtras.getExtras(plan))
        // The save runs on the IO scheduler, and the success and error callbacks below are
        // delivered on the main thread, where the UI calls are made.
        Single.fromCallable(Callable {
            subscriptionHandler.savePlan(plan)
        })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe(Consumer { showPleaseWait() })
            .doOnSuccess(Consumer { _ -> dismissProgress() })
            .doOnError(Consumer { _ -> dismissProgress() })
            .subscribe(
                Consumer { info -> handleUpdateSuccess(info, plan, availablePlans) },
                Consumer { error -> handleUpdateFailure(plan, error) },
            )
    }

    /**
     * Picks one of three localized templates; with a null info, or with no migration target and
     * not both plan and renewal set, the generic message is returned.
     */
    fun buildSuccessMessage(info: com.gallavio.client.account.SubscriptionHandler.SubscriptionInfo?, availablePlans: List<Plan>): String {
        var msgUpdateSucceeded = localization.getLanguage("choosesubscription_msgUpdateSucceeded")
        if (info != null) {
            // Example: migrateToPlan "gold" and a plan named "gold" with display name "Gold Plus"
            // gives the migration template with ${MIGRATETOPLAN} replaced by "Gold Plus"; with no
            // matching plan the raw "gold" is used.
            if (StringUtils.isNotEmpty(info.migrateToPlan)) {
                val migrateToPlan = info.migrateToPlan
                var planName = migrateToPlan
                val size = availablePlans.size
                var i = 0
                // The loop has no break, so when several plans share the name, the last one's
                // display name wins.
                while (i < size) {
                    val plan = availablePlans[i]
                    if (plan.name == migrateToPlan) {
                        planName = plan.displayname
                    }
                    i++
                }
                msgUpdateSucceeded = localization.getLanguage("choosesubscription_msgUpdateSucceeded_migratetoplan").replace(
                    "\${MIGRATETOPLAN}",
                    planName,
                )
            } else if (StringUtils.isNotEmpty(info.plan) && StringUtils.isNotEmpty(info.nextRenewal)) {
                val currentPlan = info.plan
                var planName = currentPlan
                val size = availablePlans.size
                var i = 0
                while (i < size) {
                    val plan = availablePlans[i]
                    if (plan.name == currentPlan) {
                        planName = plan.displayname
                    }
                    i++
                }
                msgUpdateSucceeded = localization.getLanguage("choosesubscription_msgUpdateSucceeded_plan").replace(
                    "\${PLAN}",
                    planName,
                )
                // If parsing or formatting throws, the error is logged, the plan name stays
                // substituted and the ${EXPIRATION_DATE} token stays in the text.
                try {
                    val renewalDate = DateUtils.parseDate(info.nextRenewal)
                    val renewDate = localization.formatShortDate(renewalDate.time.time)
                    msgUpdateSucceeded = msgUpdateSucceeded.replace(
                        "\${EXPIRATION_DATE}",
                        renewDate,
                    )
                } catch (e: Exception) {
                    LogUtils.error(TAG, { "Error trying to parse and write next renewal in message. Next renewal value: " + info.nextRenewal }, e)
                }
            }
        }
        return msgUpdateSucceeded
    }

    /**
     * Tracks completion and starts login again while a credential check is pending. It then shows
     * an alert whose OK closes the screen, or it posts a toast, closes the screen and opens
     * account settings.
     */
    private fun handleUpdateSuccess(info: com.gallavio.client.account.SubscriptionHandler.SubscriptionInfo?, plan: Plan, availablePlans: List<Plan>) {
        LogUtils.info(TAG) { "Subscription update succeeded" }
        analytics.trackEvent(Event.SUBSCRIPTION_UPDATE_COMPLETED, PlanExtras.getExtras(plan))
        if (configuration.isCredCheckPending()) {
            ServiceLocator.createDefaultAppController(screen, controller, this, ServiceLocator.getDialogManager()).startLogin()
        }
        if (showDialog) {
            ServiceLocator.getDialogManager().showAlert(
                screen,
                null,
                buildSuccessMessage(info, availablePlans),
                localization.getLanguage("dialog_ok"),
                Runnable { closeScreen() },
            )
        } else {
            var msg = localization.getLanguage("choosesubscription_msgUpdateSucceeded_sync")
            // This toast names the requested plan, not the plan or migration target reported in
            // info.
            msg = msg.replace("\${PLAN_NAME}", plan.getDisplayname())
            displayManager.postToast(msg)
            closeScreen()
            openAccountSettings()
        }
    }

    private fun handleUpdateFailure(plan: Plan, t: Throwable) {
        LogUtils.error(TAG, { "Subscription update failed" }, t)
        analytics.trackEvent(Event.SUBSCRIPTION_UPDATE_FAILED, PlanExtras.getExtras(plan))
        // ChooseSubscriptionScreenController maps the throwable to user text, and the plans screen
        // is not closed on failure.
        val message = ChooseSubscriptionScreenController.getErrorMessage(t)
        ServiceLocator.getDialogManager().showMessage(screen, message)
    }

    private fun showPleaseWait() {
        val msg = localization.getLanguage("message_please_wait")
        progressId = displayManager.showProgressDialog(screen, msg)
    }

    private fun dismissProgress() {
        if (progressId != -1) {
            displayManager.closeProgressDialog(screen, progressId)
            progressId = -1
        }
    }

    private fun closeScreen() {
        screen.close()
    }

    private fun openAccountSettings() {
        val bundle = Bundle()
        bundle.putInt("TABID", 1)
        displayManager.showScreenBundle(Controller.ScreenID.ACCOUNT_SETTINGS_SCREEN_ID, bundle)
    }

    companion object {
        private const val TAG = "DefaultSubscriptionPlanUpdate"
    }
}
