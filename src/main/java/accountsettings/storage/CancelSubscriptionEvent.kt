/*
 * Sealed set of cancel-subscription events, so a when can cover all; five are singletons, and two
 * carry a message or throwable.
 */
package accountsettings.storage

sealed class CancelSubscriptionEvent {
    object Requested : CancelSubscriptionEvent()

    object NoOp : CancelSubscriptionEvent()

    data class Confirmation(val message: String) : CancelSubscriptionEvent()

    object Confirmed : CancelSubscriptionEvent()

    object Dismissed : CancelSubscriptionEvent()

    object Loading : CancelSubscriptionEvent()

    data class Failure(val throwable: Throwable) : CancelSubscriptionEvent()
}
