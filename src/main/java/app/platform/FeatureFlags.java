package app.platform;

/**
 * Boolean switches read through ServiceLocator.getFeatureFlags.
 */
public interface FeatureFlags {
    boolean isConnected();
    boolean isWifiConnected();
    boolean isRoamingOnMobile();
    boolean isOffline();
    boolean isMobileConnected();
}
