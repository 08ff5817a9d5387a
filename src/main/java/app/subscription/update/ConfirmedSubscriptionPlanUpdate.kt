/*
 * Delays a plan change until the user accepts a confirmation screen. startPlanUpdate stores the
 * request and opens that screen with the plan as an extra. onActivityResult then passes the stored
 * plan to the parent's save flow, which on success shows a toast, not an alert.
 */
package app.subscription.update

import android.app.Activity
import android.content.Intent
import app.screen.PlansView
import com.gallavio.client.account.SubscriptionHandler
import com.gallavio.client.controller.Controller
import com.gallavio.subscription.model.Plan

class ConfirmedSubscriptionPlanUpdate(
    screen: PlansView,
    subscriptionHandler: SubscriptionHandler,
) : DefaultSubscriptionPlanUpdate(screen, subscriptionHandler, showDialog = false) {

    private var pendingRequest: PendingRequest? = null

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val confirmationScreenId = Controller.ScreenID.SUBSCRIPTION_PLAN_UPDATE_CONFIRMATION_SCREEN_ID.ordinal
        // Only an OK result carrying the confirmation screen's ordinal as request code saves the
        // plan; a cancel leaves the plan unsaved.
        if (requestCode == confirmationScreenId && resultCode == Activity.RESULT_OK) {
            pendingRequest?.let { request ->
                super.startPlanUpdate(request.plan, request.availablePlans)
            }
        }
    }

    override fun startPlanUpdate(plan: Plan, availablePlans: List<Plan>) {
        // Only the latest request is kept, and a second call before the result replaces the first.
        pendingRequest = PendingRequest(plan, availablePlans)

        val extras = mapOf(
            "EXTRA_PLAN" to plan,
        )

        displayManager.showScreenWithArgs(
            Controller.ScreenID.SUBSCRIPTION_PLAN_UPDATE_CONFIRMATION_SCREEN_ID,
            screen,
            extras,
        )
    }

    private data class PendingRequest(
        val plan: Plan,
        val availablePlans: List<Plan>,
    )
}
