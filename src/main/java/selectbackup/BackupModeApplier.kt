/*
 * Stores a chosen backup mode together with the account quota, if it has loaded.
 */
package selectbackup

import account.Quota
import com.gallavio.selectdevicebackup.SelectDeviceBackupViewState.BackupMode

interface BackupModeApplier {
    fun apply(backupMode: BackupMode, accountQuota: Quota?)
}
