/*
 * Builds the advanced sync settings screen and serves as the preferences store for a
 * SyncSettingsScreenController. initView loads dependencies, creates that controller with this
 * tab, inflates the layout, wires the panels and the upload status row, and then asks the
 * controller to apply settings to the controls. Getters and setters turn toggle states into
 * integer codes and back, and the remove methods take sections off the main panel. Lock-screen
 * work is scheduled or cancelled through LockScreenWorker. A hidden tap counter on the log level
 * title opens the debug tool. The view fields are filled only by initView, so the control
 * accessors expect it to have run.
 */
package com.gallavio.android.activities.settings;

import android.app.Activity;
import android.content.Context;
import android.graphics.ColorFilter;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.TintHelper;
import com.gallavio.android.activities.AndroidDisplayManager;
import com.gallavio.android.work.lockscreen.LockScreenWorker;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.SyncSettingsScreenController;
import com.gallavio.util.StringUtils;
import com.gallavio.zefiro.R;

import messages.MessageLookup;

import app.screen.ConfigurationCheck;
import app.screen.PreferencesStore;
import app.wiring.LinkSpans;

/**
 * General settings screen for android client.
 */
public class AndroidSyncSettingsTab extends BaseSettingsTab
        implements PreferencesStore {

    /**
     * Created in initView with this tab as its store. The send-log button, the upload row and
     * applySettings all delegate to it.
     */
    private SyncSettingsScreenController presenter;
    /**
     * Home screen taken from the app initializer. It checks connectivity before a log is sent and
     * opens the debug tool.
     */
    private AndroidDisplayManager screenNavigator;

    private TextView analyticsText;
    private CompoundButton analyticsToggle;
    private CompoundButton logLevelToggle;
    private CompoundButton lockScreenToggle;
    private CompoundButton roamingToggle;
    private LinearLayout mainPanel;
    private LinearLayout roamingPanel;
    private LinearLayout logPanel;
    private LinearLayout analyticsPanel;
    private LinearLayout contentPanel;
    /**
     * Stays null until createBandwidthSaverView runs, and the bandwidth getters fall back to
     * defaults while it is null.
     */
    private BandwidthSaverView bandwidthView;
    /**
     * Set to null by removeSendLogButton, which checks for null first, so calling it again does
     * nothing.
     */
    private Button sendLogButton;
    private TextView uploadStatusText;


    public AndroidSyncSettingsTab(Context context, AttributeSet attrs) {
        super(context, attrs);

    }


    @Override
    public void removeAnalyticsPanel() {
        // Only the panel reference is cleared. The analytics toggle field stays set, so
        // getIsMonitorEnabled can still read it after removal.
        mainPanel.removeView(analyticsPanel);
        analyticsPanel = null;
    }

    @Override
    public void removeLogPanel() {
        // Removes the log panel. The send-log button inside it is still referenced until
        // removeSendLogButton clears it.
        mainPanel.removeView(logPanel);
        logPanel = null;
    }

    @Override
    public void cancelLockScreenWork() {
        // Cancels lock-screen work. scheduleLockScreenWork is the only place in this class that schedules
        // it.
        LockScreenWorker.cancelWork(getContext());
    }

    @Override
    public void removeSendLogButton() {
        if(sendLogButton != null) {
            // The button is detached from whatever parent it has at the moment, which may sit
            // inside a log panel that was already removed.
            if (sendLogButton.getParent() instanceof ViewGroup) {
                ((ViewGroup)sendLogButton.getParent()).removeView(sendLogButton);
            }
            sendLogButton = null;

        }
    }

    @Override
    public void removeRoamingPanel() {
        // Remove the roaming panel from the screen
        mainPanel.removeView(roamingPanel);
        roamingPanel = null;
    }

    @Override
    public ConfigurationCheck createBandwidthSaverView(boolean autoSync) {
        // Each call builds a new view and replaces the field, and load seeds its spinner and
        // checkbox from the stored status. setupPanels puts the view on screen only if this call
        // came before it.
        bandwidthView = new BandwidthSaverView(getContext());
        bandwidthView.load(configuration, autoSync);
        return bandwidthView;
    }

    @Override
    public void scheduleLockScreenWork() {
        // Work is only scheduled when the toggle is checked. An unchecked toggle does not cancel
        // work here; cancelLockScreenWork does that.
        boolean scheduleWallpaperSetting = lockScreenToggle.isChecked();
        if (scheduleWallpaperSetting) {
            LockScreenWorker.schedulePeriodicWork(getContext());
        }
    }

    public boolean getBandwidthSaverLargeItemCheckBoxStatus() {
        if (bandwidthView != null) {
            return bandwidthView.getBandwidthSaverLargeItemCheckBoxStatus();
        } else {
            // By default, synchronize large items on mobile networks.
            return true;
        }
    }

    @Override
    public int getBandwidthSaverStatus() {
        if (bandwidthView != null) {
            return bandwidthView.getBandwidthSaverStatus();
        } else {
            // Without a bandwidth view the code is 0, the same code BandwidthSaverView gives for
            // mobile data with the large-item box unchecked.
            return 0;
        }
    }

    /**
     * Return the client's preference for using the app analytics
     */
    @Override
    public boolean getIsMonitorEnabled() {
        return analyticsToggle.isChecked();
    }

    @Override
    public boolean getLockScreenBackgroundStatus() {
        return lockScreenToggle.isChecked();
    }

    @Override
    public int getRoamingStatus() {
        // Checked maps to 1 and unchecked to 2. setRoamingMode treats only 1 as checked, so a
        // stored 0 shows as unchecked and is read back as 2.
        return roamingToggle.isChecked() ? 1 : 2;
    }

    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.SETTINGS_SCREEN_ID;
    }

    @Override
    public int getViewLogLevel() {
        // Checked maps to level 3 and unchecked to 1. setViewLogLevel checks the toggle for any
        // level above 1, so a stored 2 is read back as 3.
        return logLevelToggle.isChecked() ? 3 : 1;
    }

    /**
     * Init the view
     *
     * @param fromScratch
     * @param activity
     */
    public void initView(boolean fromScratch, Activity activity) {
        // Must run first, because the controller is given the controller field filled here and
        // setupPanels reads strings and customization.
        loadDependencies(getContext());

        // Create the presenter
        presenter = new SyncSettingsScreenController(
                this.controller, this, fromScratch, activity);

        // Load the layout in the current view
        contentPanel = new LinearLayout(getContext());
        contentPanel.setOrientation(LinearLayout.VERTICAL);
        contentPanel.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        this.screenNavigator = AppInitializer.getInstanceCompat(getContext()).getHomeScreen();

        // Inflated without a parent and attached later through contentPanel. Until then, lookups
        // have to go through this view.
        View content = View.inflate(
                getContext(), R.layout.actsettingsadvanced, null);

        setupPanels(content);
        setupLockScreenBackground(content);

        contentPanel.addView(content);
        addView(contentPanel);

        // Runs after contentPanel is added, because it finds its views through this tab and not
        // through the inflated content. Applying settings comes last, because the controller's
        // setters dereference toggles that only exist by now.
        setupUploadStatus();

        // Apply the settings
        presenter.applySettings();
    }

    /**
     * Save the view and the corresponding presenter
     */
    public void applySettings(SaveSettingsCallback saveCallback) {
        // Saves through the controller and then reports success to the callback. The callback is
        // always passed true.
        presenter.saveSettings();
        saveCallback.onSaveComplete(true);
    }

    /**
     * Load the upload status section.
     */
    public void setupUploadStatus() {
        uploadStatusText = findViewById(R.id.settingsadvanced_uploadstatus_txt);
        Configuration configuration =
                Controller.getInstance().getConfiguration();

        boolean enabled = configuration.isAutomaticImportEnabled();
        MessageLookup msg = Controller.getInstance().getSourceManager();
        if (enabled) {
            // The number of auto-upload bucket ids fills the indexed enabled message; for example,
            // three ids pass 3.
            int count = configuration.getAutoUploadBucketIds().size();
            uploadStatusText.setText(msg.getIndexedMessage("settingsadvanced_automatic_import_enabled", count));
        } else {
            uploadStatusText.setText(msg.getMessage("settingsadvanced_automatic_import_disabled"));
        }

        // Prepare icon filter
        int color = getResources().getColor(R.color.accent);
        ColorFilter cf = TintHelper.createColorFilter(color);

        // Click listener shared by both container and icon
        OnClickListener listener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.openWatchfolderSelection();
            }
        };

        View uploadContainer = findViewById(R.id.settingsadvanced_upload_container);
        uploadContainer.setOnClickListener(listener);

        // The gear icon may be missing from the layout. When it is found, it is tinted with the
        // accent color and given the same listener as the container.
        ImageView gearIcon = (ImageView) findViewById(R.id.img_upload_settings);

        if (gearIcon != null) {
            gearIcon.setColorFilter(cf);
            gearIcon.setOnClickListener(listener);
        }
    }

    @Override
    public void setLockScreenBackground(boolean checked) {
        lockScreenToggle.setChecked(checked);
    }

    /**
     * Set the initial monitor display status
     */
    @Override
    public void setMonitorEnabled(boolean mode) {
        analyticsToggle.setChecked(mode);
    }

    @Override
    public void setRoamingMode(int mode) {
        boolean roaming = mode == 1;
        roamingToggle.setChecked(roaming);
    }

    /*
     * Sets the view log level.
     */
    @Override
    public void setViewLogLevel(int status) {
        boolean value = (status > 1);
        logLevelToggle.setChecked(value);
    }


    /**
     * Sets up panels. Finds the panels and sets their properties
     */
    private void setupPanels(View content) {
        // Every lookup goes through the inflated content, because it is not yet attached to this
        // tab.
        mainPanel = (LinearLayout)content.findViewById(R.id.settingsadvanced_layMainPanel);

        // --- Setup Log Panel ---
        logPanel = (LinearLayout)content.findViewById(R.id.settingsadvanced_laylog);
        logLevelToggle = (CompoundButton)
            content.findViewById(R.id.settingsadvanced_tglloglevel);

        sendLogButton = (Button)
            content.findViewById(R.id.settingsadvanced_btnsendlog);
        // Just add the listener to the button
        sendLogButton.setOnClickListener(new SendLogClickListener());


        // --- Setup Roaming Panel ---
        String loginLink = StringUtils.buildPortalUrl(
                customization.getPortalUrl(),
                StringUtils.encodeUrl(customization.getPortalUrl()));
        roamingPanel = (LinearLayout)content.findViewById(R.id.settingsadvanced_layroaming);
        roamingToggle = (CompoundButton) content.findViewById(R.id.settingsadvanced_btnroaming);
        TextView roamingText = (TextView) content.findViewById(R.id.settingsadvanced_lblroaming);
        // The roaming label may be missing from the layout, so it is only filled when found. The
        // texts hold the portal's link as html.
        if(roamingText != null) {
            LinkSpans.setHtmlText(roamingText,
                    StringUtils.replacePlaceholder(strings.getMessage("settings_lblroamingtext"), "${PORTAL_URL}", loginLink)
            );
        }

        // --- Setup Analytics Panel
        analyticsPanel = (LinearLayout)content.findViewById(R.id.settingsadvanced_layanalytics);
        analyticsText = (TextView) content.findViewById(R.id.settingsadvanced_lblanalytics);
        analyticsToggle = (CompoundButton) content.findViewById(R.id.settingsadvanced_btnanalytics);
        LinkSpans.setHtmlText(analyticsText, StringUtils.replacePlaceholder(
            strings.getMessage("settings_spianalytics_desc"), "${PORTAL_URL}", loginLink));

        // --- Setup the bandwidth saver panel
        if (bandwidthView != null) {
            // Reached only when createBandwidthSaverView ran before initView built the panels.
            // Otherwise the placeholder stays empty.
            FrameLayout bandwidthPlaceholder =
                    (FrameLayout) content.findViewById(R.id.settingsadvanced_bandwidth_placeholder);
            bandwidthPlaceholder.addView(bandwidthView);
        }

        // Add a hidden debug tool trigger
        View labelView =
                content.findViewById(R.id.settingsadvanced_lbllogleveltitle);
        // Made clickable so that the label receives the touches counted by DebugTapListener.
        labelView.setClickable(true);
        labelView.setOnTouchListener(new DebugTapListener());
    }

    private void setupLockScreenBackground(View content) {

        lockScreenToggle = (CompoundButton)
                content.findViewById(R.id.settingsadvanced_lockScreenBackgroundbt);
        TextView text = (TextView)
                content.findViewById(R.id.settingsadvanced_lockScreenBackground_text);
        TextView title = (TextView)
                content.findViewById(R.id.settingsadvanced_lockScreenBackground_title);
        // Android N and later get the lock-screen texts and older versions get the wallpaper
        // texts. The toggle is the same in both cases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            text.setText(R.string.settings_set_lockscreen_text);
            title.setText(R.string.settings_set_lockscreen_title);
        } else {
            text.setText(R.string.settings_set_wallpaper_text);
            title.setText(R.string.settings_set_wallpaper_title);
        }
    }


    /**
     * Click listener to send the log
     */
    private class SendLogClickListener implements OnClickListener {

        public SendLogClickListener() {
            // Nothing to do
        }

        /**
         * Sends the log if a connection is available
         */
        @Override
        public void onClick(View v) {
            // The log is sent only when the navigator reports a connection. The no-connection text
            // is passed to it for the other case.
            if (screenNavigator.isConnectedOrToast(strings.getMessage("no_connection_toast"))) {
                presenter.sendLog();
            }

        }
    }

    /**
     * Hidden tool opener
     *
     */
    private class DebugTapListener implements OnTouchListener {

        /**
         * Counts down from 10 and keeps its value across taps for as long as the listener lives.
         */
        private int tapCount = 10;

        public DebugTapListener() {}

        /**
         * Opens the debug tool after 10 taps
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if(event.getAction() == MotionEvent.ACTION_UP) {
                // Each finger lift counts once. The tenth lift brings the count to 0, opens the
                // debug tool and resets the count to 10.
                if(--tapCount <= 0) {
                    screenNavigator.showScreenById(Controller.ScreenID.DEBUG_TOOL_ID);
                    tapCount = 10;
                }
            }
            // Returning false leaves the event unconsumed, so the label's normal touch handling
            // still runs.
            return false;
        }
    }

}
