/*
 * Decides whether a contacts sync may run, and runs one on the calling thread. canSync checks, in
 * order, that the user is logged in, that the plugin setting is on, that contacts permission is
 * granted and that a native account exists; when local changes exist and the caller asks, it also
 * checks server capabilities. runSync builds an EngineSyncTask from the registry's sync settings,
 * runs it and reports whether local changes remain. Every check reads global state from
 * SyncRegistry at call time. While the task runs it listens on the global event bus for
 * CancelSyncMessage, so another component can cancel it.
 */
package com.gallavio.contacts.work;

import android.accounts.Account;
import android.content.Context;

import com.gallavio.contacts.sync.ContactsSession;
import com.gallavio.contacts.sync.SyncSession;
import com.gallavio.contacts.sync.SyncSourceConfig;
import com.gallavio.contacts.syncml.spds.SyncAnchor;
import com.gallavio.contacts.syncml.spds.SyncMlDeviceInfo;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.LogUtils;
import com.gallavio.util.StringUtils;

import app.sync.config.AccountProvider;
import app.sync.config.AccountSettings;
import app.sync.config.SyncRegistry;
import app.sync.config.SyncSettings;

import devinf.DevInf;

import common.Optional;

import eventbus.BusListener;
import eventbus.GlobalEventBus;

/**
 * Sync logic implementation.
 */
public class ContactsSyncEngine {

    private static final String TAG = "ContactsSyncEngine";

    /**
     * Used for the account lookups, the permission check and the runner that the task builds.
     */
    private final Context context;

    public ContactsSyncEngine(Context context) {
        this.context = context;
    }

    /**
     * Returns true without looking up any account when contacts import is enabled and a native
     * address book is set.
     */
    private boolean hasAccount() {
        AccountSettings accountSettings = SyncRegistry.getInstance().getAccountSettings();
        SyncSettings syncSettings = SyncRegistry.getInstance().getSyncSettings();

        if (accountSettings.isContactsImportEnabled() && syncSettings.isNativeAddressbookSet()) {
            return true;
        }
        AccountProvider accountProvider = SyncRegistry.getInstance().getAccountProvider();

        Account account = accountProvider.getDefaultAccount(context);
        if (account == null) {
            // look the account up by the name built from the account name template
            String username = syncSettings.getUsername();
            // An empty username is replaced by the device id before filling the template; for
            // example, a template "x-${USERNAME}" with username "user1" gives "x-user1".
            if (StringUtils.isEmpty(username)) {
                username = syncSettings.getDeviceId();
            }
            String accountName = SyncRegistry.getInstance().getAccountNameTemplate().replace("${USERNAME}", username);
            account = accountProvider.getAccountByName(context, accountName);
        }
        // False only when both the default-account lookup and the lookup by name find nothing.
        return account != null;
    }

    private boolean isPluginEnabled() {
        return SyncRegistry.getInstance().getSyncSettings().isEnabled();
    }

    private boolean hasContactsPermission() {
        return SyncRegistry.getInstance().getEnabledChecker().isEnabled(context);
    }

    private boolean checkServerCaps() {
        SyncSession source = getSyncSource();
        // Only a ContactsSession carries server capabilities to check; any other session type
        // passes this check.
        if (source instanceof ContactsSession) {
            return ((ContactsSession) source).getServerCaps().isSupported();
        }
        return true;
    }

    private boolean hasLocalChanges() {
        // A positive anchor value in the session's sync state counts as pending local changes, and
        // zero or below counts as none. The cast is unchecked, so a state that is not a SyncAnchor
        // throws ClassCastException.
        return ((SyncAnchor) getSyncSource().getSyncState()).getValue() > 0;
    }

    private boolean isUserLoggedIn() {
        return SyncRegistry.getInstance().getSyncSettings().isLoggedIn();
    }

    /**
     * Runs a contacts sync, optionally with a forced refresh direction.
     *
     * @return true if no local changes are left after the sync
     */
    public boolean runSync(Optional<Integer> refreshDirection) {
        LogUtils.debugLazy(TAG, ContactsSyncEngine::syncStartedMessage);
        try {
            SyncSettings syncSettings = SyncRegistry.getInstance().getSyncSettings();
            SyncSourceConfig config = syncSettings.getSyncConfig();
            SyncMlDeviceInfo deviceInfo = syncSettings.getSyncMlDeviceInfo();
            DevInf status = syncSettings.getServerDevInf();
            // The task runs synchronously here, and SyncTask.run catches errors from synchronize,
            // so the result below is still computed after a failed sync.
            new EngineSyncTask(getSyncSource(), config, deviceInfo, status, context, refreshDirection).run();
            // True when the anchor read after the sync is zero or below, meaning nothing is left
            // to send.
            return !hasLocalChanges();
        } finally {
            LogUtils.debugLazy(TAG, ContactsSyncEngine::syncCompletedMessage);
        }
    }

