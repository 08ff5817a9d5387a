package app.screen;

/**
 * Stored preferences can be loaded, saved, reset, committed, synced and cleared.
 */
public interface PreferencesStore {
    void removeAnalyticsPanel();

    void removeLogPanel();

    void cancelLockScreenWork();

    void removeSendLogButton();

    void  removeRoamingPanel();

    /**
     * isMainList selects which configuration check is returned.
     */
    ConfigurationCheck createBandwidthSaverView(boolean isMainList);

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
