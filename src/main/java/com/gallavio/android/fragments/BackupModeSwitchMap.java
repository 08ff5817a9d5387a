/*
 * Holds two static lookup arrays, indexed by BackupMode ordinal, that turn a mode into a small
 * case number for switch statements. Any mode not set in the static block reads as 0, because new
 * int arrays start zeroed.
 */
package com.gallavio.android.fragments;

import com.gallavio.selectdevicebackup.SelectDeviceBackupViewState;

/**
 * Lookup tables mapping {@link SelectDeviceBackupViewState.BackupMode} ordinals to switch case indexes.
 */
public final class BackupModeSwitchMap {
    public static final int[] CUSTOM_MODE_CASES = new int[SelectDeviceBackupViewState.BackupMode.values().length];
    public static final int[] BACKUP_MODE_CASES;

    static {
        SelectDeviceBackupViewState.BackupMode mode = SelectDeviceBackupViewState.BackupMode.CUSTOM;
        CUSTOM_MODE_CASES[mode.ordinal()] = 1;
        // Sized from values() so every ordinal is a valid index. Here NONE maps to 1, STANDARD to
        // 2 and CUSTOM to 3, while CUSTOM_MODE_CASES maps only CUSTOM to 1.
        BACKUP_MODE_CASES = new int[SelectDeviceBackupViewState.BackupMode.values().length];
        BACKUP_MODE_CASES[SelectDeviceBackupViewState.BackupMode.NONE.ordinal()] = 1;
        BACKUP_MODE_CASES[SelectDeviceBackupViewState.BackupMode.STANDARD.ordinal()] = 2;
        BACKUP_MODE_CASES[mode.ordinal()] = 3;
    }
}
