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

    /** Transfers (download) need a network connection. */
    default boolean isDownloadAllowed() {
        return isConnected();
    }

    /** Transfers (upload) need a network connection. */
    default boolean isUploadAllowed() {
        return isConnected();
    }

    /** Network-backed features are on while connected. */
    default boolean isEnabled() {
        return isConnected();
    }
}