    private static String syncStartedMessage() {
        return String.format("Contacts sync started");
    }

    private static String syncCompletedMessage() {
        return String.format("Contacts sync completed");
    }

    /**
     * Each failing check logs and returns false at once, so later checks are skipped. Only the
     * permission failure also notifies a listener. Passing false for checkServerCaps skips the
     * capability check.
     */
    public boolean canSync(boolean checkServerCaps) {
        if (!isUserLoggedIn()) {
            LogUtils.infoLazy(TAG, ContactsSyncEngine::notLoggedInMessage);
            return false;
        }
        if (!isPluginEnabled()) {
            LogUtils.infoLazy(TAG, ContactsSyncEngine::pluginDisabledMessage);
            return false;
        }
        if (!hasContactsPermission()) {
            LogUtils.infoLazy(TAG, ContactsSyncEngine::permissionDeniedMessage);
            // tell the user the contacts permission is missing
            SyncRegistry.getInstance().getPermissionMissingListener().onPermissionMissing();
            return false;
        }
        if (!hasAccount()) {
            LogUtils.infoLazy(TAG, ContactsSyncEngine::accountMissingMessage);
            return false;
        }
        // Server capabilities are consulted only when local changes exist and the caller asked for
        // it; with no local changes the sync is allowed without them.
        if (hasLocalChanges() && checkServerCaps && !checkServerCaps()) {
            LogUtils.infoLazy(TAG, ContactsSyncEngine::noLocalChangesMessage);
            return false;
        }
        return true;
    }

    private static String notLoggedInMessage() {
        return "User is not logged in -> giving up";
    }

    private static String pluginDisabledMessage() {
        return "Contacts plugin is not enabled -> giving up";
    }

    private static String permissionDeniedMessage() {
        return "Contacts permission is not granted -> giving up";
    }

    private static String accountMissingMessage() {
        return "Native account not created properly -> giving up";
    }

    private static String noLocalChangesMessage() {
        return "No local changes to propagate -> giving up";
    }

    private SyncSession getSyncSource() {
        // Fetched anew on each call, so the checks and runSync use whatever session the registry
        // holds at that moment.
        return SyncRegistry.getInstance().getSyncEngine();
    }

    /**
     * A SyncTask that subscribes to cancel messages on the global bus for the length of its run
     * and can take a forced refresh direction.
     */
    private class EngineSyncTask extends SyncTask implements BusListener {

        public EngineSyncTask(SyncSession syncSource, SyncSourceConfig config, SyncMlDeviceInfo policy, DevInf status, Context context, Optional<Integer> refreshDirection) {
            super(syncSource, config, policy, status, context);
            // An empty Optional keeps the config's default mode. A present value other than 0 or 1
            // makes mapRefreshDirection throw during synchronize, and that error is then stored as
            // a code-400 SyncException.
            refreshDirection.ifPresent(this::onSyncResult);
        }

        private void onSyncResult(Integer direction) {
            // use the requested refresh direction
            setRefreshOptions(true, direction);
        }

        public boolean isCancellable() {
            return false;
        }

        private void notifySyncStarting() {
            SyncRegistry.getInstance().getActivityReporter().onSyncStarting();
        }

        @Override
        public void onBusMessage(BusMessage message) {
            // Other message types are ignored.
            if (message instanceof CancelSyncMessage) {
                cancel();
            }
        }

        @Override
        public void run() {
            // The activity reporter is told before the sync starts.
            notifySyncStarting();
            // subscribe to sync cancel events
            GlobalEventBus.subscribe(CancelSyncMessage.class, this);
            try {
                super.run();
            } finally {
                // Unsubscribing in finally happens even if the sync throws, so a finished task
                // receives no later cancel messages.
                GlobalEventBus.unsubscribe(CancelSyncMessage.class, this);
            }
        }
    }
}
