/*
 * Sealed set of seven data-free storage-screen actions; each is a singleton object, so actions
 * compare by identity and a when can cover all.
 */
package accountsettings.storage

sealed class AccountSettingsStorageAction {
    object LoadData : AccountSettingsStorageAction()
    object UpdateData : AccountSettingsStorageAction()
    object ShowSubscriptions : AccountSettingsStorageAction()
    object StartCancelCurrentSubscription : AccountSettingsStorageAction()
    object CancelCurrentSubscription : AccountSettingsStorageAction()
    object StartEmptyTrash : AccountSettingsStorageAction()
    object Closed : AccountSettingsStorageAction()
}
