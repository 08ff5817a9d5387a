/*
 * Applies a chosen backup mode. It derives an import mode from the mode and the quota, and stores
 * it in the gallery plugin's config. It then updates the backup mode settings and starts the first
 * scan. STANDARD with a limited quota gets a Smart import with a computed threshold.
 */
package selectbackup

import account.Quota
import app.sync.refresh.RefreshablePlugin
import com.gallavio.client.controller.BackupModeSelection
import com.gallavio.client.source.scanner.ImportMode
import com.gallavio.selectdevicebackup.SelectDeviceBackupViewState.BackupMode
import com.gallavio.uploadall.ImportRunner
import io.reactivex.disposables.Disposable

class DefaultBackupModeApplier(
    private val backupModeSelectionCustomization: BackupModeSelection,
    private val gallery: RefreshablePlugin,
    private val importer: ImportRunner
): BackupModeApplier
{
    private fun importDisposable(): Disposable = importer.startFirstScan()

    // Scales the quota by the configured fraction, truncates it to Long, then subtracts used and
    // soft-deleted space. For example, quota 1000, fraction 0.8, used 300 and softDeleted 100 give
    // 800 - 300 - 100 = 400. The result goes negative when used plus soft-deleted exceeds the
    // scaled quota.
    private fun smartThreshold(accountQuota: Quota): Long =
        (accountQuota.quota * backupModeSelectionCustomization.entryLimitFraction()).toLong() - accountQuota.used - accountQuota.softDeleted

    override fun apply(
        backupMode: BackupMode,
        accountQuota: Quota?
    ) {
        // Only once the import mode is stored is the backup-required flag cleared, the mode
        // persisted and the first scan started; when requireNotNull or storing throws, none of them
        // happens and the exception propagates.
        val importMode = when(backupMode)
        {
            // Both map to ImportMode.None, so the quota is not needed here and may be null.
            BackupMode.NONE, BackupMode.CUSTOM -> ImportMode.None
            BackupMode.STANDARD ->
            {
                requireNotNull(accountQuota) { "Cannot accept standard backup mode with null accountQuota" }

                if (accountQuota.isUnlimited)
                    ImportMode.All
                else
                    ImportMode.Smart(smartThreshold(accountQuota))
            }
        }

        applyImportMode(importMode)
        backupModeSelectionCustomization.setBackupRequired(false)
        backupModeSelectionCustomization.setBackupMode(backupMode)
        importDisposable()
    }

    fun applyImportMode(importMode: ImportMode)
    {
        val config = gallery.config
        config.importMode = importMode
        config.storeConfig()
    }
}
