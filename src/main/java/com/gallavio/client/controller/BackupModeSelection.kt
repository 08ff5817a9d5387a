/*
 * Decides whether to offer the backup mode selection card and the backup-required prompt. It
 * combines remote config flags, local customization defaults, the account quota and the persisted
 * backup mode. Remote flags are read on every call and fall back to the customization defaults on
 * any error. The chosen mode and the required flag are written to the store by the setters and
 * read back by the getters, so storing any mode other than NONE hides the card.
 */
package com.gallavio.client.controller

import com.gallavio.client.customization.Customization
import com.gallavio.configuration.RemoteConfigKey
import com.gallavio.selectdevicebackup.SelectDeviceBackupViewState
import com.gallavio.util.LogUtils
import com.google.firebase.crashlytics.FirebaseCrashlytics
import account.Quota
import app.store.Store
import functional.Supplier
import remoteconfig.RemoteConfigProvider

class BackupModeSelection(
    private val customization: Customization,
    private val store: Store,
    private val remoteConfig: RemoteConfigProvider,
    private val unprotectedItemsNotifier: UnprotectedItemsNotifier
) {

    private object BackupModeCardErrorSupplier : Supplier<String> {
        override fun get() = "Failed to read remote configuration for backup mode selection card"
    }

    private object BackupModeErrorSupplier : Supplier<String> {
        override fun get() = "Failed to read remote configuration for backup mode selection"
    }

    private fun hasUnprotectedSource(): Boolean {
        // Looks up one sync source by its numeric id and asks the notifier whether it holds
        // unprotected items.
        val source = Controller.getInstance().connector.getSyncSource(2048)
        return unprotectedItemsNotifier.sourceHasUnprotectedItems(source)
    }

    /**
     * Nothing stored counts as NONE, so the mode is unselected until setBackupMode is called.
     */
    private fun isBackupModeSelected(): Boolean =
        backupMode() != SelectDeviceBackupViewState.BackupMode.NONE

    /**
     * Reads false until setBackupRequired has written a value.
     */
    private fun isBackupRequired(): Boolean =
        store.getOrDefault(
            STORE_KEY_BACKUP_REQUIRED,
            Boolean::class.java,
            false
        )

    // The customization threshold is given in megabytes
    private fun hasEnoughQuota(quota: Quota): Boolean =
        quota.used < (customization.backupModeCardThresholdInMb * 1024L * 1024L)

    fun backupMode(): SelectDeviceBackupViewState.BackupMode =
        store.getOrDefault(
            STORE_KEY_BACKUP_MODE_SELECTED,
            SelectDeviceBackupViewState.BackupMode::class.java,
            SelectDeviceBackupViewState.BackupMode.NONE
        )

    /**
     * The operands short-circuit left to right, so the quota and sync-source checks run only when
     * the remote card flag is on and no mode is chosen. With a threshold of 500, quota.used must
     * be below 524,288,000.
     */
    fun canShowCard(accountQuota: Quota): Boolean =
        isCardEnabled()
            && !isBackupModeSelected()
            && hasEnoughQuota(accountQuota)
            && hasUnprotectedSource()

    /**
     * Needs both the selection flag, remote or default, and the stored required flag.
     */
    fun shouldShowBackupRequired(): Boolean =
        isSelectionEnabled() && isBackupRequired()

    fun entryLimitFraction(): Double {
        // Converts a percentage to a fraction, so 25 becomes 0.25; the 100.0 literal keeps the
        // division in floating point.
        return customization.smartBackupThresholdPercentage / 100.0
    }

    fun isCardEnabled(): Boolean {
        // Nothing is cached, so each call reads remote config again. Any Throwable is recorded and
        // logged, and the customization default is returned instead.
        return try {
            remoteConfig.getBoolean(RemoteConfigKey.BackupModeSelectionCardEnabled.key)
        } catch (t: Throwable) {
            FirebaseCrashlytics.getInstance().recordException(t)
            LogUtils.logError(
                "BackupModeSelectionCustomization",
                BackupModeCardErrorSupplier,
                t
            )
            customization.isBackupModeSelectionCardEnabledByDefault
        }
    }

    fun isSelectionEnabled(): Boolean {
        // Uses the same fallback as isCardEnabled, with its own key, default and log message.
        return try {
            remoteConfig.getBoolean(RemoteConfigKey.BackupModeSelectionEnabled.key)
        } catch (t: Throwable) {
            FirebaseCrashlytics.getInstance().recordException(t)
            LogUtils.logError(
                "BackupModeSelectionCustomization",
                BackupModeErrorSupplier,
                t
            )
            customization.isBackupModeSelectionEnabledByDefault
        }
    }

    /**
     * The stored value is what backupMode() returns later; storing NONE makes the card eligible
     * again.
     */
    fun setBackupMode(value: SelectDeviceBackupViewState.BackupMode) {
        store.put(
            STORE_KEY_BACKUP_MODE_SELECTED,
            value
        )
    }

    /**
     * The stored flag feeds shouldShowBackupRequired() together with the selection flag.
     */
    fun setBackupRequired(changed: Boolean) {
        store.put(
            STORE_KEY_BACKUP_REQUIRED,
            changed
        )
    }

    companion object {
        private const val STORE_KEY_BACKUP_MODE_SELECTED = "STORE_KEY_BACKUP_MODE_SELECTED"
        private const val STORE_KEY_BACKUP_REQUIRED = "STORE_KEY_BACKUP_REQUIRED"
    }
}
