/*
 * Holds the process-wide sync configuration in a single eagerly created instance. configure stores
 * the account, notification, settings and listener collaborators plus the account strings, and
 * creates the contacts sync scheduler from the context. The field getters hand these back and
 * return null until configure has run, so configure has to come first. Sync state and the engine
 * are not stored here; each call fetches them from the SyncManager singleton. A static restart
 * action, a no-op by default, can be replaced and run from anywhere.
 */
package app.sync.config;

import android.content.Context;

import com.gallavio.contacts.sync.SyncEngine;
import com.gallavio.contacts.sync.SyncManager;
import com.gallavio.contacts.work.ContactsSyncScheduler;
import com.gallavio.contacts.work.SyncScheduler;

public class SyncRegistry implements SyncComponentsProvider {
    /**
     * Created when the class loads, so getInstance returns this same object on every call.
     */
    private static final SyncRegistry INSTANCE = new SyncRegistry();
    /**
     * Static and shared by all callers. It starts as a no-op so runRestartAction works before any
     * action is set; passing null to setRestartAction makes a later runRestartAction throw
     * NullPointerException.
     */
    private static Runnable restartAction = SyncRegistry::noOp;

    private static void noOp(){}

    private ContactsSyncScheduler syncScheduler;
    private AccountProvider accountProvider;
    private NotificationFactory notificationFactory;
    private AccountSettings accountSettings;
    private SyncSettings syncSettings;
    private OnOffSwitch interceptorSwitch;
    private SyncStartListener activityReporter;
    private PermissionMissingListener permissionMissingListener;
    private String accountType;
    private String accountNameTemplate;
    private String workPhoneLabel;
    private SyncAvailabilityChecker enabledChecker;

    /**
     * Private, so INSTANCE is the only instance.
     */
    private SyncRegistry() {}

    public static synchronized SyncRegistry getInstance() { return INSTANCE; }

    public static void setRestartAction(Runnable action) { restartAction = action; }
    public static void runRestartAction() { restartAction.run(); }

    @Override public SyncScheduler getSyncScheduler() { return syncScheduler; }

    public AccountProvider getAccountProvider() { return accountProvider; }

    public OnOffSwitch getInterceptorSwitch() { return interceptorSwitch; }

    public SyncSettings getSyncSettings()       { return syncSettings; }

    public AccountSettings getAccountSettings() { return accountSettings; }

    public NotificationFactory getNotificationFactory() { return notificationFactory; }

    public String getWorkPhoneLabel() { return workPhoneLabel; }

    public String getAccountType() { return accountType; }

    public String getAccountNameTemplate() { return accountNameTemplate; }

    /**
     * Overwrites every stored collaborator in one call. Calling it again replaces them all and
     * builds a new scheduler. The context is used only to create the scheduler and is not kept.
     */
    public void configure(
            Context context,
            AccountProvider accountProvider,
            SyncAvailabilityChecker enabledChecker,
            NotificationFactory notificationFactory,
            AccountSettings accountSettings,
            SyncSettings syncSettings,
            OnOffSwitch interceptorSwitch,
            SyncStartListener activityReporter,
            PermissionMissingListener permissionMissingListener,
            String accountType,
            String accountNameTemplate,
            String workPhoneLabel
    ) {
        this.accountProvider = accountProvider;
        this.enabledChecker = enabledChecker;
        this.notificationFactory = notificationFactory;
        this.accountSettings = accountSettings;
        this.syncSettings = syncSettings;
        this.interceptorSwitch = interceptorSwitch;
        this.activityReporter = activityReporter;
        this.permissionMissingListener = permissionMissingListener;
        this.accountType = accountType;
        this.accountNameTemplate = accountNameTemplate;
        this.workPhoneLabel = workPhoneLabel;
        this.syncScheduler = ContactsSyncScheduler.create(context);
    }


    /**
     * Asks SyncManager, not enabledChecker; enabledChecker is only stored and returned by its
     * getter.
     */
    public boolean isSyncEnabled(Context context) { return SyncManager.getInstance().isSyncEnabled(context); }

    public SyncStartListener getActivityReporter() { return activityReporter; }

    public PermissionMissingListener getPermissionMissingListener() { return permissionMissingListener; }

    public SyncAvailabilityChecker getEnabledChecker() { return enabledChecker; }

    public SyncManager getSyncManager() {
        return SyncManager.getInstance();
    }

    /**
     * Looked up through SyncManager on each call rather than cached here.
     */
    public SyncEngine getSyncEngine(){
        return this.getSyncManager().getSyncEngine();
    }

}
