package com.gallavio.contacts.sync;

import app.sync.config.SyncRegistry;
import app.sync.config.SyncSettings;

/**
 * The contacts sync source the engine syncs: one config with its anchor for the process. The
 * server counts as supporting contacts once it has sent its device info.
 */
public class SyncEngine implements ContactsSession {

    private final SyncSourceConfig config = new SyncSourceConfig();

    @Override
    public SyncSourceConfig getConfig() {
        return config;
    }

    @Override
    public sync.SyncAnchor getSyncState() {
        return config.getAnchor();
    }

    @Override
    public ServerCaps getServerCaps() {
        return () -> {
            SyncSettings settings = SyncRegistry.getInstance().getSyncSettings();
            return settings != null && settings.getServerDevInf() != null;
        };
    }
}
