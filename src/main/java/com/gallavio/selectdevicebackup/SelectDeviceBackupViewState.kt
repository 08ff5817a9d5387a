package com.gallavio.selectdevicebackup

/**
 * What the select-device-backup screen shows: the chosen backup mode and the account quota text.
 */
data class SelectDeviceBackupViewState(
    val backupMode: BackupMode,
    val quotaText: String
) {
    enum class BackupMode {
        NONE, STANDARD, CUSTOM
    }

    fun backupMode(): BackupMode = backupMode

    fun quota(): String = quotaText

    companion object {
        fun initial() = SelectDeviceBackupViewState(BackupMode.NONE, "")
    }
}
