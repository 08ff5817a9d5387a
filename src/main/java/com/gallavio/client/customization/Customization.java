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

    public long getBandwidthSaverMaxFileSize();

    public String getTermsAndConditionsUrl();

    public long getFeatureHintPeriodInDays();

    public String getChangePasswordUrl();

    public String getPrivacyPageUrl();

    public String getCustomPhotoEditorPackagesUrl();

    public String getDefaultActiveDeviceId();

    /**
     * The color is chosen per file extension. This interface fixes no value for an extension it does not know.
     */
    public int getColorForExtension(String extension);

    public Map<String, String> getOAuth2SignatureValidationKeys();

    public boolean isEmailRequestScreenEnabled();

    public String getOAuth2LoggedOutUrl();

    public String getAppsFlyerSdkKey();

    public String getSwrveAppId();

    public OAuthLoginScreenType getOAuthLoginScreenType();

    public String getRemoteFeatureHintUrl();

    public NotificationTriggerFactory.Type getNotificationTriggerType();

    public boolean isDebug();

    public String getMobileConnectRedirectUrl();

    public boolean isOnboardingFeatureOrientedByDefault();

    public String getDefaultLastName();

    public String getOAuth2ClientSecret();

    public boolean isOAuth2AuthenticationInBody();

    public String getDefaultUsername();

    public boolean isPhotoEditorAvailable();

    public boolean isAutoImportEnabledByDefault();

    public boolean isFullscreen();

    public boolean isChangePasswordFromUrl();

    public String getHelpWebViewUrl();

    public boolean isLogSectionEnabled();

    public long getUploadMaxFileSize();

    public String getWebUrl();

    public String getCredentialsRecoveryUrl();

    /**
     * Takes the same ServerCaps.Feature keys that the server capability checks use.
     */
    public boolean isFeatureSupported(ServerCaps.Feature feature);

    public String getDefaultCredInfo();

    public boolean useCustomFont();

    public String getOAuth2AccessTokenUri();

    /**
     * Source ids are plain ints. The interface does not define their values.
     */
    public boolean isSourceEnabled(int sourceId);

    public boolean canCancel();

    public String getSignupWebViewUrl();

    public String getDefaultSyncUrl();

    public boolean isMonitorEnabled();

    public boolean isMediaEnabled();

    public boolean isReportingPhoneNumber();

    public boolean isSkipWelcomeScreenByDefault();

    /**
     * Source-id-based ScreenKey lookup. The valid source ids are defined by each implementation, not
     * here.
     */
    public ScreenKey getSelectedSourceIcon(int sourceId);

    public String[] getRefreshablesUiOrder();

    public String getOAuth2ExtraParameters();

    public boolean isCredentialsRecoveryFromUrl();

    /** Contacts sync may use the device's own address book (the nativeaddressbook account types). */
    public boolean isNativeAddressbookEnabled();

    public String getOAuth2Scope();

    public long getPuzzleNotificationPeriodInDays();

    public int getRoamingSaverStatusDefault();

    public String getCopyright();

    public boolean isGalleryEnabled();

    public boolean areAllPlansActivatable();

    public boolean isEditPictureEnabled();

    public boolean isRootDetectionEnabled();

    public String getOAuth2ClientId();

    public boolean isOAuth2NonceValidationEnabled();

    public boolean isCreateFamilySideMenuAlertDefault();

    public boolean isImportAllOnFirstScan();

    public boolean isSecureStuffAlertCheckboxDefault();

    public boolean isTvPanelEnabled();

    public int getScheduledBackupPeriod();

    public int getBackupModeCardThresholdInMb();

    public boolean isQuotaEnabled();

    public int getEmailInvitationInitialDelayMinutes();

    public String getDefaultPassword();

    public boolean isSmsBackupEnabled();

    public String getSignupBrowserUrlForOAuth();

    public int getBandwidthSaverStatus();

    public String getVersion();

    public String getAdjustAppToken();

    public String getSignupWebViewCallback();

    public int getBatteryLevelThreshold();

    public int getMobileSignupValidationModeDefault();

    public boolean isMultipartUpload();

    public int getSmartBackupThresholdPercentage();

    public String getPrivacyPolicyUrl();

    public int getAuthTypeDefault();

    public boolean isSendLogEnabled();

    /**
     * Source-id-based ScreenKey lookup, like getSelectedSourceIcon. The interface declares no bounds for sourceId.
     */
    public ScreenKey getActiveSourceIcon(int sourceId);

    public boolean useCustomTitleFont();

    public int getMaxSelectableItemsCount();

    /**
     * Looks up a ScreenKey by file extension. What an unknown extension returns is up to the
     * implementation.
     */
    public ScreenKey getIconForExtension(String extension);

    public String getSwrveApiKey();

    public boolean isSecure();

    public boolean isNotificationEnabled();

    public boolean isBackupModeSelectionEnabledByDefault();

    public String getLanguageCode();

    public boolean isFaceDetectionEnabled();

    public long getPuzzleNotificationExpectedHour();

    public MainScreenController.WidgetId getWidgetId();

    public boolean isExpandPhoneAlertEnabled();

    /**
     * Deprecated, so new callers should avoid it, but every implementation must still supply it.
     */
    @Deprecated
    public boolean isCollageFeatureEnabled();

    public boolean isEmailInvitationEnabled();

    /**
     * Tests an extension against the music extensions. No getter for that list is declared in this interface.
     */
    public boolean isMusicExtension(String extension);

    /**
     * Returns the sync client's SyncConfig, which ties customization to the sync layer.
     */
    public SyncConfig getSyncConfig();

    public boolean isCertificateTransparencyEnabled();

    public long getFreeUpSpaceCriticalThresholdInMb();

    public int getTrackIconColor(long id);

    public int getFaceDetectionMinimalFaceNumber();

    public int getScheduledSyncPeriod();

    public int getSyncModeDefault();

    public boolean isSignupPhoneAutofillEnabledByDefault();

    public boolean isWithinDayTime();

    public boolean isReportingSubscriberId();

    public boolean isWbxmlEnabled();

    public boolean isBackupModeSelectionCardEnabledByDefault();

    public boolean isMyConnectionsCheckboxDefault();

    public boolean isConfigurationScreenPrivacyEnabled();

    public boolean isMobileSignupEnabled();

    public boolean hasSignupWebViewUrl();

    public String getTvPanelUrl();

    public String getOAuth2RedirectUri();

    public long getExpandPhoneAlertThreshold();

    public String getDefaultPhoneNumber();

    public String getPortalUrl();

    public String getMobileConnectLoginUrl();

    public String getHelpWebViewCallback();

    public String getExternalUpgradeWithSsoIntegrationParameterName();

    public String getSwrveStackName();

    public String getDefaultFirstName();

    public String getExternalUpgradeWithSsoIntegrationCallback();

    public String getOAuth2RevokeTokenUrl();

    public String getChromecastCastApiId();

    public String getTvPanelEnabledUserPropertyName();

    public String getOAuth2AuthTokenUri();

    /** Placeholder image of the labels view for the given source. */
    public ScreenKey getLabelsPlaceholderFor(int sourceId);

    /** Placeholder image of the given source's item list. */
    public ScreenKey getItemsPlaceholderFor(int sourceId);

    /** Progress from which a preview counts as available (same threshold as getFaceDetectionMinimalFaceNumber). */
    default int getPreviewProgressThreshold() {
        return getFaceDetectionMinimalFaceNumber();
    }
}
