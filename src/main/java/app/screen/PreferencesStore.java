package app.screen;

/**
 * The settings tab: its panels can be removed, its toggles read and set, and the lock-screen
 * work scheduled or cancelled.
 */
public interface PreferencesStore {
    void removeAnalyticsPanel();

    void removeLogPanel();

    void cancelLockScreenWork();

    void removeSendLogButton();

    void  removeRoamingPanel();

    /**
     * autoSync is passed on to BandwidthSaverView.load.
     */
    ConfigurationCheck createBandwidthSaverView(boolean autoSync);

    void scheduleLockScreenWork();

    int getBandwidthSaverStatus();

    boolean getIsMonitorEnabled();

    boolean getLockScreenBackgroundStatus();

    int getRoamingStatus();

    int getViewLogLevel();

    void setLockScreenBackground(boolean value);

    void setMonitorEnabled(boolean value);

    void setRoamingMode(int value);

    void setViewLogLevel(int value);
}
