/*
 * Runs one SyncML synchronization of a session and records how it ended. The constructor sets
 * WBXML on the given device info from account settings and builds a SyncmlRunner. run picks a sync
 * mode (a requested refresh direction, the config's default, or a forced full sync when the anchor
 * is zero) and hands it to the runner. Failures are stored in lastException rather than thrown,
 * and shouldStop reads that value and the cancel flag before each run. run is synchronized and
 * cancel is not, so cancel can reach the runner while a sync is in progress.
 */
package com.gallavio.contacts.work;

import android.content.Context;

import com.gallavio.contacts.sync.SyncRunner;
import com.gallavio.contacts.sync.SyncSession;
import com.gallavio.contacts.sync.SyncSourceConfig;
import com.gallavio.contacts.syncml.spds.SyncAnchor;
import com.gallavio.contacts.syncml.spds.SyncMlDeviceInfo;
import com.gallavio.contacts.syncml.spds.SyncmlRunner;
import com.gallavio.sync.SyncException;
import com.gallavio.util.LogUtils;

import app.sync.config.AccountSettings;
import app.sync.config.SyncRegistry;
import app.sync.config.SyncSettings;

import devinf.DevInf;

class SyncTask {

    private static final String TAG = "SyncTask";

    private final SyncSession syncSource;
    private final SyncRunner syncRunner;

    /**
     * Set by cancel and cleared by finishSync when a run ends.
     */
    private boolean cancelled;
    private boolean useRefreshDirection;
    private int refreshDirection;
    /**
     * Nothing here clears it, so an error with a stopping code blocks every later run of the same
     * task.
     */
    private SyncException lastException = null;

    public SyncTask(SyncSession syncSource, SyncSourceConfig shortConfig, SyncMlDeviceInfo policy,
                    DevInf status, Context context) {
        this.syncSource = syncSource;
        this.syncRunner = createRunner(shortConfig, policy, context);
    }

    /**
     * The passed policy is changed in place; the WBXML setting decides whether WBXML is used.
     */
    private void configureWbxml(SyncMlDeviceInfo policy) {
        AccountSettings settings = SyncRegistry.getInstance().getAccountSettings();
        if (settings.isWbxmlEnabled()) {
            // Force WBXMl
            if (LogUtils.isLoggable(3)) {
                LogUtils.verbose(TAG, "WBXML usage is forced by Customization");
            }
            policy.setWbxml(true);
        } else {
            if (LogUtils.isLoggable(3)) {
                LogUtils.verbose(TAG, "WBXML disabled");
            }
            policy.setWbxml(false);
        }
    }

    private SyncRunner createRunner(SyncSourceConfig shortConfig, SyncMlDeviceInfo policy, Context context) {
        configureWbxml(policy);
        return new SyncmlRunner(shortConfig, policy, context);
    }

    private void synchronize() throws SyncException {
        if (LogUtils.isLoggable(1)) {
            LogUtils.debug(TAG, "synchronize");
        }

        if (cancelled) {
            return;
        }
        // errors are kept in lastException instead of being thrown
        if (!cancelled) {
            try {
                SyncSettings syncSettings = SyncRegistry.getInstance().getSyncSettings();
                // Server caps are requested when not logged in, when a request is forced, or with no
                // server DevInf yet.
                boolean loginRequired = !syncSettings.isLoggedIn()
                        || syncSettings.isForceServerCapsRequest()
                        || syncSettings.getServerDevInf() == null;
                boolean forceServerCaps = loginRequired;

                if (LogUtils.isLoggable(2)) {
                    LogUtils.info(TAG, "Asking for server caps: " + forceServerCaps);
                }

                // Synchronize with the server
                int forceSyncDirection = useRefreshDirection
                        ? mapRefreshDirection(refreshDirection)
                        // use default
                        : syncSource.getConfig().getDefaultMode();
                // initial sync
                if (((SyncAnchor) syncSource.getConfig().getAnchor()).getValue() == 0) {
                    if (LogUtils.isLoggable(1)) {
                        LogUtils.debug(TAG, "Forcing a full sync because the anchor is zero");
                    }
                    forceSyncDirection = 201;
                }
                syncRunner.execute(syncSource, forceSyncDirection, forceServerCaps);
            } catch (Exception e) {
                // Any other exception, including IllegalArgumentException from
                // mapRefreshDirection, is wrapped with code 400.
                if (e instanceof SyncException) {
                    lastException = (SyncException) e;
                } else {
                    lastException = new SyncException(400, e.toString());
                }
            }
        }
    }

    /**
     * A cancel made during a run stops the runner, and finishSync clears the flag when that run
     * ends. A cancel made between runs makes the next run return at once.
     */
    public void cancel() {
        if (LogUtils.isLoggable(1)) {
            LogUtils.debug(TAG, "Cancelling sync");
        }
        if (syncRunner != null) {
            syncRunner.cancel();
        }
        cancelled = true;
    }

    public boolean shouldStop() {
        if (lastException != null) {
            // Codes 5 and 418 in the last stored error stop further runs just as a cancel does;
            // other codes do not.
            switch (lastException.getCode()) {
                case 5:
                case 418:
                    return true;
            }
        }
        return cancelled;
    }

    public int mapRefreshDirection(int refreshDirection) {
        // Example: 0 gives mode 205 and 1 gives 203; any other value throws.
        switch (refreshDirection) {
            case 0:
                return 205;
            case 1:
                return 203;
            default:
                throw new IllegalArgumentException("Invalid refresh direction " + refreshDirection);
        }
    }

    public void setRefreshOptions(boolean useRefreshDirection, int refreshDirection) {
        this.useRefreshDirection = useRefreshDirection;
        this.refreshDirection = refreshDirection;
    }

    public synchronized void run() {
        // Returning here skips finishSync, so the cancel flag stays set and the client nonce is
        // not updated.
        if (shouldStop()) {
            LogUtils.warn(TAG, "Sync has been cancelled");
            return;
        }
        try {
            synchronize();
        } catch (Throwable e) {
            LogUtils.error(TAG, "Exception caught during synchronization", e);
        } finally {
            finishSync();
        }
    }

    /**
     * Runs after every attempted sync, whether it succeeded or failed, through run's finally
     * block.
     */
    protected void finishSync() {
        SyncSettings syncSettings = SyncRegistry.getInstance().getSyncSettings();
        if (syncSettings != null && syncSettings.getSyncConfig() != null) {
            // Stores the config's sourceKey as the client nonce.
            syncSettings.setClientNonce(syncSettings.getSyncConfig().sourceKey);
        }
        this.cancelled = false;
    }

}
