/*
 * User inputs for the backup selection screen: initialize, exit, or pick a backup mode.
 */
package selectbackup

import com.gallavio.selectdevicebackup.SelectDeviceBackupViewState.BackupMode

sealed class BackupIntent
{
    object Initialize : BackupIntent()
    object Exit : BackupIntent()
    data class SelectBackup(val value: BackupMode): BackupIntent()
}
