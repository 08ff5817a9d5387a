/*
 * Moves settings between the configuration objects and the preferences store behind the sync
 * settings screen. applySettings fills the store from the customization and the configuration, and
 * removes the panels that the customization turns off. saveSettings reads the store back into the
 * configuration, schedules or cancels lock-screen work when that option flips, applies the changed
 * extra items, and then notifies once. sendLog drives a progress dialog and a result toast around
 * SendLogController.
 */
package com.gallavio.client.controller;

import android.app.Activity;

import app.analytics.AnalyticsHolder;
import app.screen.ConfigurationCheck;
import app.screen.PreferencesStore;
import app.screen.ScreenNavigator;
import app.sync.refresh.SourceRegistry;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.util.LogUtils;
import messages.MessageLookup;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Controller of the sync settings screen.
 */
public class SyncSettingsScreenController {

    /** The stored id of the dialog being shown with an asynchronous operation */
    private static int pendingDialogId = -1;

    /** The currently visible settings items */
    private Vector<ConfigurationCheck> visibleItems = null;
    protected final PreferencesStore settingsStore;
    protected MessageLookup resources;
    protected ScreenNavigator dialogManager;
    
    private final Controller controller;
    private final Customization customization;
    private final Configuration configuration;
    private final Activity activity;

    public SyncSettingsScreenController(Controller controller,
                                        PreferencesStore prefStore,
                                        boolean verbose,
                                        Activity parentActivity) {

        this(controller,
              controller.getCustomization(),
              controller.getConfiguration(),
              controller.getConnector(),
              prefStore,
              verbose,
              parentActivity
        );
    }

    /**
     * Constructor; computes the visible settings items.
     */
    public SyncSettingsScreenController(Controller controller,
                                        Customization customization,
                                        Configuration configuration,
                                        SourceRegistry sourceManager,
                                        PreferencesStore prefStore,
                                        boolean verbose,
                                        Activity parentActivity) {

        this.controller = controller;
        // The message lookup and the dialog manager always come from the controller, even in the
        // constructor that injects the customization and the configuration.
        this.resources = controller.getSourceManager();
        this.dialogManager = controller.getSyncManager();
        this.customization = customization;
        this.configuration = configuration;
        this.settingsStore = prefStore;
        this.activity = parentActivity;

        // Visible items are computed once here, and saveSettings later applies only these items.
        computeVisibleItems(verbose);
    }

    private static String saveSettingsLogMessage() {
        return "Saving sync settings";
    }

    private void computeVisibleItems(boolean verbose) {

        if (LogUtils.isLoggable(3)) {
            LogUtils.debug("SyncSettingsScreenController", "Computing list of visible items");
        }

        visibleItems = new Vector<ConfigurationCheck>();
        // Only the bandwidth saver view is collected; if the store returns null, the list stays
        // empty and saveSettings applies no item.
        ConfigurationCheck view = settingsStore.createBandwidthSaverView(verbose);
        if (view != null) {
            visibleItems.addElement(view);
        }
    }

    private void dismissPendingDialog() {

        // pendingDialogId is static, so a dialog opened by one instance can be closed by another.
        // A value of -1 means no dialog is open, and the id is reset after closing so that a
        // second call does nothing.
        if (pendingDialogId != -1) {
            dialogManager.closeDialog(activity, pendingDialogId);
            pendingDialogId = -1;
        }
    }

    private void showMessage(String message) {
        dialogManager.postToast(message);
    }

    private void showProgressDialog(String message) {
       // Overwrites any earlier id, so only the latest progress dialog can be dismissed through
       // dismissPendingDialog.
       pendingDialogId = dialogManager.showProgressScreen(activity, message);
    }

