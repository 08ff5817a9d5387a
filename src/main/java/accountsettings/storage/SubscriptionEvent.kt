package accountsettings.storage

import account.ItemDetails
import account.Quota
import com.gallavio.analytics.constants.Event
import com.gallavio.subscription.model.Plan
import common.Optional

sealed class SubscriptionEvent {
    object Opened : SubscriptionEvent()

    object Refreshed : SubscriptionEvent()

    object Reset : SubscriptionEvent()

    object Closed : SubscriptionEvent()

    object Loading : SubscriptionEvent()

    object Retried : SubscriptionEvent()

    /**
     * The plan is Optional, so cancellation can start with no plan present.
     */
    data class StartCancelSubscription(
        val plan: Optional<Plan>
    ) : SubscriptionEvent()

    /**
     * Data class, so two loads with equal quota, plans, subscriptions and flags compare equal.
     */
    data class DataAvailable(
        val accountQuota: Quota,
        val plans: List<Plan>,
        val currentSubscription: ItemDetails,
        val subscriptionHistory: List<ItemDetails>,
        val upgradeVisible: Boolean,
        val terminateVisible: Boolean
    ) : SubscriptionEvent()

    data class Error(val throwable: Throwable) : SubscriptionEvent()

    data class Analytics(val event: Event) : SubscriptionEvent()
}
