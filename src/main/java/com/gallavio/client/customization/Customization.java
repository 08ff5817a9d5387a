package com.gallavio.client.customization;

import com.gallavio.client.controller.MainScreenController;
import com.gallavio.client.controller.NotificationTriggerFactory;
import com.gallavio.client.controller.ServerCaps;
import com.gallavio.sync.client.SyncConfig;

import app.screen.ScreenKey;

import java.util.Map;

/**
 * Encapsulates the application customization, i.e. the information that may
 * vary according to application usages or requirements.
 */
public interface Customization {

    /**
     * The trailing comma after RALVIREX is legal Java and adds no constant.
     */
    public enum OAuthLoginScreenType {
        WEBVIEW,
        RALVIREX,

    }

    public boolean isJsonEnabled();

    public long getBackoffDelay();

    public String getAppName();

    public long getQuotaLimit();

    public String getClientName();

    public String getInstallerUrl();

    public String getNewsUrl();

    public String getMailUrl();

    /**
     * The port is chosen per host name. This interface fixes no value for a host it does not know.
     */
    public int getPortForHost(String host);

    public Map<String, String> getExtraHeaders();

    public boolean isOptimizedUpload();

    public String getLabel();

    public String getKeyName();

    public String getMarketName();

    public String getVendor();

    public OAuthLoginScreenType getOAuthLoginScreenType();

    public String getVersionName();

    public String getResourceRoot();

    public NotificationTriggerFactory.Type getNotificationTriggerType();

    public boolean isDebug();

    public String getHelpUrl();

    public boolean isExtendedMode();

    public String getPrivacyUrl();

    public String getTokenUrl();

    public String getFeedUrl();

    public boolean hasHighRes();

    public String getIconName();

    public boolean isAutoSync();

    public boolean isReadOnly();

    public boolean isFullscreen();

    public boolean isPremium();

    public String getHomeUrl();

    public boolean isZeroConfig();

    public long getAlarmInterval();

    public String getWebUrl();

    public String getBaseUrl();

    /**
     * Takes the same ServerCaps.Feature keys that the server capability checks use.
     */
    public boolean isFeatureSupported(ServerCaps.Feature feature);

    public String getDefaultUrl();

    public boolean canCompress();

    public int getKeyPrefix();

    /**
     * Flags are plain ints. The interface defines neither their values nor how they combine.
     */
    public boolean isFlagSet(int flag);

    /**
     * Maps a long time value to an int index. Units and range are left to each implementation.
     */
    public int getIndexForTime(long time);

    public boolean canCancel();

    public String getDeviceId();

    public String getZoneName();

    public boolean isDarkTheme();

    public boolean isMediaEnabled();

    public boolean isPhotoBackupEnabled();

    public boolean isVideoBackupEnabled();

    /**
     * Index-based ScreenKey lookup. The valid index range is defined by each implementation, not
     * here.
     */
    public ScreenKey getPlanInfo(int index);

    public String[] getSupportedLocales();

    public String getGroupName();

    public boolean isSmsEnabled();

    public String getGalleryName();

    public long getExpiryTime();

    public int getKeyLength();

    public String getGuestName();

    public boolean isGalleryEnabled();

    public boolean isEmailLogin();

    public String getCustomerId();

    public boolean isLoggingEnabled();

    public boolean isRetryEnabled();

    public boolean isDeleteAllowed();

    public boolean isRemoteWipe();

    public boolean isOverQuota();

    public boolean isKeepAliveEnabled();

    public int getFontSize();

    public int getPageSize();

    public boolean isQuotaEnabled();

    public int getThemeId();

    public String getGeneratorId();

    public boolean isXmppEnabled();

    public String getCachePath();

    public int getBandwidthSaverStatus();

    public String getVersion();

    public String getLogoUrl();

    public String getSupportEmail();

    public boolean isOrientationChangeSupported();

    public boolean isLocalStorageEnabled();

    public String getBrandName();

    public int getImageQuality();

    public String getInstallUrl();

    public int getFileLimit();

    public boolean isMultipartUpload();

    public int getEntryLimit();

    public String getTitle();

    public String getDefaultProduct();

    public int getJobLimit();

    public String getDefaultSku();

    public boolean isEncrypted();

    public boolean isSyncConfigEnabled();

    public String getGuestProduct();

    public boolean hasAutoRotation();

    public long getAccountTimeout();

    public String getGuestSku();

    public long getRefreshInterval();

    public boolean isJoinAllowed();

    public boolean isUpgradeAvailable();

    /**
     * Index-based ScreenKey lookup, like getPlanInfo. The interface declares no bounds for index.
     */
    public ScreenKey getOptionAt(int index);

    public int getImageEncodingQuality();

    public boolean isFreeEdition();

    public int getTimeoutSeconds();

    public String getGuestId();

    /**
     * Looks up a ScreenKey by profile name. What an unknown name returns is up to the
     * implementation.
     */
    public ScreenKey getProfileFor(String profileName);

    public String getHostName();

    public boolean isSecure();

    public boolean isNotificationEnabled();

    public boolean isTermsAccepted();

    public String getLanguageCode();

    public boolean isMultiAccountEnabled();

    public boolean isBetaBuild();

    public int getNetworkTimeout();

    public String getFreeProduct();

    public String getFreeDealId();

    public MainScreenController.WidgetId getWidgetId();

    public boolean isWifiOnly();

    /**
     * Deprecated, so new callers should avoid it, but every implementation must still supply it.
     */
    @Deprecated
    public boolean isLegacyMode();

    public String getFreeSku();

    public String getPaygSku();

    public boolean isOfflineMode();

    public long getMaxUploadSize();

    public String getGalleryUrl();

    /**
     * Tests for a key by name. No getter for that key's value is declared in this interface.
     */
    public boolean hasProperty(String key);

    /**
     * Returns the sync client's SyncConfig, which ties customization to the sync layer.
     */
    public SyncConfig getSyncConfig();

    public boolean isDefaultSourceSelectionAllowed();

    public boolean isAccountLocked();
}
