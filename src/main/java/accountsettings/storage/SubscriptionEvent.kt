/*
 * Sealed set of storage-screen results: most are singleton signals, while four data classes carry
 * the plan to cancel, loaded account data, an error or an analytics event.
 */
package accountsettings.storage

import account.ItemDetails
import account.Quota
import com.gallavio.analytics.constants.Event
import com.gallavio.subscription.model.Plan
import common.Optional

sealed class AccountSettingsStorageResult {
    object SubscriptionCancelled : AccountSettingsStorageResult()

    object Refreshed : AccountSettingsStorageResult()

    object EmptyTrashConfirmation : AccountSettingsStorageResult()

    object TrashEmptied : AccountSettingsStorageResult()

    object Loading : AccountSettingsStorageResult()

    object Retried : AccountSettingsStorageResult()

    /**
     * The plan is an Optional, so this result can carry no plan at all.
     */
    data class StartCancelSubscription(
        val plan: Optional<Plan>
    ) : AccountSettingsStorageResult()

    /**
     * Visibility flags travel with the data, so one result decides both upgrade and terminate
     * options.
     */
    data class DataAvailable(
        val accountQuota: Quota,
        val plans: List<Plan>,
        val currentSubscription: ItemDetails,
        val subscriptionHistory: List<ItemDetails>,
        val upgradeVisible: Boolean,
        val terminateVisible: Boolean
    ) : AccountSettingsStorageResult()

    data class Error(val throwable: Throwable) : AccountSettingsStorageResult()

    data class Analytics(val event: Event) : AccountSettingsStorageResult()
}
