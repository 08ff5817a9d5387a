package com.gallavio.contacts.syncml.spds;

import android.content.Context;

import com.gallavio.contacts.sync.SyncRunner;
import com.gallavio.contacts.sync.SyncSession;
import com.gallavio.contacts.sync.SyncSourceConfig;
import com.gallavio.sync.SyncException;

/**
 * Plain stand-in for the SyncML engine (the protocol engine is not rebuilt): a sync that is not
 * cancelled completes at once and moves the session's anchor to the time it ran.
 */
public class SyncmlRunner implements SyncRunner {

    private final SyncSourceConfig config;
    private final SyncMlDeviceInfo policy;
    private final Context context;
    private volatile boolean cancelled;

    public SyncmlRunner(SyncSourceConfig config, SyncMlDeviceInfo policy, Context context) {
        this.config = config;
        this.policy = policy;
        this.context = context;
    }

    @Override
    public void execute(SyncSession session, int syncMode, boolean askServerCaps) throws SyncException {
        if (cancelled) {
            return;
        }
        ((SyncAnchor) session.getSyncState()).setValue(System.currentTimeMillis());
    }

    @Override
    public void cancel() {
        cancelled = true;
    }
}
