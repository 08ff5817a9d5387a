package com.gallavio.android;

import android.app.Activity;

import app.screen.ScreenView;
import app.sync.config.SyncRegistry;

/**
 * Imports the contacts held on the server into the device: schedules a contacts sync that
 * refreshes the device from the server (refresh direction 0).
 */
public class ContactsImportFlow {

    public ContactsImportFlow(Activity activity) {
    }

    public void start(ScreenView screen) {
        SyncRegistry.getInstance().getSyncScheduler().scheduleReset(0);
    }
}
