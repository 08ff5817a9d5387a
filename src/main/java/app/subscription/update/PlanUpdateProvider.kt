/*
 * Supplies a SubscriptionUpdateView for a payment system name, plus a default one.
 */
package app.subscription.update

interface PlanUpdateProvider {
    fun getUpdateView(paymentSystem: String): SubscriptionUpdateView
    val defaultUpdateView: SubscriptionUpdateView
}
