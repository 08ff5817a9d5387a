/*
 * Starts a plan update; onActivityResult does nothing unless an implementation overrides it.
 */
package app.subscription.update

import android.content.Intent
import com.gallavio.subscription.model.Plan

interface SubscriptionUpdateView {
    fun startPlanUpdate(plan: Plan, availablePlans: List<Plan>)
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) = Unit
}
