package com.gallavio.testsupport;

import app.wiring.AppFactory;

import com.gallavio.selectdevicebackup.SelectDeviceBackupViewState.BackupMode;

/**
 * Test support (not a test): the user has chosen the standard backup (on the select-device-backup
 * screen, as SelectDeviceBackupTest drives it), so the main screen's scan of the device
 * (MediaSyncRunner) imports its pictures into the gallery, which backs them up. With no backup
 * mode chosen the scan sets them aside for the user's choice.
 */
public final class StandardBackup {

    private StandardBackup() {
    }

    public static void chosen() {
        AppFactory.createDefaultController(AppFactory.getCustomization()).setBackupMode(BackupMode.STANDARD);
    }
}
