package com.gallavio.contacts.sync;

import android.content.Context;

import app.sync.config.SyncRegistry;

/**
 * Creates the device contacts source with the sync registry's account and sync settings.
 */
public class ContactSyncSourceFactory {

    public static SyncSource<ContactItem> create(Context context) {
        SyncRegistry registry = SyncRegistry.getInstance();
        return new NativeContactManager(context, registry.getAccountSettings(), registry.getSyncSettings());
    }
}
