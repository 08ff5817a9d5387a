/*
 * Holds one immutable snapshot of the storage settings screen: size and usage strings, a usage
 * percentage, visibility flags, optional active and inactive subscription entries and optional
 * messages. Every field has a default of false, an empty string, zero or an absent optional.
 */
package accountsettings.storage

import common.Optional

data class AccountSettingsStorageViewState(
    val loading:                 Boolean                           = false,
    val subscriptionSize:        String                            = "",
    val subscriptionPercentage:  Int                               = 0,
    val progressVisible:         Boolean                           = false,
    val subscriptionSizeUsed:    String                            = "",
    val subscriptionTrashUsed:   String                            = "",
    val upgradeVisible:          Boolean                           = false,
    val terminateVisible:        Boolean                           = false,
    val activeSubscription:      Optional<SubscriptionViewState>   = Optional.empty(),
    val unactiveSubscription:    Optional<SubscriptionViewState>   = Optional.empty(),
    val terminateStatusMessage:  Optional<String>                  = Optional.empty(),
    val infoUpgradeMessage:      Optional<String>                  = Optional.empty()
) {
    /**
     * Keeps every other field unchanged, so the values already shown stay in place while loading
     * is true.
     */
    fun asLoading(): AccountSettingsStorageViewState {
        return copy(loading = true)
    }

    /**
     * The expiration is optional, so an entry can be shown without any expiration text.
     */
    data class SubscriptionViewState(
        val isActive:    Boolean,
        val title:       String,
        val expiration:  Optional<String>,
    )

    companion object {
        /**
         * Same as calling the constructor with every default: not loading, empty strings, zero
         * percentage and no optionals.
         */
        fun empty(): AccountSettingsStorageViewState
            = AccountSettingsStorageViewState()
    }
}
