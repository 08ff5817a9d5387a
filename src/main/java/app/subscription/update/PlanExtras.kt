/*
 * Turns a Plan into analytics extras holding its name, payment type, currency and price; getExtras
 * is the static entry used for the update started, completed and failed events.
 */
package app.subscription.update

import analytics.monitor.AnalyticsExtras
import com.gallavio.analytics.constants.ExtraKey
import com.gallavio.subscription.model.Plan

object PlanExtras {
    @JvmStatic
    fun getExtras(plan: Plan): AnalyticsExtras {
        return plan.toAnalyticsExtras()
    }

    private fun Plan.toAnalyticsExtras(): AnalyticsExtras =
        AnalyticsExtras().apply {
            putString(ExtraKey.PLAN_NAME, name)
            putString(ExtraKey.PLAN_PAYMENT_TYPE, paymentType)
            putString(ExtraKey.PLAN_CURRENCY, currency)
            putString(ExtraKey.PLAN_PRICE, price?.toString())
        }
}
