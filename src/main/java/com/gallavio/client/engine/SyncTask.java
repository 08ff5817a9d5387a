/*
 * Runs a single sync for one RefreshablePlugin on the caller's thread; SyncThread.run is called
 * directly and no thread is started. setSyncSource must be called before startSync. doSync builds
 * a client, picks the server-caps flag and the sync mode, syncs, then stores the last sync end
 * time. That time comes from the anchor for visible sources and from the server profile for the
 * others. Any failure is kept in syncException, where codes 5 and 418 count as cancellation.
 * resetSyncState runs after every run.
 */
package com.gallavio.client.engine;

import app.sync.anchor.AnchorState;
import app.sync.refresh.RefreshablePlugin;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.contacts.sync.ContactsSyncConfig;
import com.gallavio.contacts.syncml.spds.SyncAnchor;
import com.gallavio.contacts.syncml.spds.SyncMlDeviceInfo;
import org.json.JSONArray;
import org.json.JSONObject;
import com.gallavio.sapisync.SapiSyncClient;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.sync.SyncClient;
import com.gallavio.sync.SyncException;
import com.gallavio.sync.SyncSource;
import com.gallavio.util.LogUtils;

import java.util.Vector;

/**
 * This class encapsulates the information and logic to perform a sync
 */
public class SyncTask {

    private final Customization customization;

    private final Configuration configuration;

    private boolean cancelled = false;

    private SyncThread syncThread;
    private RefreshablePlugin syncSource = null;

    // SyncMode information
    private int sourceMode;
    /**
     * When true, the mode comes from source.getItemStatus(sourceMode) instead of the source
     * config.
     */
    private boolean useSourceMode;

    /**
     * Set by doSync on failure and read by isCancelled and hasSyncError; resetSyncState does not
     * clear it.
     */
    private SyncException syncException = null;

    public SyncTask(Customization customization, Configuration configuration) {
        this.customization     = customization;
        this.configuration     = configuration;
        cancelled = false;
    }

    /**
     * Factory for the client doSync uses; subclasses can override it to supply another client.
     */
    protected SyncClient createPimSyncSource(RefreshablePlugin source,
                                             ContactsSyncConfig pimSource,
                                             SyncMlDeviceInfo syncConfig) {
        return new SapiSyncClient(pimSource, syncConfig,
                                                   configuration);
    }

