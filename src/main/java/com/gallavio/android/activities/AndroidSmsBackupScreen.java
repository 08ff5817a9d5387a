package com.gallavio.android.activities;

import com.gallavio.client.controller.Controller;

/**
 * SMS backup screen, started for SMS_BACKUP_SCREEN.
 */
public class AndroidSmsBackupScreen extends ScreenBasicFragmentActivity {

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.SMS_BACKUP_SCREEN;
    }
}