    /**
     * Loads the current settings into the preferences store
     */
    public void applySettings() {
        if(customization.isLogSectionEnabled()){
            settingsStore.setViewLogLevel(configuration.getEffectiveLogLevel());
        }else{
            settingsStore.removeLogPanel();
        }
        if(!customization.isSendLogEnabled()){
            settingsStore.removeSendLogButton();
        }

        // A non-zero key length loads the roaming status from the configuration. Otherwise the
        // roaming panel is removed.
        if (customization.getRoamingSaverStatusDefault() != 0) {
            settingsStore.setRoamingMode(configuration.getRoamingSaverStatus());
        } else {
            settingsStore.removeRoamingPanel();
        }

        if (!customization.isMonitorEnabled()) {
            settingsStore.removeAnalyticsPanel();
        } else {
            // The analytics switch mirrors the shared AnalyticsHolder preference, which
            // saveSettings writes back.
            settingsStore.setMonitorEnabled(AnalyticsHolder.preferences.isEnabled());
        }

        settingsStore.setLockScreenBackground(configuration.isLockScreenWallpaper());
    }
 
    /**
     * Save the modified settings back to the configuration objects.
     */
    public void saveSettings() {

        if (LogUtils.isLoggable(2)) {
            LogUtils.infoLazy("SyncSettingsScreenController", () -> saveSettingsLogMessage());
        }

        // These values are copied whether or not the user changed them.
        configuration.setBandwidthSaverStatus(settingsStore.getBandwidthSaverStatus());
        configuration.setRoamingSaverStatus(settingsStore.getRoamingStatus());
        configuration.setLogLevel(settingsStore.getViewLogLevel());
        AnalyticsHolder.preferences.setEnabled(settingsStore.getIsMonitorEnabled());

        // scheduleLockScreenWork runs only when the lock-screen option turns on and cancelLockScreenWork only
        // when it turns off. Both compare against the configuration's current value. An unchanged
        // option triggers neither.
        if(settingsStore.getLockScreenBackgroundStatus() && (
                settingsStore.getLockScreenBackgroundStatus() != configuration.isLockScreenWallpaper())){
            // Example: a configuration value of false with a store value of true schedules work
            // here, and a configuration value of true with a store value of false cancels it
            // below.
            settingsStore.scheduleLockScreenWork();
        }else if(!settingsStore.getLockScreenBackgroundStatus() && (
                settingsStore.getLockScreenBackgroundStatus() != configuration.isLockScreenWallpaper())){
            settingsStore.cancelLockScreenWork();
        }
        // Written only after the comparisons above; storing it first would make the store and the
        // configuration equal and skip both scheduling and cancelling.
        configuration.setLockScreenWallpaper(settingsStore.getLockScreenBackgroundStatus());
        if (visibleItems != null) {
            Enumeration<ConfigurationCheck> data =  visibleItems.elements();
            while (data.hasMoreElements()) {
                ConfigurationCheck item = data.nextElement();
                // Items the user did not touch are skipped, so they write nothing to the
                // configuration here.
                if (item.hasChanged()) {
                    item.applyConfiguration(configuration);
                }
            }
        }

        // Called once after every field and item has been written, so listeners see the complete
        // new state.
        configuration.notifyConfigurationChanged();
    }

    public void sendLog() {

        new SendLogController(controller).sendLog(new SendLogController.SendLogListener() {

            @Override
            public void onStarted() {
                // Show Please wait...
                String message = SyncSettingsScreenController.this.resources.getString("sendlog_waiting");
                // Stores the dialog id in pendingDialogId so that onCompleted can close it.
                showProgressDialog(message);
            }

            @Override
            public void onCompleted(int result) {

                String message;
                // A result of 0 means success and -2 means not supported; any other value shows
                // the generic error.
                if (result == 0) {
                    message = SyncSettingsScreenController.this.resources.getString("sendlog_success");
                } else if (result == -2) {
                    message = SyncSettingsScreenController.this.resources.getString("sendlog_not_supported");
                } else {
                    message = SyncSettingsScreenController.this.resources.getString("sendlog_generic_error");
                }

                // The progress dialog is closed before the result toast is posted.
                dismissPendingDialog();
                showMessage(message);
            }
        });
    }

    public void openWatchfolderSelection() {
        // Uses the Controller singleton, not the controller field, to reach the navigator.
        Controller.getInstance().getSyncManager().showScreenById(Controller.ScreenID.WATCHFOLDER_SELECTION_SCREEN_ID);
    }
}