    /**
     * Retrieve sync end timestamp for PIM source, gathering it from profile
     * information
     * @param source the source whose last sync time is requested
     * @return PIM last sync endtime or -1 if not available
     */
    protected long getPimLastSyncTime(RefreshablePlugin source) {
        // Walks data.lastsynchronizations and returns the endsync of the first entry whose
        // deviceid equals this device's id and whose syncsource equals the source config name.
        // Missing keys, no matching entry or any exception give -1.
        SapiHandler sapiHandler = new SapiHandler(configuration, configuration.createCredentialsHandler());
        try {
            JSONObject answer = sapiHandler.query("profile", "get-last-sync", null, null, null, "GET");
            if(answer.has("data")) {
                JSONObject response = answer.getJSONObject("data");
                if(response.has("lastsynchronizations")) {
                    JSONArray lastSynchronizations = response.getJSONArray("lastsynchronizations");
                    for (int i=0; i<lastSynchronizations.length(); i++) {
                        JSONObject syncInfo = lastSynchronizations.getJSONObject(i);
                        String deviceId = syncInfo.getString("deviceid");
                        if(configuration.getDeviceIdStore().getDeviceId().equals(deviceId)) {
                            String syncsource = syncInfo.getString("syncsource");
                            if (source.getSyncSource().getConfig().getName().equals(syncsource)) {
                                long endtime = syncInfo.getLong("endsync");
                                if (LogUtils.isLoggable(2)) {
                                    LogUtils.debug("SyncTask", "Found PIM source last sync end time "+endtime);
                                }
                                return endtime;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            LogUtils.error("SyncTask", "Cannot get PIM source last sync timestamp", e);
        }
        return -1;
    }

    /**
     * A failure with code 5 or 418 reads as cancelled even though the cancelled flag is false.
     */
    public boolean isCancelled() {
        // Cancelled priority is higher than errors
        if (syncException != null
            && (syncException.getCode() == 5 ||
                syncException.getCode() == 418)) {
            return true;
        }
        return cancelled;
    }

    public boolean hasSyncError() {
        return (this.syncException != null);
    }

    public void startSync() {
        if (isCancelled()) {
            LogUtils.warn("SyncTask", "Sync has been cancelled");
            return;
        }
        syncThread = new SyncThread(syncSource);
        // Runs synchronously; when this returns the sync is finished and the state has been reset.
        syncThread.run();
    }

    public void setSyncSource(final RefreshablePlugin syncSource) {
        this.syncSource = syncSource;
    }

    /** Reset the sync state flags */
    protected void resetSyncState() {
        // The client nonce is copied from a newly created contacts config into the configuration
        // before listeners are told it changed.
        if (configuration != null) {
            if (configuration.createContactsSyncConfig() != null) {
                configuration.setClientNonce(configuration.createContactsSyncConfig().clientNonce);
            }
            configuration.notifyConfigurationChanged();
        }
        cancelled = false;
        syncThread = null;
    }

    private class SyncThread {

        private final RefreshablePlugin source;

        // Contacts synchronization environment data structures:
        private ContactsSyncConfig pimSource;
        /**
         * Both fields are filled by run() immediately before doSync, which passes them to the
         * client factory.
         */
        private SyncMlDeviceInfo syncConfig;
        private SyncClient syncClient;

        public SyncThread(RefreshablePlugin source) {
            this.source          = source;
        }

        private void doSync() throws SyncException {
            if (LogUtils.isLoggable(1)) {
                LogUtils.info("SyncTask", "synchronize");
            }
            if (cancelled) {
                // User has pressed the cancel button: no sync needed
                return;
            }
            if (LogUtils.isLoggable(1)) {
                LogUtils.info("SyncTask", "Firing sync for source "+source.getName());
            }
            syncClient = createPimSyncSource(source, pimSource, syncConfig);
            SyncSource src = source.getSyncSource();
            try {
                if (!cancelled) {
                    // we must ask for server capabilities in one of these cases:
                    // - credcheck is pending
                    // - forcing server caps request
                    // - server caps not already loaded
                    boolean originsSyncPending = source.getConfig().getStatus() == 159;
                    // Status 159 means origins are pending, so a copy of the pending origins is
                    // handed to the sync source; any other status sets null.
                    src.setOrigins(originsSyncPending ? new Vector<>(source.getConfig().getPendingOrigins()) : null);
                    if (LogUtils.isLoggable(2)) LogUtils.debug("SyncTask", "originsSyncPending="+originsSyncPending);
                    // Because of operator precedence this evaluates to false only when no
                    // credential check is pending, no caps request is forced and device info is
                    // already loaded. Example: device info null, everything else false gives true.
                    boolean askServerCaps = !configuration.isCredCheckPending()
                                            && !configuration.isForceServerCapsRequest()
                                            && configuration.getServerDevInf() != null ? false : true;
                    if (LogUtils.isLoggable(2)) LogUtils.debug("SyncTask", "Asking for server caps: "+askServerCaps);

                    int syncMode = useSourceMode ? source.getItemStatus(sourceMode):src.getConfig().getSyncMode();
                    if (!source.isVisible()) {
                        //SYNC: always force full sync if first synchronization for a media source
                        if (((SyncAnchor)src.getConfig().getSyncAnchor()).getValue() == 0) {
                            if (LogUtils.isLoggable(1)) {
                                LogUtils.info("SyncTask", "Forcing a full sync because the anchor is zero");
                            }
                            // For a hidden source whose anchor value is 0, mode 201 replaces the
                            // mode chosen above.
                            syncMode = 201;
                        }
                    }
                    syncClient.sync(src, syncMode, askServerCaps);
                }
                //update last sync end timestamp
                long clientEndTime = source.isVisible() ? ((AnchorState)source.getSyncSource().getConfig().getSyncAnchor()).getEndId()
                                               : getPimLastSyncTime(source);
                source.getConfig().setLastSyncEndTime(clientEndTime);
                source.getConfig().save();
            } catch (Exception e) {
                if (e instanceof SyncException) {
                    syncException = (SyncException)e;
                } else {
                    // Other exceptions are wrapped with code 400 and their text, so hasSyncError
                    // reports them while isCancelled does not.
                    syncException = new SyncException(400, e.toString());
                }
            }
        }

        /**
         * Each startSync creates a new SyncThread, so the lock only guards against concurrent run
         * calls on the same instance.
         */
        public synchronized void run() {
            if (LogUtils.isLoggable(1)) {
                LogUtils.info("SyncTask", "SyncThread.run "+source.getName());
            }
            pimSource    = configuration.createContactsSyncConfig();
            syncConfig   = configuration.getDeviceIdStore();
            try {
                doSync();
            } catch (Throwable t) {
                // Parachute for every exception
                LogUtils.error("SyncTask", "Exception caught during synchronization", t);
            } finally {
                // Runs after success and after any failure, clearing the cancelled flag and the
                // thread reference.
                resetSyncState();
            }
        }
    }
}
