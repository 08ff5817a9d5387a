package com.gallavio.transfer

/**
 * Status of a transfer queue as shown by the transfer views and notifications.
 */
enum class TransferStatus {
    Idle, Pending, Running, Validating, Paused, AutoPaused, Failed,
    TermsAndConditionsNotAccepted, MandatoryEmailNotSet, NeedWifi, NoConnection, Roaming,
    NeedStorage, NeedStorageNoUpgrade
}
