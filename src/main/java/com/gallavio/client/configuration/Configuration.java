/*
 * Keeps the app's settings in memory and moves them to and from a key/value store that a subclass
 * provides through getRawSetting, storeString, storeBytes, hasSetting and persistSettings.
 * loadConfiguration runs once per object: on a first run (no LOG_LEVEL key) copyDefaults fills the
 * fields, otherwise loadSettings reads the stored keys and decodes the stored credentials.
 * notifyConfigurationChanged then runs saveAllSettings, the bandwidth-saver analytics report,
 * dispatchChangeMessages and persistSettings in that order, on a background scheduler when
 * shouldRunAsync says so. Several setters raise change flags that the next save turns into bus
 * messages. The inner CredentialsHandler shows the stored login data as Credentials objects and
 * writes edits back into this object.
 */
package com.gallavio.client.configuration;

import android.content.Context;
import android.provider.Settings;

import app.platform.ClientInfo;

import com.gallavio.analytics.constants.AppInfoKey;
import com.gallavio.analytics.constants.AppInfoValue;
import com.gallavio.client.controller.AccountSettingsScreenController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.NotificationTriggerFactory;
import com.gallavio.client.controller.ProfileProperty;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.source.AbstractSource;
import com.gallavio.client.source.Labels;
import com.gallavio.client.upgrade.easy.EasyUpgradersController;
import com.gallavio.contacts.syncml.spds.DevInfSerializer;
import com.gallavio.dal.FaceFeatureRepository;
import com.gallavio.json.JsonParserImpl;
import org.json.JSONObject;
import com.gallavio.sapi.network.interceptor.AuthenticatorInterceptorInterfaces;
import com.gallavio.sync.LogoutTrigger;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.DateUtils;
import com.gallavio.util.StringUtils;
import com.gallavio.util.rx.RxConfiguration;
import com.gallavio.util.RxUtils;
import com.gallavio.util.Log;

import app.profile.ProfilePhone;

import io.reactivex.Completable;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;

import auth.BasicCredentials;
import auth.Credentials;
import auth.OAuthCredentials;

import analytics.monitor.AnalyticsMonitor;
import app.analytics.AnalyticsHolder;

import crypto.Crypto;
import crypto.LegacyCrypto;

import devinf.DevInf;

import app.sync.refresh.RefreshablePlugin;
import app.sync.refresh.RefreshablePluginConfig;
import app.sync.refresh.SourceRegistry;

import eventbus.EventBus;
import eventbus.GlobalEventBus;

import schedulers.AppSchedulers;

import settings.ConfigurationProvider;

/**
 * This class holds the configuration settings of the application.
 */
public abstract class Configuration implements ConfigurationProvider {
    private static final String TAG_LOG = "Configuration";

    /**
     * Loaded from SUBSCRIPTION_PREMIUM_TO with an empty-string default and written back on every
     * saveAllSettings.
     */
    private String subscriptionPremiumTo;
    // OAuth2 tokens
    protected String accessToken;
    protected String refreshToken;
    /**
     * Read from OAUTH2_EXPIRATION_DATE with default 0 and handed to OAuthCredentials by
     * CredentialsHandler.getOAuthCredentials together with the two tokens.
     */
    protected long expirationDate;
    private FaceFeatureRepository.FaceFeatureInfo faceFeatureInfo;
    private String msisdn; // Needed for SSO
    /**
     * Filled on the first getCachedSource call through createSource; nothing in this class clears
     * it, so later calls get the same object.
     */
    private ClientInfo cachedSource;
    /**
     * Null or empty means no override: getSyncUrl then returns the customization's default URL.
     */
    protected String customSyncUrl;
    protected String username;
    protected String firstName;
    protected String lastName;
    protected String activeDeviceId;
    protected String password;
    protected String credInfo;
    protected String email;
    /**
     * Compared by content in setUserPicture; the load default when USERPICTURE is missing is a
     * one-byte array.
     */
    protected byte[] userPicture;
    protected int syncMode;
    protected String clientNonce;
    private boolean automaticImportEnabled;
    private boolean createFamilyMenuAlert;
    private String gcmToken;
    private boolean expandPhoneAlertEnabled;
    private long lastRefreshDate;
    /**
     * Kept as a string, unlike expirationDate; loadSettings uses "0" when OAUTH2_EXPIRES_IN is
     * missing.
     */
    private String expiresIn;
    /**
     * Starts at 0 but loadSettings (when LOG_LEVEL is missing) and copyDefaults both use 1;
     * saveAllSettings writing LOG_LEVEL is what lets loadConfiguration treat later runs as not
     * first.
     */
    protected int logLevel = 0;
    /**
     * trackBandwidthSaverStatus reports 0, 1 and 2 as off, Wi-Fi only and Wi-Fi for large items;
     * isBandwidthSaverEnabled treats any non-zero value as enabled.
     */
    protected int bandwidthSaverStatus = 1;
    /**
     * Forced to 0 whenever the customization's roaming default is 0; otherwise loaded from
     * ROAMING_SAVER with default 2.
     */
    protected int roamingSaverStatus = 2;
    protected boolean unprotectedItemsPresent = true;
    protected boolean sideMenuAlert = true;
    /**
     * Stored as an enum ordinal; getNotificationType turns it back into a constant, wrapping it
     * into range with a modulo.
     */
    protected int lastNotificationType = NotificationTriggerFactory.Type.values()[0].ordinal();
    /**
     * Set to the construction time, so the free-up-space timer starts from when this object was
     * created until a stored value is loaded.
     */
    protected long lastFreeUpSpaceNotificationTime = System.currentTimeMillis();
    protected boolean credCheckPending = true;
    protected boolean loginAccountChanged = false;
    protected boolean emailRequestPending = true;
    protected boolean setupAlreadyShown = false;
    protected boolean credCheckRemember = false;
    protected boolean userDeleted = false;
    protected boolean languageReported = false;
    protected boolean userDisabled = false;
    protected boolean syncPaused = false;
    protected boolean forceServerCapsRequest = false;
    /**
     * Defines which authentication type is currently selected.
     */
    protected int authType = 0;
    private boolean firstInviteSent = false;
    /**
     * Written as a serialized string under SERVER_DEV_INF; an empty string there stands for no
     * DevInf.
     */
    protected DevInf serverDevInf = null; // Server DevInf
    protected String deviceId = null; // Store the preloaded unique device ID
    protected boolean mediaFirstSync = true; // Flag to check if WatchFolders should do a "first sync" (sync-all)
    /** Hold true if the configuration phase is completed.*/
    protected boolean configurationLoaded = false;
    /**
     * -1 means no override is active; overrideLogLevel stores the replaced level here and
     * restoreLogLevel puts it back.
     */
    protected int savedLogLevel = -1;
    /**
     * This and the next four flags are raised by setters and cleared by dispatchChangeMessages
     * after it posts the matching message.
     */
    protected boolean credentialsChanged = false;
    protected boolean stateChanged = false;
    protected boolean featureChanged = false;
    protected boolean roamingChanged = false;
    protected boolean syncSettingsChanged = false;
    protected boolean subscriptionsEnabled = false; // Flag that inform is subscriptions are supported on this device
    protected boolean termsAccepted = true; // Flag that inform if terms and conditions have been accepted
    protected long termsCheckedAt = 0L; // Indicate the time of the last synchronization check on termsAccepted
    protected boolean forcedLogout = false;
    // Last crash report
    protected String lastCrashReport = null;
    protected boolean transcodingUpgradePending = true;

    // Launch and Rate dialog configuration settings
    protected boolean rateDontShowAgain = false;
    protected long firstLaunchTime = 0L;
    protected int launchesSincePrompt = 0;
    protected long inAppRateLastShown = 0L;

    // Time of app installation
    protected long installTimestamp = 0L;

    protected boolean gracePeriodPopupShown = false;
    protected boolean gracePeriodNotificationShown = false;
    private String gracePeriodDeleteDate = null;
    /**
     * The four space values and the unlimited flag are plain stored numbers; -1 is their value at
     * construction, after copyDefaults and when the key is missing.
     */
    protected long oldSpaceFree = -1L;
    protected long oldSpaceQuota = -1L;
    protected long oldSpaceSoftDelete = -1L;
    protected long oldSpaceUsed = -1L;
    protected boolean oldSpaceUnlimited = false;
    protected boolean myConnectionsCheckbox = true;
    /**
     * Raised only by setBandwidthSaverStatus; notifyConfigurationChanged reads it in
     * reportBandwidthSaverChange before dispatchChangeMessages clears it.
     */
    private boolean bandwidthSaverChanged = false;
    /**
     * Persisted as a joined string under CONF_KEY_AUTO_UPLOAD_BUCKET_IDS and parsed back in
     * loadSettings.
     */
    private List<Integer> autoUploadBucketIds = new ArrayList<>();
    private boolean highlightDismissed = true;
    /**
     * Persisted as a JSON array of enum names; copyDefaults fills it with every FeatureUpgrade
     * constant, so a fresh install starts with all upgrades marked done.
     */
    protected HashSet<EasyUpgradersController.FeatureUpgrade> completedFeatureUpgrades = new HashSet<>();
    private boolean collaborativeLabelRefreshPending = false;
    private boolean subscriptionPremiumEnabled = false;
    private String currentSubscriptionName = "";
    private boolean montagePlayed = false;
    /**
     * Persisted as a JSON array of enum names; add and remove both save at once.
     */
    private HashSet<Labels.Origin> pendingLabelsOrigins = new HashSet<>();
    private boolean smsAutobackupEnabled = false;
    private boolean callLogAutobackupEnabled = false;
    private boolean appListAutobackupEnabled = false;
    private boolean lockScreenWallpaper = false;
    private boolean firstLoadDone = false;
    protected Customization customization;
    protected SourceRegistry sources;
    private final Context context;
    /**
     * Used only by trackBandwidthSaverStatus; the credential error reports in decodeCredential and
     * saveAllSettings go to AnalyticsHolder.monitor directly.
     */
    private final AnalyticsMonitor analyticsTracker;
    /**
     * Set to defaultProfileJson in the constructor so it is non-null before loadConfiguration;
     * saved under PROFILE_JSON and encrypted like the username and password.
     */
    protected String profileJson;

    public Configuration(Customization customization, SourceRegistry sources, Context context) {
        // Falls back to the global AnalyticsHolder.monitor as the monitor.
        this(customization, sources, context, AnalyticsHolder.monitor);
    }

    /**
     * Instantiates a new <code>Configuration</code> object with the customization
     * specified in input and a custom {@link AnalyticsMonitor} to use for monitoring.
     *
     * @param customization    the customization object
     * @param analyticsMonitor the custom {@link AnalyticsMonitor} to use
     */
    public Configuration(Customization customization, SourceRegistry sources, Context context, AnalyticsMonitor analyticsMonitor) {
        this.customization = customization;
        this.sources = sources;
        this.context = context;
        this.analyticsTracker = analyticsMonitor;
        // Needs customization to be non-null, because the default profile embeds its default phone
        // number.
        this.profileJson = defaultProfileJson();
    }

    /**
     * Two stored flags tell how the credential strings were written: CREDENTIALS_ENCRYPTED for the
     * legacy cipher and CREDENTIALS_AESSIFIED for the current one; both go to decodeCredential for
     * each value.
     */
    private void loadCredentials() {
        boolean credentialsEncrypted = getBooleanSetting("CREDENTIALS_ENCRYPTED", false);
        boolean credentialsAesified = getBooleanSetting("CREDENTIALS_AESSIFIED", false);

        username = decodeCredential(getStringSetting("USERNAME", customization.getDefaultUsername()),
                customization.getDefaultUsername(), credentialsEncrypted, credentialsAesified);
        password = decodeCredential(getStringSetting("PASSWORD", customization.getDefaultPassword()),
                customization.getDefaultPassword(), credentialsEncrypted, credentialsAesified);
        // The missing-key default comes from loadProfileJson, which applies the legacy cipher when
        // the legacy flag is set, so that default goes through the same legacy decrypt step as a
        // stored value.
        profileJson = decodeCredential(getStringSetting("PROFILE_JSON", loadProfileJson()),
                defaultProfileJson(), credentialsEncrypted, credentialsAesified);

        // Clearing the legacy flag right away means the legacy decrypt runs on one load only; the
        // next saveAllSettings rewrites the values with encrypt and records CREDENTIALS_AESSIFIED.
        saveBoolean("CREDENTIALS_ENCRYPTED", false);
    }

    private FaceFeatureRepository.FaceFeatureInfo loadFaceFeatureInfo() {
        // A missing key gives a new empty info object rather than null; otherwise the stored JSON
        // is parsed.
        String json = getStringSetting("CONF_KEY_FACE_FEATURE_INFO", null);
        if (json == null) {
            return new FaceFeatureRepository.FaceFeatureInfo();
        }
        return JsonParserImpl.createDefault().fromJson(json, FaceFeatureRepository.FaceFeatureInfo.class);
    }

    private HashSet<Labels.Origin> loadPendingLabelsOrigins() {
        HashSet<Labels.Origin> result = new HashSet<Labels.Origin>();
        // The "[]" default parses to an empty set when the key is missing.
        String setString = getStringSetting("CONF_KEY_PENDING_LABELS_ORIGIN_RESET", "[]");
        HashSet<String> originsNames = JsonParserImpl.createDefault().fromJson(setString, HashSet.class);
        // A null parse result yields an empty set instead of failing.
        if (originsNames == null)
            return result;
        // A stored name that no longer matches a Labels.Origin constant throws
        // IllegalArgumentException in valueOf; it is logged and dropped, and the other names still
        // load.
        for (String s : originsNames) {
            try {
                result.add(Labels.Origin.valueOf(s));
            } catch (IllegalArgumentException ex) {
                Log.warn(TAG_LOG, () -> originNotFoundMessage(s));
            }
        }
        return result;
    }

    private String defaultProfileJson() {
        // Keys are left unquoted; the string is parsed later with org.json's JSONObject. It holds
        // an empty generic block and one active phone carrying the customization's default number.
        return "{" +
                "data:{" +
                "user:{" +
                "generic:{}, " +
                "phones:[{active: true, phonenumber: \"" + customization.getDefaultPhoneNumber() + "\"}]" +
                "}" +
                "}" +
                "}";
    }

    private String loadProfileJson() {
        String profileJson = defaultProfileJson();
        try {
            // The default is put through the legacy cipher only while stored credentials are still
            // marked legacy-encrypted, so decodeCredential's legacy decrypt step gets matching
            // input.
            if (this.getBooleanSetting("CREDENTIALS_ENCRYPTED", false)) {
                profileJson = encryptLegacy(profileJson);
            }
        } catch (Exception ex) {
            Log.warn(TAG_LOG, Configuration::encryptProfileErrorMessage);
        }
        return profileJson;
    }

    private void trackBandwidthSaverStatus() {
        // Maps the numeric status to an analytics value; for example 2 becomes WIFI_LARGE_ITEMS.
        int status = getBandwidthSaverStatus();
        AppInfoValue value;
        switch (status) {
            case 0:
                value = AppInfoValue.BANDWIDTH_SAVER_STATUS_OFF;
                break;
            case 1:
                value = AppInfoValue.BANDWIDTH_SAVER_STATUS_WIFI_ONLY;
                break;
            case 2:
                value = AppInfoValue.BANDWIDTH_SAVER_STATUS_WIFI_LARGE_ITEMS;
                break;
            default:
                // Any other status sends nothing to analytics.
                value = null;
                break;
        }
        if (value != null) {
            analyticsTracker.setAppInfo(AppInfoKey.BANDWIDTH_SAVER_STATUS, value);
        }
    }

    private void reportBandwidthSaverChange() {
        // Not forced, so analytics hears about the status only while bandwidthSaverChanged is
        // raised.
        reportBandwidthSaverStatus(false);
    }

    private static String profileModelErrorMessage(Exception e) {
        return "Error while retrieving profile model: " + e.getMessage();
    }

    private static String profileValueErrorMessage(Exception e) {
        return "Error while getting profile value: " + e.getMessage();
    }

    private static String featureNotFoundMessage(String s) {
        return "unable to find feature for " + s + ", skipping";
    }

    private static String originNotFoundMessage(String name) {
        return "unable to find origin " + name;
    }

    private String decodeCredential(String value, String defaultValue, boolean encrypted, boolean aesified) {
        // A missing key whose default is also null stays null and skips both decrypt steps.
        if (value == null) {
            return null;
        }
        // The caller's default is kept as the result when the current-cipher decrypt fails.
        String result = defaultValue;
        // workaround to decrypt passwords that were encrypted previously
        // using an older encrypt function
        if (encrypted) {
            // A failed legacy decrypt is only logged, and the still-encrypted value moves on to
            // the next step.
            try {
                value = decryptLegacy(value);
            } catch (Exception ex) {
                Log.error(TAG_LOG, Configuration::cannotUndessifyValueMessage, ex);
            }
        }
        // Example: encrypted true and aesified false returns the legacy-decrypted text; both false
        // returns the stored text unchanged.
        if (aesified) {
            try {
                result = decrypt(value);
            } catch (Exception ex) {
                Log.error(TAG_LOG, Configuration::cannotUnaessifyValueMessage, ex);
                // Setup was already completed: logout and report the issue
                if (!isCredCheckPending()) {
                    getEventBus().sendMessage(new LogoutTrigger(AuthenticatorInterceptorInterfaces.LogoutHandler.Cause.InvalidCredentials));
                    AnalyticsHolder.monitor.setAppInfoText(AppInfoKey.CREDENTIALS_DECRYPTION_ISSUE, ex.getClass().toString());
                }
            }
        } else {
            result = value;
        }
        return result;
    }

    @Deprecated
    private String encryptLegacy(String s) throws Exception {
        // Null passes through without calling LegacyCrypto.
        return s == null ? null : LegacyCrypto.encrypt(s);
    }

    private String getProfileProperty(ProfileProperty.Property property) {
        try {
            // Parses profileJson again on each call; any parse or lookup error is logged and gives
            // null.
            return com.gallavio.domain.profile.ProfileData.fromJson(new JSONObject(profileJson)).getProperty(property);
        } catch (Exception e) {
            Log.warn(TAG_LOG, () -> profileValueErrorMessage(e));
            return null;
        }
    }

    @Deprecated
    private String decryptLegacy(String s) throws Exception {
        return s == null ? null : LegacyCrypto.decrypt(s);
    }

    private HashSet<EasyUpgradersController.FeatureUpgrade> loadCompletedFeatureUpgrades() {
        HashSet<EasyUpgradersController.FeatureUpgrade> result = new HashSet<EasyUpgradersController.FeatureUpgrade>();
        // With the empty-string default the parser's result decides the outcome; a null result
        // gives an empty set.
        String setString = getStringSetting("CONF_KEY_FEATURE_UPGRADE_COMPLETED", "");
        HashSet<String> featuresNames = JsonParserImpl.createDefault().fromJson(setString, HashSet.class);
        if (featuresNames == null)
            return result;
        for (String s : featuresNames) {
            try {
                // Unknown names throw IllegalArgumentException and are logged and skipped, so
                // removed enum constants do not block loading the rest.
                EasyUpgradersController.FeatureUpgrade u = EasyUpgradersController.FeatureUpgrade.valueOf(s);
                if (u != null)
                    result.add(u);
            } catch (IllegalArgumentException ex) {
                Log.warn(TAG_LOG, () -> featureNotFoundMessage(s));
            }
        }
        return result;
    }

    public long getInstallTimestamp() {
        return installTimestamp;
    }

    public boolean isSmsAutobackupEnabled() {
        return smsAutobackupEnabled;
    }

    /** The grace period runs while a delete date is set. */
    public boolean isGracePeriodEnabled() {
        return gracePeriodDeleteDate != null;
    }

    public void setGracePeriodDeleteDate(String gracePeriodDeleteDate) {
        this.gracePeriodDeleteDate = gracePeriodDeleteDate;
    }

    public boolean isAppListAutobackupEnabled() {
        return appListAutobackupEnabled;
    }

    public DevInf getServerDevInf() {
        return serverDevInf;
    }

    public void setGracePeriodNotificationShown(boolean gracePeriodNotificationShown) {
        this.gracePeriodNotificationShown = gracePeriodNotificationShown;
    }

    public int getAuthType() {
        return authType;
    }

    public boolean isSubscriptionsEnabled() {
        return subscriptionsEnabled;
    }

    public int getIntSetting(String key, int defaultValue) {
        int value = defaultValue;
        // The raw value is null for a missing key; Integer.parseInt then throws.
        String tmp = getRawSetting(key);
        try {
            // Both a missing key and text such as "abc" fall back to defaultValue through the
            // catch below.
            value = Integer.parseInt(tmp);
        } catch (Exception e) {
            // if the value does not exist or we can't parse it
            // get the default value
        }

        return value;
    }

    public void setGracePeriodPopupShown(boolean gracePeriodPopupShown) {
        this.gracePeriodPopupShown = gracePeriodPopupShown;
    }

    public List<Integer> getAutoUploadBucketIds() {
        return autoUploadBucketIds;
    }

    public com.gallavio.contacts.sync.ContactsSyncConfig createContactsSyncConfig() {
        // Builds a new config from the current fields on each call; the credentials handler reads
        // this object live, so later credential edits still reach it.
        com.gallavio.contacts.sync.ContactsSyncConfig config = new com.gallavio.contacts.sync.ContactsSyncConfig();
        config.syncUrl = getSyncUrl();
        config.username = getUsername();
        config.credentials = createCredentialsHandler();
        config.clientNonce = clientNonce;
        // Auth type 1 asks for preferred type 2; every other auth type asks for 0.
        if (getAuthType() == 1) {
            config.preferredAuthType = 2;
        } else {
            config.preferredAuthType = 0;
        }
        // The user agent is the subclass's client id.
        config.userAgent = getClientId();
        return config;
    }

    public void setHighlightDismissed(boolean highlightDismissed) {
        this.highlightDismissed = highlightDismissed;
    }

    public int getBandwidthSaverStatus() {
        return bandwidthSaverStatus;
    }

    @Deprecated
    public boolean isTermsAccepted() {
        return termsAccepted;
    }

    public int getRateLaunchesSincePrompt() {
        return launchesSincePrompt;
    }

    public void setRateLaunchesSincePrompt(int launchesSincePrompt) {
        this.launchesSincePrompt = launchesSincePrompt;
    }

    public String getSyncServer() {
        // Uses getSyncUrl, so a custom sync URL wins over the default one.
        return StringUtils.getServerFromUrl(getSyncUrl());
    }

    @Deprecated
    public long getTermsCheckedAt() {
        return termsCheckedAt;
    }

    public long getLongSetting(String key, long defaultValue) {
        long value = defaultValue;
        // Same rules as getIntSetting: a missing or non-numeric value gives defaultValue.
        String tmp = getRawSetting(key);
        try {
            value = Long.parseLong(tmp);
        } catch (Exception e) {
            // if the value does not exist or we can't parse it
            // get the default value
        }

        return value;
    }

    public void setFirstInviteSent(boolean firstInviteSent) {
        this.firstInviteSent = firstInviteSent;
    }

    protected EventBus getEventBus() {
        // Protected so a subclass can give another bus; decodeCredential,
        // notifyConfigurationChange and setUserPicture send through it, while
        // dispatchChangeMessages posts to GlobalEventBus directly.
        return EventBus.getInstance();
    }

    public String getStringSetting(String key, String defaultValue) {
        String value = getRawSetting(key);
        // Only null counts as missing; a stored empty string is returned as it is.
        return (value != null) ? value : defaultValue;
    }

    public void setForcedLogout(boolean forcedLogout) {
        this.forcedLogout = forcedLogout;
    }

    public File getCacheDir() {
        // Without a context there is no cache directory, so callers must handle null.
        if (context != null) {
            return context.getCacheDir();
        }
        return null;
    }

    public boolean isSyncPaused() {
        return syncPaused;
    }

    /**
     * Reload settings from store
     */
    protected void loadSettings() {
        // User, device and power settings
        logLevel = getIntSetting("LOG_LEVEL", 1);
        customSyncUrl = getStringSetting("CUSTOM_SYNC_URL", null);

        // Credentials come first and are decoded, with the customization's values as defaults.
        loadCredentials();
        // Uses the same customization value that copyDefaults assigns to firstName.
        firstName = getStringSetting("FIRSTNAME", customization.getExternalUpgradeWithSsoIntegrationParameterName());
        lastName = getStringSetting("LASTNAME", customization.getDefaultLastName());
        activeDeviceId = getStringSetting("ACTIVE_DEVICE_ID", customization.getDefaultActiveDeviceId());
        credInfo = getStringSetting("CRED_INFO", customization.getDefaultCredInfo());
        email = getStringSetting("EMAIL", "");
        // A one-byte array of value 1 is the picture used when USERPICTURE was never stored.
        byte[] transparentDefaultAvatar = new byte[1];
        Arrays.fill(transparentDefaultAvatar, (byte) 1);
        userPicture = getBytesSetting("USERPICTURE", transparentDefaultAvatar);

        String syncModeDefault;
        syncModeDefault = String.valueOf(customization.getSyncModeDefault());
        // The default is customization.getSyncModeDefault() after a string round trip, so it is the same
        // integer.
        syncMode = getIntSetting("SYNC_MODE", Integer.parseInt(syncModeDefault));

        clientNonce = getStringSetting("CLIENT_NONCE", null);

        this.credCheckPending = getBooleanSetting("CRED_CHECK_PENDING", true);
        this.loginAccountChanged = getBooleanSetting("LOGIN_ACCOUNT_CHANGED", false);
        this.emailRequestPending = getBooleanSetting("EMAIL_REQUEST_PENDING", true);
        this.credCheckRemember = getBooleanSetting("CRED_CHECK_REMEMBER", false);
        setupAlreadyShown = getBooleanSetting("SETUP_ALREADY_SHOWN", false);
        bandwidthSaverStatus = getIntSetting("BANDWIDTH_SAVER", customization.getBandwidthSaverStatus());
        unprotectedItemsPresent = getBooleanSetting("THIS_DEVICE_HAVE_UNPROTECTED_ITEMS", true);
        sideMenuAlert = getBooleanSetting("THIS_DEVICE_SIDE_MENU_ALERT", customization.isSecureStuffAlertCheckboxDefault());
        createFamilyMenuAlert = getBooleanSetting("CREATE_FAMILY_SIDE_MENU_ALERT", customization.isCreateFamilySideMenuAlertDefault());
        lastNotificationType = getIntSetting("LAST_NATIVE_NOTIFICATION_USER_ALERT_TYPE", 0);
        // When the key is missing, the timestamp becomes the time of loading rather than 0.
        lastFreeUpSpaceNotificationTime = getLongSetting("LAST_FREE_UP_SPACE_CRITICAL_NOTIFICATION_TIMESTAMP", System.currentTimeMillis());

        // Roaming settings
        if (customization.getRoamingSaverStatusDefault() == 0) {
            roamingSaverStatus = 0;
        } else {
            roamingSaverStatus = getIntSetting("ROAMING_SAVER", 2);
        }

        forceServerCapsRequest = getBooleanSetting("FORCE_SERVER_CAPS_REQ", false);

        // Unique Device ID: load from shared preferences whatever preloaded
        // device ID we may have previously set
        deviceId = getStringSetting("DEVICE_ID", deviceId);

        // Flag to check if WatchFolders should do a "first sync" (sync-all)
        mediaFirstSync = getBooleanSetting("MEDIA_VERY_FIRST_SYNC", mediaFirstSync);

        // Flag that inform if subscription are supported on this device
        subscriptionsEnabled = getBooleanSetting("SUBSCRIPTIONS_ENABLED", subscriptionsEnabled);

        // Flag that inform if terms and conditions have been accepted
        termsAccepted = getBooleanSetting("TERMS_AND_CONDITIONS_ACCEPTED", termsAccepted);

        // Time of the last synchronization check on terms and conditions
        termsCheckedAt = getLongSetting("TERMS_AND_CONDITIONS_CHECKED_AT", termsCheckedAt);

        // Server dev inf
        String serverDevInfString = getStringSetting("SERVER_DEV_INF", null);
        if (serverDevInfString != null && serverDevInfString.length() > 0) {
            DevInfSerializer serializer = new DevInfSerializer();
            try {
                serverDevInf = serializer.deserialize(serverDevInfString);
            } catch (Exception ex) {
                // A value that cannot be parsed is logged and clears serverDevInf.
                Log.error(TAG_LOG, Configuration::deserializeDevInfErrorMessage, ex);
                serverDevInf = null;
            }
        }

        // On a normal start loadConfiguration calls updateAuthType right after this, so the
        // customization's auth type replaces the stored one whenever they differ.
        authType = getIntSetting("AUTH_TYPE", customization.getAuthTypeDefault());

        // OAuth2 tokens and msisdn
        accessToken = getStringSetting("OAUTH2_ACCESS_TOKEN", null);
        refreshToken = getStringSetting("OAUTH2_REFRESH_TOKEN", null);
        expirationDate = getLongSetting("OAUTH2_EXPIRATION_DATE", 0);
        // Stored as text, so the default is the string "0".
        expiresIn = getStringSetting("OAUTH2_EXPIRES_IN", "0");
        lastRefreshDate = getLongSetting("OAUTH2_LAST_REFRESH_DATE", 0);
        msisdn = getStringSetting("OAUTH2_MSISDN", "");

        lastCrashReport = getStringSetting("LAST_CRASH_REPORT", null);
        transcodingUpgradePending = getBooleanSetting("CONF_KEY_TRANSCODING_UPGRADE_PENDING", true);
        rateDontShowAgain = getBooleanSetting("RATE_DONT_SHOW_AGAIN", false);
        firstLaunchTime = getLongSetting("RATE_TIME_OF_ABSOLUTE_FIRST_LAUNCH", 0);
        launchesSincePrompt = getIntSetting("RATE_LAUNCHES_SINCE_LAST_PROMPT", 0);

        installTimestamp = getLongSetting("CONF_KEY_APP_INSTALATION_TIMESTAMP", 0);

        inAppRateLastShown = getLongSetting("CONF_KEY_INAPP_RATE_DIALOG_LASTSHOWN_TIMESTAMP", 0);

        gracePeriodPopupShown = getBooleanSetting("CONF_KEY_GRACE_PERIOD_POP_UP_ALREADY_SHOWN", false);
        gracePeriodNotificationShown = getBooleanSetting("CONF_KEY_GRACE_PERIOD_NATIVE_SYSTEM_NOTIFICATION_ALREADY_SHOWN", false);

        // Goes through the setter; a null date turns the grace period off.
        setGracePeriodDeleteDate(getStringSetting("CONF_KEY_GRACE_PERIOD_DELETE_DATE", null));

        oldSpaceFree = getLongSetting("CONF_KEY_OLD_SPACE_FREE", -1);
        oldSpaceQuota = getLongSetting("CONF_KEY_OLD_SPACE_QUOTA", -1);
        oldSpaceSoftDelete = getLongSetting("CONF_KEY_OLD_SPACE_SOFT_DELETE", -1);
        oldSpaceUsed = getLongSetting("CONF_KEY_OLD_SPACE_USED", -1);
        oldSpaceUnlimited = getBooleanSetting("CONF_KEY_OLD_SPACE_IS_UNLIMITED", false);

        // The load default comes from the customization, while copyDefaults always uses true.
        myConnectionsCheckbox = getBooleanSetting("MY_CONNECTIONS_CHECKBOX", customization.isEmailRequestScreenEnabled());

        automaticImportEnabled = getBooleanSetting("CONF_KEY_AUTOMATIC_IMPORT_ITEMS_INTO_DIGITAL_LIFE", customization.isAutoImportEnabledByDefault());

        gcmToken = getStringSetting("CONF_KEY_GOOGLE_CLOUD_MESSAGING_TOKEN", null);
        expandPhoneAlertEnabled = getBooleanSetting("CONF_KEY_EXPANDPHONE_ALERT_ENABLED", customization.isExpandPhoneAlertEnabled());

        // Parses the text that saveAllSettings wrote with joinIntegerList.
        autoUploadBucketIds = StringUtils.parseIntegerList(getStringSetting("CONF_KEY_AUTO_UPLOAD_BUCKET_IDS", ""));
        highlightDismissed = getBooleanSetting("CONF_KEY_HIGHLIGHT_NOTIFICATION_DISMISSED", true);

        // Both enum sets are rebuilt from their JSON arrays, skipping names that no longer exist.
        completedFeatureUpgrades = loadCompletedFeatureUpgrades();

        collaborativeLabelRefreshPending = getBooleanSetting("CONF_KEY_REFRESH_COLLABORATIVE_LABEL_PENDING", false);
        montagePlayed = getBooleanSetting("CONF_KEY_MONTAGE_PLAYED", false);

        subscriptionPremiumEnabled = getBooleanSetting("SUBSCRIPTION_PREMIUM_ENABLED", false);
        subscriptionPremiumTo = getStringSetting("SUBSCRIPTION_PREMIUM_TO", "");
        currentSubscriptionName = getStringSetting("CURRENT_SUBSCRIPTION_NAME", "");
        pendingLabelsOrigins = loadPendingLabelsOrigins();
        faceFeatureInfo = loadFaceFeatureInfo();

        smsAutobackupEnabled = getBooleanSetting("CONF_KEY_SMS_AUTOBACKUP_ENABLED", false);
        callLogAutobackupEnabled = getBooleanSetting("CONF_KEY_CALLLOG_AUTOBACKUP_ENABLED", false);
        appListAutobackupEnabled = getBooleanSetting("CONF_KEY_APPLIST_AUTOBACKUP_ENABLED", false);

        firstInviteSent = getBooleanSetting("CONF_KEY_IS_FIRST_INVITE_TO_FAMILY_SEND", false);

        lockScreenWallpaper = getBooleanSetting("CONF_KEY_LOCK_SCREEN_BACKGROUND_WALLPAPER", false);

        firstLoadDone = getBooleanSetting("CONF_KEY_FIRSTLOAD_DONE", false);
        // Loaded with default true, matching the field's initial value.
        alveLinEnabled = getBooleanSetting("CONF_KEY_ALVELIN_ENABLED", true);
    }

    public void setLastCrashReport(String lastCrashReport) {
        this.lastCrashReport = lastCrashReport;
    }

    public boolean isCallLogAutobackupEnabled() {
        return callLogAutobackupEnabled;
    }

    public boolean isUserDisabled() {
        return userDisabled;
    }

    /**
     * Update the Auth Type value in memory with the customization value.
     */
    protected void updateAuthType() {
        // Only a differing value is written; setAuthType raises no change flag, so no message is
        // posted, and the new value is stored on the next save.
        int customizationAuthType = customization.getAuthTypeDefault();
        if (customizationAuthType != getAuthType()) {
            setAuthType(customizationAuthType);
        }
    }

    public void setLastFreeUpSpaceNotificationTime(long lastFreeUpSpaceNotificationTime) {
        this.lastFreeUpSpaceNotificationTime = lastFreeUpSpaceNotificationTime;
    }

    public String getCredInfo() {
        return credInfo;
    }

    public byte[] getUserPicture() {
        return userPicture;
    }

    /**
     * Each raised flag posts one message on GlobalEventBus and is then cleared, so a change is
     * announced only once. Message types are: credentials 0, state 1, feature 2, sync settings 3,
     * roaming 5, bandwidth saver 6. Type 4 is sent separately by notifyConfigurationChange.
     */
    protected void dispatchChangeMessages() {
        // Posting order is credentials (0), roaming (5), bandwidth saver (6), sync settings (3),
        // state (1), feature (2).
        if (credentialsChanged) {
            ConfigurationChangeMessage cm = new ConfigurationChangeMessage();
            cm.setMessageType(0);
            GlobalEventBus.post(cm);
            credentialsChanged = false;
        }
        if (roamingChanged) {
            ConfigurationChangeMessage cm = new ConfigurationChangeMessage();
            cm.setMessageType(5);
            GlobalEventBus.post(cm);
            roamingChanged = false;
        }
        if (bandwidthSaverChanged) {
            ConfigurationChangeMessage cm = new ConfigurationChangeMessage();
            cm.setMessageType(6);
            GlobalEventBus.post(cm);
            bandwidthSaverChanged = false;
        }
        if (syncSettingsChanged) {
            ConfigurationChangeMessage cm = new ConfigurationChangeMessage();
            cm.setMessageType(3);
            GlobalEventBus.post(cm);
            syncSettingsChanged = false;
        }
        if (stateChanged) {
            ConfigurationChangeMessage cm = new ConfigurationChangeMessage();
            cm.setMessageType(1);
            GlobalEventBus.post(cm);
            stateChanged = false;
        }
        if (featureChanged) {
            ConfigurationChangeMessage cm = new ConfigurationChangeMessage();
            cm.setMessageType(2);
            GlobalEventBus.post(cm);
            featureChanged = false;
        }
    }

    public void setNotificationType(NotificationTriggerFactory.Type notificationType) {
        // The ordinal is stored as an int and the settings are saved at once.
        this.lastNotificationType = notificationType.ordinal();
        notifyConfigurationChanged();
    }

    /**
     * Creates a credentials handler backed by this configuration.
     *
     * @return the created credentials handler.
     */
    public Credentials createCredentialsHandler() {
        // A new handler on each call; every handler reads and writes this object's fields, so they
        // always agree.
        return new CredentialsHandler();
    }

    public String getUsername() {
        return username;
    }

    /** True while no user name is stored (never logged in, or logged out). */
    public boolean isUserLoggedOut() {
        return username == null || username.length() == 0;
    }

    /** Account details from the stored profile; null when the profile cannot be read. */
    public AccountInfo getAccountInfo() {
        // Parses profileJson; the country comes from the device's default locale, not from the
        // profile.
        com.gallavio.domain.profile.ProfileData profile = getProfileModel();
        if (profile == null) {
            return null;
        }
        return new AccountInfo(profile.getUserId(), profile.getPhoneNumber(),
                new AccountInfo.Country(java.util.Locale.getDefault().getCountry()));
    }

    public void removePendingLabelsOrigin(Labels.Origin origin) {
        // Removing an origin that is not in the set still runs a full save.
        pendingLabelsOrigins.remove(origin);
        notifyConfigurationChanged();
    }

    public void setInAppRateLastShown(long inAppRateLastShown) {
        this.inAppRateLastShown = inAppRateLastShown;
    }

    public long getWatchFolderUpdateTimestamp(String folder, long defaultValue) {
        // One key per folder: the folder name is appended to a fixed prefix.
        String key = "CONF_KEY_WATCHFOLDER_UPDATE_TIMESTAMP_PREFIX" + folder;
        // On the first read the default is stored; example: a first call with 1000 stores 1000,
        // and a later call with 2000 still returns 1000.
        if (!hasSetting(key)) {
            saveLong(key, defaultValue);
            notifyConfigurationChanged();
        }
        return getLongSetting(key, defaultValue);
    }

    public void resetSettings() {
        // Setters that raise flags post their messages on the next save; setBandwidthSaverStatus,
        // setAutomaticImportEnabled, setAutoUploadBucketIds and setGcmToken each save on their
        // own, so one reset can run saveAllSettings several times.
        setBandwidthSaverStatus(customization.getBandwidthSaverStatus());
        setSetupAlreadyShown(false);
        setSideMenuAlert(customization.isSecureStuffAlertCheckboxDefault());
        setLastFreeUpSpaceNotificationTime(System.currentTimeMillis());
        setMyConnectionsCheckbox(customization.isEmailRequestScreenEnabled());
        setAutomaticImportEnabled(customization.isAutoImportEnabledByDefault());
        setRoamingSaverStatus(customization.getRoamingSaverStatusDefault());
        setGcmToken(null);
        setAutoUploadBucketIds(new ArrayList<>());
        setTermsCheckedAt(0L);
        // Unlike copyDefaults, which sets termsAccepted to true, a reset stores false.
        setTermsAccepted(false);
        // The final save writes values whose setters do not save, such as the terms fields and the
        // setup flag.
        notifyConfigurationChanged();
    }

    public void setLockScreenWallpaper(boolean enable) {
        lockScreenWallpaper = enable;
    }

    public boolean isAutomaticImportEnabled() {
        return automaticImportEnabled;
    }

    public void restoreLogLevel() {
        // Pairs with overrideLogLevel: with no earlier override savedLogLevel is -1, and that
        // becomes the log level; Log itself is not told.
        logLevel = savedLogLevel;
        savedLogLevel = -1;
    }

    public void setLogLevel(int logLevel) {
        // Log always receives the level, even when it is unchanged. Only a real change raises
        // syncSettingsChanged.
        if (this.logLevel != logLevel) {
            syncSettingsChanged = true;
            this.logLevel = logLevel;
        }
        Log.setLogLevel(logLevel);
    }

    public boolean isBandwidthSaverEnabled() {
        // Any non-zero status, 1 or 2, counts as enabled.
        return bandwidthSaverStatus != 0;
    }

    public void setLoginAccountChanged(boolean loginAccountChanged) {
        this.loginAccountChanged = loginAccountChanged;
    }

    public String ensureDeviceId() {
        // The device-ID store wins; the in-memory ID is used only when the store has none, and one
        // is generated when both are empty.
        if (StringUtils.isNullOrEmpty(getDeviceIdStore().getDeviceId())) {
            if (StringUtils.isNullOrEmpty(deviceId)) {
                deviceId = generateDeviceId();
            }
            // The generated ID reaches DEVICE_ID only on the next saveAllSettings.
            getDeviceIdStore().setDeviceId(deviceId);
        }
        return getDeviceIdStore().getDeviceId();
    }

    public boolean isCredCheckPending() {
        return credCheckPending;
    }

    /**
     * Saves the settings, either synchronously or in background depending on the implementation.
     */
    public void notifyConfigurationChanged() {
        // saveAllSettings writes with forceSaveNow false and persistSettings commits at the end;
        // the report must come before dispatchChangeMessages, which clears the
        // bandwidthSaverChanged flag the report checks.
        Runnable saveAll = () -> {
            saveAllSettings();
            reportBandwidthSaverChange();
            dispatchChangeMessages();
            persistSettings();
        };
        if (shouldRunAsync()) {
            // Errors on the background path are logged through RxUtils.LOG_ERROR; the success
            // callback does nothing.
            Completable.fromRunnable(saveAll)
                    .subscribeOn(AppSchedulers.background())
                    .subscribe(Configuration::onSaveCompleted, RxUtils.LOG_ERROR);
        } else {
            saveAll.run();
        }
    }

    public void setMediaFirstSync(boolean mediaFirstSync) {
        // Only a real change raises syncSettingsChanged; nothing is saved until the next
        // notifyConfigurationChanged.
        if (mediaFirstSync != this.mediaFirstSync) {
            syncSettingsChanged = true;
            this.mediaFirstSync = mediaFirstSync;
        }
    }

    public boolean isCreateFamilyMenuAlert() {
        return createFamilyMenuAlert;
    }

    public void notifyConfigurationChange(RefreshablePlugin source) {
        // When shouldRunAsync is true the save is only scheduled, so the type 4 message below may
        // go out before it finishes.
        notifyConfigurationChanged();
        ConfigurationChangeMessage m = new ConfigurationChangeMessage();
        // Type 4 carries the plugin as payload and goes through getEventBus, not GlobalEventBus
        // like the other types.
        m.setMessageType(4);
        m.setPayload(source);
        getEventBus().sendMessage(m);
    }

    public void setMyConnectionsCheckbox(boolean myConnectionsCheckbox) {
        // No change flag is raised and nothing is saved here.
        if (this.myConnectionsCheckbox != myConnectionsCheckbox) {
            this.myConnectionsCheckbox = myConnectionsCheckbox;
        }
    }

    /**
     * The source is cached here as a stable value is needed even during the setup.
     */
    public ClientInfo getCachedSource() {
        // Created once from the subclass's createSource and reused afterwards.
        if (cachedSource == null)
            cachedSource = createSource();
        return cachedSource;
    }

    public boolean isFeatureUpgradeCompleted(EasyUpgradersController.FeatureUpgrade type) {
        // After copyDefaults this is true for every upgrade type.
        return completedFeatureUpgrades.contains(type);
    }

    public void saveBoolean(String key, boolean value) {
        // Single-key saves force the store to write at once, unlike the bulk writes in
        // saveAllSettings.
        saveBoolean(key, value, true);
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public float getDisplayDensity() {
        // Never below 1.0; a device density of 0.75 is reported as 1.0. Needs a non-null context.
        return Math.max(context.getResources().getDisplayMetrics().density, 1.0F);
    }

    public boolean isFirstInviteSent() {
        return firstInviteSent;
    }

    public void saveBoolean(String key, boolean value, boolean forceSaveNow) {
        // Booleans are stored as "TRUE" or "FALSE", which getBooleanSetting reads back without
        // regard to case.
        storeString(key, value ? "TRUE" : "FALSE", forceSaveNow);
    }

    public void setExpirationDate(long expirationDate) {
        this.expirationDate = expirationDate;
    }

    @Deprecated
    public String getProfileEmail() {
        return getProfileProperty(ProfileProperty.Property.EMAIL);
    }

    public boolean isFirstLoadDone() {
        return firstLoadDone;
    }

    public void saveBytes(String key, byte[] value) {
        storeBytes(key, value, true);
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public boolean isEmailRequestPending() {
        return emailRequestPending;
    }

    public boolean isUserDeleted() {
        return userDeleted;
    }

    public void setExpiresIn(String expiresIn) {
        this.expiresIn = expiresIn;
    }

    public io.reactivex.Maybe<FaceFeatureRepository.FaceFeatureInfo> getFaceFeatureInfoObservable() {
        // Takes the field once, so the null check and the emitted value see the same object; null
        // gives an empty Maybe.
        FaceFeatureRepository.FaceFeatureInfo info = faceFeatureInfo;
        if (info == null) {
            return io.reactivex.Maybe.empty();
        }
        return io.reactivex.Maybe.just(info);
    }

    public boolean isExpandPhoneAlertEnabled() {
        return expandPhoneAlertEnabled;
    }

    public void saveInt(String key, int value) {
        saveInt(key, value, true);
    }

    public void setLanguageReported(boolean languageReported) {
        this.languageReported = languageReported;
    }

    @Deprecated
    public String getProfileFirstName() {
        return getProfileProperty(ProfileProperty.Property.FIRSTNAME);
    }

    public boolean isGracePeriodNotificationShown() {
        return gracePeriodNotificationShown;
    }

    public void saveInt(String key, int value, boolean forceSaveNow) {
        // Numbers are stored as decimal text and parsed back by getIntSetting and getLongSetting.
        storeString(key, String.valueOf(value), forceSaveNow);
    }

    public void setLastRefreshDate(long lastRefreshDate) {
        this.lastRefreshDate = lastRefreshDate;
    }

    public boolean isForceServerCapsRequest() {
        return forceServerCapsRequest;
    }

    public boolean isGracePeriodPopupShown() {
        return gracePeriodPopupShown;
    }

    public void setMsisdn(String msisdn) {
        this.msisdn = msisdn;
    }

    public String getGcmToken() {
        return gcmToken;
    }

    public boolean isRateDontShowAgain() {
        return rateDontShowAgain;
    }

    public void saveLong(String key, long value) {
        saveLong(key, value, true);
    }

    public boolean setOldSpaceUnlimited(boolean oldSpaceUnlimited) {
        // Returns the value just stored.
        this.oldSpaceUnlimited = oldSpaceUnlimited;
        return oldSpaceUnlimited;
    }

    public String getGracePeriodDeleteDate() {
        return gracePeriodDeleteDate;
    }

    public boolean isForcedLogout() {
        return forcedLogout;
    }

    public void saveLong(String key, long value, boolean forceSaveNow) {
        storeString(key, String.valueOf(value), forceSaveNow);
    }

    public void setOldSpaceQuota(long oldSpaceQuota) {
        this.oldSpaceQuota = oldSpaceQuota;
    }

    public String getLastCrashReport() {
        return lastCrashReport;
    }

    public boolean isLoginAccountChanged() {
        return loginAccountChanged;
    }

    public void saveString(String key, String value) {
        saveString(key, value, true);
    }

    public long setOldSpaceSoftDelete(long oldSpaceSoftDelete) {
        this.oldSpaceSoftDelete = oldSpaceSoftDelete;
        return oldSpaceSoftDelete;
    }

    @Override
    public String getSyncUrl() {
        // A null or empty custom URL falls back to the customization's getDefaultSyncUrl().
        if (StringUtils.isNotNullOrEmpty(customSyncUrl)) {
            return customSyncUrl;
        }
        return customization.getDefaultSyncUrl();
    }

    public long getLastFreeUpSpaceNotificationTime() {
        return lastFreeUpSpaceNotificationTime;
    }

    public void saveString(String key, String value, boolean forceSaveNow) {
        // All typed save methods end here; the forceSaveNow flag is handed to the subclass's
        // storeString.
        storeString(key, value, forceSaveNow);
    }

    public long setOldSpaceUsed(long oldSpaceUsed) {
        this.oldSpaceUsed = oldSpaceUsed;
        return oldSpaceUsed;
    }

    @Deprecated
    public String getProfileLastName() {
        return getProfileProperty(ProfileProperty.Property.LASTNAME);
    }

    public boolean isMyConnectionsCheckbox() {
        return myConnectionsCheckbox;
    }

    /**
     * Store the permanent configuration data to the persisting memory
     */
    protected void saveAllSettings() {
        // Each write passes forceSaveNow false; persistSettings, called after this by
        // notifyConfigurationChanged, commits them together.
        saveInt("LOG_LEVEL", logLevel, false);
        saveString("CUSTOM_SYNC_URL", customSyncUrl, false);

        // If any of the three encrypt calls throws, all three are rewritten as plain text in the
        // catch, and the flag stored below tells loadCredentials not to decrypt them.
        boolean credentialsAessified;
        try {
            // encrypt returns null for a null value, so missing credentials are stored as null.
            saveString("PROFILE_JSON", encrypt(profileJson), false);
            saveString("USERNAME", encrypt(username), false);
            saveString("PASSWORD", encrypt(password), false);

            credentialsAessified = true;
        } catch (Exception e) {
            Log.error(TAG_LOG, Configuration::saveCredentialsErrorMessage, e);
            AnalyticsHolder.monitor.setAppInfoText(AppInfoKey.CREDENTIALS_ENCRYPTION_ISSUE, e.getClass().toString());
            // will be saved unencrypted
            saveString("PROFILE_JSON", profileJson, false);
            saveString("USERNAME", username, false);
            saveString("PASSWORD", password, false);
            credentialsAessified = false;
        }
        // Stores whether the three credential strings above went through the current cipher.
        saveBoolean("CREDENTIALS_AESSIFIED", credentialsAessified, false);

        saveString("FIRSTNAME", firstName, false);
        saveString("LASTNAME", lastName, false);
        saveString("ACTIVE_DEVICE_ID", activeDeviceId, false);
        saveString("CRED_INFO", credInfo, false);
        saveString("EMAIL", email, false);
        // Bytes go straight to storeBytes with forceSaveNow false, like the other bulk writes.
        storeBytes("USERPICTURE", userPicture, false);
        saveString("CLIENT_NONCE", clientNonce, false);

        // Sync settings
        saveBoolean("CRED_CHECK_PENDING", credCheckPending, false);
        saveBoolean("LOGIN_ACCOUNT_CHANGED", loginAccountChanged, false);
        saveBoolean("EMAIL_REQUEST_PENDING", emailRequestPending, false);
        saveBoolean("CRED_CHECK_REMEMBER", credCheckRemember, false);
        saveBoolean("SETUP_ALREADY_SHOWN", setupAlreadyShown, false);
        saveInt("SYNC_MODE", syncMode, false);
        saveBoolean("FORCE_SERVER_CAPS_REQ", forceServerCapsRequest, false);

        saveInt("BANDWIDTH_SAVER", bandwidthSaverStatus, false);

        saveBoolean("THIS_DEVICE_HAVE_UNPROTECTED_ITEMS", unprotectedItemsPresent, false);
        saveBoolean("THIS_DEVICE_SIDE_MENU_ALERT", sideMenuAlert, false);
        saveBoolean("CREATE_FAMILY_SIDE_MENU_ALERT", createFamilyMenuAlert, false);
        saveInt("LAST_NATIVE_NOTIFICATION_USER_ALERT_TYPE", lastNotificationType, false);
        saveLong("LAST_FREE_UP_SPACE_CRITICAL_NOTIFICATION_TIMESTAMP", lastFreeUpSpaceNotificationTime, false);

        // Roaming settings
        if (customization.getRoamingSaverStatusDefault() != 0) {
            saveInt("ROAMING_SAVER", roamingSaverStatus, false);
        }

        // Store the preloaded unique device ID
        if (deviceId == null) deviceId = generateDeviceId();
        saveString("DEVICE_ID", deviceId, false);

        // Flag to check if WatchFolders should do a "first sync" (sync-all)
        saveBoolean("MEDIA_VERY_FIRST_SYNC", mediaFirstSync, false);

        // Flag that inform if subscription are supported on this device
        saveBoolean("SUBSCRIPTIONS_ENABLED", subscriptionsEnabled, false);

        // Flag that inform if terms and conditions have been accepted
        saveBoolean("TERMS_AND_CONDITIONS_ACCEPTED", termsAccepted, false);

        // Time of the last synchronization check on terms and conditions
        saveLong("TERMS_AND_CONDITIONS_CHECKED_AT", termsCheckedAt, false);

        // Save the serverDevInf
        if (serverDevInf != null) {
            DevInfSerializer serializer = new DevInfSerializer();
            try {
                saveString("SERVER_DEV_INF", serializer.serialize(serverDevInf), false);
            } catch (Exception ex) {
                Log.error(TAG_LOG, Configuration::serializeDevInfErrorMessage, ex);
                saveString("SERVER_DEV_INF", "", false);
            }
        } else {
            saveString("SERVER_DEV_INF", "", false);
        }

        // OAuth2 auth type and tokens
        saveInt("AUTH_TYPE", authType, false);
        saveString("OAUTH2_ACCESS_TOKEN", accessToken, false);
        saveString("OAUTH2_REFRESH_TOKEN", refreshToken, false);
        saveLong("OAUTH2_EXPIRATION_DATE", expirationDate, false);
        saveLong("OAUTH2_LAST_REFRESH_DATE", lastRefreshDate, false);
        saveString("OAUTH2_EXPIRES_IN", expiresIn, false);
        saveString("OAUTH2_MSISDN", msisdn, false);

        // Sources configuration
        Enumeration<AbstractSource> enumActiveSources = sources.getActiveSources();
        // Each active source stores its own config, and only when it is marked dirty.
        while (enumActiveSources.hasMoreElements()) {
            RefreshablePluginConfig config = enumActiveSources.nextElement().getConfig();
            if (config.isDirty()) {
                config.storeConfig();
            }
        }
        saveString("LAST_CRASH_REPORT", lastCrashReport, false);
        saveBoolean("CONF_KEY_TRANSCODING_UPGRADE_PENDING", transcodingUpgradePending, false);
        saveBoolean("RATE_DONT_SHOW_AGAIN", rateDontShowAgain, false);
        saveLong("RATE_TIME_OF_ABSOLUTE_FIRST_LAUNCH", firstLaunchTime, false);
        saveInt("RATE_LAUNCHES_SINCE_LAST_PROMPT", launchesSincePrompt, false);
        saveLong("CONF_KEY_INAPP_RATE_DIALOG_LASTSHOWN_TIMESTAMP", inAppRateLastShown, false);
        saveLong("CONF_KEY_APP_INSTALATION_TIMESTAMP", installTimestamp, false);
        saveBoolean("CONF_KEY_GRACE_PERIOD_POP_UP_ALREADY_SHOWN", gracePeriodPopupShown, false);
        saveBoolean("CONF_KEY_GRACE_PERIOD_NATIVE_SYSTEM_NOTIFICATION_ALREADY_SHOWN", gracePeriodNotificationShown, false);
        saveString("CONF_KEY_GRACE_PERIOD_DELETE_DATE", getGracePeriodDeleteDate(), false);

        saveLong("CONF_KEY_OLD_SPACE_FREE", oldSpaceFree, false);
        saveLong("CONF_KEY_OLD_SPACE_QUOTA", oldSpaceQuota, false);
        saveLong("CONF_KEY_OLD_SPACE_SOFT_DELETE", oldSpaceSoftDelete, false);
        saveLong("CONF_KEY_OLD_SPACE_USED", oldSpaceUsed, false);
        saveBoolean("CONF_KEY_OLD_SPACE_IS_UNLIMITED", oldSpaceUnlimited, false);
        saveBoolean("MY_CONNECTIONS_CHECKBOX", myConnectionsCheckbox, false);
        saveBoolean("CONF_KEY_AUTOMATIC_IMPORT_ITEMS_INTO_DIGITAL_LIFE", automaticImportEnabled, false);
        saveString("CONF_KEY_GOOGLE_CLOUD_MESSAGING_TOKEN", gcmToken, false);
        saveBoolean("CONF_KEY_EXPANDPHONE_ALERT_ENABLED", expandPhoneAlertEnabled, false);
        // Written as joined text for StringUtils.parseIntegerList in loadSettings.
        saveString("CONF_KEY_AUTO_UPLOAD_BUCKET_IDS", StringUtils.joinIntegerList(autoUploadBucketIds), false);
        saveBoolean("CONF_KEY_HIGHLIGHT_NOTIFICATION_DISMISSED", highlightDismissed, false);
        // Sets are stored as JSON arrays of enum names for the loaders to parse back.
        saveString("CONF_KEY_FEATURE_UPGRADE_COMPLETED", JsonParserImpl.createDefault().toJson(completedFeatureUpgrades), false);
        saveBoolean("CONF_KEY_REFRESH_COLLABORATIVE_LABEL_PENDING", collaborativeLabelRefreshPending, false);
        saveBoolean("CONF_KEY_MONTAGE_PLAYED", montagePlayed, false);
        saveString("CONF_KEY_PENDING_LABELS_ORIGIN_RESET", JsonParserImpl.createDefault().toJson(pendingLabelsOrigins), false);
        saveString("CONF_KEY_FACE_FEATURE_INFO", JsonParserImpl.createDefault().toJson(faceFeatureInfo), false);
        saveBoolean("SUBSCRIPTION_PREMIUM_ENABLED", subscriptionPremiumEnabled, false);
        saveString("SUBSCRIPTION_PREMIUM_TO", subscriptionPremiumTo, false);
        saveString("CURRENT_SUBSCRIPTION_NAME", currentSubscriptionName, false);
        saveBoolean("CONF_KEY_SMS_AUTOBACKUP_ENABLED", smsAutobackupEnabled, false);
        saveBoolean("CONF_KEY_CALLLOG_AUTOBACKUP_ENABLED", callLogAutobackupEnabled, false);
        saveBoolean("CONF_KEY_APPLIST_AUTOBACKUP_ENABLED", appListAutobackupEnabled, false);
        saveBoolean("CONF_KEY_IS_FIRST_INVITE_TO_FAMILY_SEND", firstInviteSent, false);
        saveBoolean("CONF_KEY_LOCK_SCREEN_BACKGROUND_WALLPAPER", lockScreenWallpaper, false);
        saveBoolean("CONF_KEY_FIRSTLOAD_DONE", firstLoadDone, false);
        saveBoolean("CONF_KEY_ALVELIN_ENABLED", alveLinEnabled, false);
    }

    protected void setPassword(String password) {
        // The password must not be null; only a different value raises credentialsChanged, and
        // nothing is saved here.
        if (!password.equals(this.password)) {
            credentialsChanged = true;
            this.password = password;
        }
    }

    public NotificationTriggerFactory.Type getNotificationType() {
        // The modulo keeps the index in range; with three constants, a stored 4 maps to index 1.
        return NotificationTriggerFactory.Type.values()[lastNotificationType % NotificationTriggerFactory.Type.values().length];
    }

    public boolean isOldSpaceUnlimited() {
        return oldSpaceUnlimited;
    }

    public void setSubscriptionPremiumEnabled(boolean subscriptionPremiumEnabled) {
        this.subscriptionPremiumEnabled = subscriptionPremiumEnabled;
    }

    public long getInAppRateLastShown() {
        return inAppRateLastShown;
    }

    public boolean isCollaborativeLabelRefreshPending() {
        return collaborativeLabelRefreshPending;
    }

    public void setSubscriptionPremiumTo(String subscriptionPremiumTo) {
        this.subscriptionPremiumTo = subscriptionPremiumTo;
    }

    public boolean isLockScreenWallpaper() {
        return lockScreenWallpaper;
    }

    public boolean isSideMenuAlert() {
        return sideMenuAlert;
    }

    public void reportBandwidthSaverStatus(boolean force) {
        // With force true the current status is reported even when it has not changed.
        if (bandwidthSaverChanged || force) {
            trackBandwidthSaverStatus();
        }
    }

    public void setProfileJson(String json) {
        // The JSON is compared as text, so any change raises credentialsChanged, the same flag the
        // username and password use; nothing is saved here.
        if (!profileJson.equals(json)) {
            profileJson = json;
            credentialsChanged = true;
        }
    }

    /**
     * @return the overriding log level if set, the local one otherwise
     */
    public int getEffectiveLogLevel() {
        // overrideLogLevel writes the override into logLevel itself, so logLevel already holds the
        // level in effect.
        if (savedLogLevel == -1) {
            return logLevel;
        }
        return logLevel;
    }

    public boolean isUnprotectedItemsPresent() {
        return unprotectedItemsPresent;
    }

    public void setInstallTimestamp(long installTimestamp) {
        this.installTimestamp = installTimestamp;
    }

    public void setCollaborativeLabelRefreshPending(boolean collaborativeLabelRefreshPending) {
        this.collaborativeLabelRefreshPending = collaborativeLabelRefreshPending;
    }

    public boolean isMediaFirstSync() {
        return mediaFirstSync;
    }

    public final boolean isGalleryEnabled() {
        return customization.isGalleryEnabled();
    }

    public void setInstallTimestampIfUnset(long installTimestamp) {
        // 0 means unset; example: a first call with 5000 stores it and later calls are ignored.
        // Nothing is saved here.
        if (getInstallTimestamp() == 0L) {
            this.installTimestamp = installTimestamp;
        }
    }

    public void setRoamingSaverStatus(int roamingSaverStatus) {
        // Only a real change raises roamingChanged; nothing is saved until the next
        // notifyConfigurationChanged.
        if (this.roamingSaverStatus != roamingSaverStatus) {
            roamingChanged = true;
            this.roamingSaverStatus = roamingSaverStatus;
        }
    }

    public boolean isMontagePlayed() {
        return montagePlayed;
    }

    public boolean isTranscodingUpgradePending() {
        return transcodingUpgradePending;
    }

    public void setAppListAutobackupEnabled(boolean appListAutobackupEnabled) {
        this.appListAutobackupEnabled = appListAutobackupEnabled;
    }

    public void setSmsAutobackupEnabled(boolean smsAutobackupEnabled) {
        this.smsAutobackupEnabled = smsAutobackupEnabled;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAuthType(int authType) {
        this.authType = authType;
    }

    public void setSideMenuAlert(boolean value) {
        // No change flag is raised and nothing is saved here.
        if (this.sideMenuAlert != value) {
            this.sideMenuAlert = value;
        }
    }

    public long getExpirationDate() {
        return expirationDate;
    }

    public void setAutoUploadBucketIds(List<Integer> bucketIds) {
        // The caller's list is kept by reference. The flag and the save happen on every call, even
        // when the ids are unchanged.
        autoUploadBucketIds = bucketIds;
        syncSettingsChanged = true;
        notifyConfigurationChanged();
    }

    public void setUnprotectedItemsPresent(boolean unprotectedItemsPresent) {
        this.unprotectedItemsPresent = unprotectedItemsPresent;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setAutomaticImportEnabled(boolean enable) {
        // Saves at once, and resetSettings relies on this.
        automaticImportEnabled = enable;
        notifyConfigurationChanged();
    }

    public void setServerDevInf(DevInf serverDevInf) {
        this.serverDevInf = serverDevInf;
    }

    public String getExpiresIn() {
        return expiresIn;
    }

    public void setBandwidthSaverStatus(int bandwidthSaverStatus) {
        // Only a real change saves; that save reports the status to analytics and posts message
        // type 6.
        if (this.bandwidthSaverStatus != bandwidthSaverStatus) {
            bandwidthSaverChanged = true;
            this.bandwidthSaverStatus = bandwidthSaverStatus;
            notifyConfigurationChanged();
        }
    }

    public void setSetupAlreadyShown(boolean setupAlreadyShown) {
        // Only a real change raises stateChanged; nothing is saved here.
        if (this.setupAlreadyShown != setupAlreadyShown) {
            stateChanged = true;
            this.setupAlreadyShown = setupAlreadyShown;
        }
    }

    public boolean isLanguageReported() {
        return languageReported;
    }

    public void setCallLogAutobackupEnabled(boolean callLogAutobackupEnabled) {
        this.callLogAutobackupEnabled = callLogAutobackupEnabled;
    }

    public void setSubscriptionsEnabled(boolean subscriptionsEnabled) {
        this.subscriptionsEnabled = subscriptionsEnabled;
    }

    public long getLastRefreshDate() {
        return lastRefreshDate;
    }

    public void setClientNonce(String clientNonce) {
        // A change counts from null to a value, from one value to another, or from a value to
        // null; null to null does nothing.
        if (clientNonce != null && !clientNonce.equals(this.clientNonce) || clientNonce == null && this.clientNonce != null) {
            syncSettingsChanged = true;
            this.clientNonce = clientNonce;
        }
    }

    /** The sync URL the user entered, or null when none is set. */
    public String getCustomSyncUrl() {
        return customSyncUrl;
    }

    public void setCustomSyncUrl(String url) {
        // Compares with the URL in effect, not with customSyncUrl; setting the default URL while
        // no custom one exists leaves customSyncUrl null. url must not be null.
        if (!url.equals(getSyncUrl())) {
            credentialsChanged = true;
            customSyncUrl = url;
        }
    }

    public String getMsisdn() {
        return msisdn;
    }

    /**
     * Overrides the log level, keeping the current one to be restored later.
     */
    public void overrideLogLevel(int logLevel) {
        // Log is not told and no flag is raised. Two overrides keep only the last replaced level:
        // level 1, override 3, override 5, then restore gives 3.
        savedLogLevel = this.logLevel;
        this.logLevel = logLevel;
    }

    public void addPendingLabelsOrigin(Labels.Origin origin) {
        // A HashSet ignores a duplicate origin, but the save still runs.
        pendingLabelsOrigins.add(origin);
        notifyConfigurationChanged();
    }

    public long getOldSpaceQuota() {
        return oldSpaceQuota;
    }

    public void setCredCheckPending(boolean credCheckPending) {
        // Only a real change raises stateChanged; decodeCredential checks this flag to decide
        // whether a decrypt failure logs the user out.
        if (this.credCheckPending != credCheckPending) {
            stateChanged = true;
            this.credCheckPending = credCheckPending;
        }
    }

    @Deprecated
    public void setTermsAccepted(boolean termsAccepted) {
        this.termsAccepted = termsAccepted;
    }

    protected String encrypt(String s) throws Exception {
        // Null passes through unchanged; protected so a subclass can replace the cipher.
        return s == null ? null : Crypto.encrypt(s);
    }

    public long getOldSpaceSoftDelete() {
        return oldSpaceSoftDelete;
    }

    public void setCredInfo(String credInfo) {
        // Null-aware compare, so a null value counts as a change only when the current value is
        // not null.
        if (!StringUtils.equals(credInfo, this.credInfo)) {
            credentialsChanged = true;
            this.credInfo = credInfo;
        }
    }

    @Deprecated
    public void setTermsCheckedAt(long checkedAt) {
        termsCheckedAt = checkedAt;
    }

    public long getOldSpaceUsed() {
        return oldSpaceUsed;
    }

    public void setCurrentSubscriptionName(String currentSubscriptionName) {
        this.currentSubscriptionName = currentSubscriptionName;
    }

    public void setTranscodingUpgradePending(boolean transcodingUpgradePending) {
        this.transcodingUpgradePending = transcodingUpgradePending;
    }

    protected String getPassword() {
        return password;
    }

    public void setEmailRequestPending(boolean emailRequestPending) {
        this.emailRequestPending = emailRequestPending;
    }

    public void setSyncPaused(boolean syncPaused) {
        this.syncPaused = syncPaused;
    }

    /**
     * Load the default configuration values into the local variables
     */
    protected void copyDefaults() {
        // Credentials already in memory are kept; every other field listed here is overwritten.
        // Nothing is saved here; loadConfiguration saves right after.
        Log.info(TAG_LOG, Configuration::copyDefaultsMessage);
        if (username == null) {
            username = customization.getDefaultUsername();
        }
        if (firstName == null) {
            firstName = customization.getExternalUpgradeWithSsoIntegrationParameterName();
        }
        if (lastName == null) {
            lastName = customization.getDefaultLastName();
        }
        if (activeDeviceId == null) {
            activeDeviceId = customization.getDefaultActiveDeviceId();
        }
        if (password == null) {
            password = customization.getDefaultPassword();
        }
        if (credInfo == null) {
            credInfo = customization.getDefaultCredInfo();
        }
        credCheckPending = true;
        loginAccountChanged = false;
        emailRequestPending = true;
        credCheckRemember = false;
        setupAlreadyShown = false;
        syncMode = customization.getSyncModeDefault();
        bandwidthSaverStatus = customization.getBandwidthSaverStatus();
        unprotectedItemsPresent = true;
        sideMenuAlert = customization.isSecureStuffAlertCheckboxDefault();
        createFamilyMenuAlert = customization.isCreateFamilySideMenuAlertDefault();
        roamingSaverStatus = customization.getRoamingSaverStatusDefault();
        forceServerCapsRequest = false;
        // A first run starts with an empty nonce, while loadSettings gives null when CLIENT_NONCE
        // is missing.
        clientNonce = "";
        logLevel = 1;
        authType = customization.getAuthTypeDefault();
        // A new device ID is generated on every call, replacing any previous one.
        deviceId = generateDeviceId();
        mediaFirstSync = true;
        subscriptionsEnabled = false;
        termsAccepted = true;
        termsCheckedAt = 0L;
        transcodingUpgradePending = true;
        rateDontShowAgain = false;
        firstLaunchTime = 0L;
        launchesSincePrompt = 0;
        inAppRateLastShown = 0L;
        installTimestamp = 0L;
        lastNotificationType = 0;
        lastFreeUpSpaceNotificationTime = System.currentTimeMillis();
        gracePeriodPopupShown = false;
        gracePeriodNotificationShown = false;
        setGracePeriodDeleteDate(null);
        oldSpaceFree = -1L;
        oldSpaceQuota = -1L;
        oldSpaceSoftDelete = -1L;
        oldSpaceUsed = -1L;
        oldSpaceUnlimited = false;
        myConnectionsCheckbox = true;
        automaticImportEnabled = customization.isAutoImportEnabledByDefault();
        profileJson = defaultProfileJson();
        expandPhoneAlertEnabled = customization.isExpandPhoneAlertEnabled();
        autoUploadBucketIds = new ArrayList<>();
        highlightDismissed = true;
        // Every upgrade is marked done, so a fresh install skips all of them.
        completedFeatureUpgrades.clear();
        completedFeatureUpgrades.addAll(Arrays.asList(EasyUpgradersController.FeatureUpgrade.values()));
        collaborativeLabelRefreshPending = false;
        faceFeatureInfo = new FaceFeatureRepository.FaceFeatureInfo();
        smsAutobackupEnabled = false;
        callLogAutobackupEnabled = false;
        appListAutobackupEnabled = false;
        firstInviteSent = false;
    }

    public HashSet<Labels.Origin> getPendingLabelsOrigins() {
        return pendingLabelsOrigins;
    }

    public void setFaceFeatureInfo(FaceFeatureRepository.FaceFeatureInfo faceFeatureInfo) {
        // Saves at once, so the JSON under CONF_KEY_FACE_FEATURE_INFO follows each change.
        this.faceFeatureInfo = faceFeatureInfo;
        notifyConfigurationChanged();
    }

    public void setUserDisabled(boolean userDisabled) {
        this.userDisabled = userDisabled;
    }

    @Deprecated
    public String getProfilePhoneNumber() {
        // Returns "" when the profile cannot be parsed or has no active phone.
        com.gallavio.domain.profile.ProfileData profile = getProfileModel();
        ProfilePhone phone = profile != null ? profile.getActivePhone() : null;
        return phone != null ? phone.getPhoneNumber() : "";
    }

    public void setCreateFamilyMenuAlert(boolean createFamilyMenuAlert) {
        // No change flag is raised and nothing is saved here.
        if (this.createFamilyMenuAlert != createFamilyMenuAlert) {
            this.createFamilyMenuAlert = createFamilyMenuAlert;
        }
    }

    public void setUserPicture(byte[] userPicture) {
        // A null picture or one with the same bytes is ignored; a new picture sends a
        // profile-updated message but is stored only on the next save.
        if (userPicture != null && !Arrays.equals(userPicture, this.userPicture)) {
            this.userPicture = userPicture;
            getEventBus().sendMessage(new AccountSettingsScreenController.ProfileUpdatedMessage());
        }
    }

    public String getProfileJson() {
        return profileJson;
    }

    public void setFeatureUpgradeCompleted(EasyUpgradersController.FeatureUpgrade type, boolean completed) {
        // Adds or removes the type, then saves at once.
        if (completed)
            completedFeatureUpgrades.add(type);
        else
            completedFeatureUpgrades.remove(type);
        notifyConfigurationChanged();
    }

    public void setUsername(String username) {
        // username must not be null; only a different value raises credentialsChanged.
        if (!username.equals(this.username)) {
            credentialsChanged = true;
            this.username = username;
        }
    }

    public com.gallavio.domain.profile.ProfileData getProfileModel() {
        try {
            // Parsed again on each call from the current profileJson; any error is logged and
            // gives null.
            return com.gallavio.domain.profile.ProfileData.fromJson(new JSONObject(profileJson));
        } catch (Exception e) {
            Log.warn(TAG_LOG, () -> profileModelErrorMessage(e));
            return null;
        }
    }

    /**
     * Load the configuration
     *
     * @return true if this was the first time this app was run, false otherwise
     */
    public boolean loadConfiguration() {
        // Later calls return false without reading anything.
        if (configurationLoaded) {
            return false; // already loaded
        }
        boolean firstRun = false;
        Log.debug(TAG_LOG, Configuration::loadConfigurationLogMessage);

        // A missing LOG_LEVEL means this is the first run ever of this application
        // (or the settings have been deleted).
        if (getRawSetting("LOG_LEVEL") == null) {
            firstRun = true;
        }

        if (firstRun) {
            copyDefaults();
        } else {
            loadSettings();
            // A stored auth type that differs from the customization's is replaced here.
            updateAuthType();
        }

        // The save writes LOG_LEVEL, so the next start is not treated as a first run.
        notifyConfigurationChanged();

        configurationLoaded = true;
        return firstRun;
    }

    public void setFirstLoadDone() {
        firstLoadDone = true;
    }

    public void setWatchFolderUpdateTimestamp(String folder, long timestamp) {
        // Forces the store to write this one key at once.
        saveLong("CONF_KEY_WATCHFOLDER_UPDATE_TIMESTAMP_PREFIX" + folder, timestamp);
    }

    public void removeWatchFolderUpdateTimestamp(String folder) {
        // Hands the subclass a null value for this folder's key, with a forced write.
        storeString("CONF_KEY_WATCHFOLDER_UPDATE_TIMESTAMP_PREFIX" + folder, null, true);
    }

    public boolean getBooleanSetting(String key, boolean defaultValue) {
        boolean value;
        String tmp = getRawSetting(key);
        if (tmp != null) {
            // Case-insensitive: "true" reads as true, while "yes" or "1" reads as false.
            value = tmp.toUpperCase().equals("TRUE");
        } else {
            value = defaultValue;
        }
        return value;
    }

    public void setUserDeleted(boolean userDeleted) {
        this.userDeleted = userDeleted;
    }

    protected String decrypt(String s) throws Exception {
        // Null passes through unchanged; protected so a subclass can replace the cipher.
        return s == null ? null : Crypto.decrypt(s);
    }

    protected String getAndroidId() {
        // Reads the "android_id" value from Settings.Secure through the context's content
        // resolver.
        return Settings.Secure.getString(context.getContentResolver(), "android_id");
    }

    public long getGracePeriodRemainingMillis() {
        if (getGracePeriodDeleteDate() != null) {
            // Computed against the current time by DateUtils; with no delete date the result is
            // -1.
            return DateUtils.getMillisUntil(getGracePeriodDeleteDate(), Calendar.getInstance().getTimeInMillis());
        }
        return -1L;
    }

    /**
     * Default true, loaded and saved under CONF_KEY_ALVELIN_ENABLED.
     */
    private boolean alveLinEnabled = true;

    private boolean foreground;

    /** The pic of the day; AndroidMainScreen turns it off after the first gallery scan. */
    public void setAlveLinEnabled(boolean alveLinEnabled) {
        // Only the field changes; refreshAlveLin or any other save writes it to the store.
        this.alveLinEnabled = alveLinEnabled;
    }

    /** Saves the pic-of-the-day state and tells the configuration listeners. */
    public void refreshAlveLin() {
        notifyConfigurationChanged();
    }

    public void setForeground(boolean foreground) {
        this.foreground = foreground;
    }

    public void setExpandPhoneAlertEnabled(boolean expandPhoneAlertEnabled) {
        // Saves at once, unlike most plain setters.
        this.expandPhoneAlertEnabled = expandPhoneAlertEnabled;
        notifyConfigurationChanged();
    }

    public Context getContext() {
        return context;
    }

    /**
     * The cookie session of the shared SAPI client, which a forced logout clears.
     */
    public app.http.SessionStore getSessionStore() {
        // Asks SapiClientFactory for a client built from a new CredentialsHandler, this
        // configuration, the customization and the context, and returns that client's store.
        return app.http2.SapiClientFactory.getClient(createCredentialsHandler(), this, customization, getContext()).getStore();
    }

    public int getRoamingSaverStatus() {
        return roamingSaverStatus;
    }

    public void setGcmToken(String gcmToken) {
        // Saves at once; resetSettings clears the token through this.
        this.gcmToken = gcmToken;
        notifyConfigurationChanged();
    }

    private static String copyDefaultsMessage() {
        return "Copying default configuration values";
    }

    private static String cannotUndessifyValueMessage() {
        return "Cannot undessify value";
    }

    private static String cannotUnaessifyValueMessage() {
        return "Cannot unaessify value";
    }

    private static String encryptProfileErrorMessage() {
        return "Error encrypting default user profile.";
    }

    private static String loadConfigurationLogMessage() {
        return "Loading configuration";
    }

    private static String deserializeDevInfErrorMessage() {
        return "Cannot deserialize server dev inf";
    }

    /**
     * Success callback of the background save; there is nothing to do after a save.
     */
    private static void onSaveCompleted() throws Exception {}

    private static String saveCredentialsErrorMessage() {
        return "Cannot save encrypted credentials";
    }

    private static String serializeDevInfErrorMessage() {
        return "Cannot serialize server dev inf";
    }

    /**
     * Must return null for a missing key; first-run detection and every typed getter rely on that.
     */
    protected abstract String getRawSetting(String key);

    public abstract String getClientId();

    public abstract com.gallavio.contacts.syncml.spds.SyncMlDeviceInfo getDeviceIdStore();

    public abstract RxConfiguration getRxConfiguration();

    public abstract String getDeviceName();

    public abstract void storeBytes(String key, byte[] value, boolean forceSaveNow);

    /**
     * forceSave true asks for an immediate write; false leaves the write for persistSettings.
     */
    protected abstract void storeString(String key, String value, boolean forceSave);

    /**
     * Specific implementations decide whether to store the
     * settings in synchronous or asynchronous mode.
     **/
    protected abstract boolean shouldRunAsync();

    /**
     * Does nothing here; a subclass may override it.
     */
    public void setController(Controller controller) {}

    /**
     * Save all the setting parameters to the persistent memory
     */
    public abstract void persistSettings();

    /**
     * Used by getWatchFolderUpdateTimestamp to store the default on first read.
     */
    protected abstract boolean hasSetting(String key);

    /**
     * Called by ensureDeviceId, copyDefaults and saveAllSettings when no device ID is available.
     */
    protected abstract String generateDeviceId();

    protected abstract ClientInfo createSource();

    public abstract byte[] getBytesSetting(String key, byte[] defaultValue);

    /**
     * A view over this Configuration: getters build credential objects from the current fields on
     * each call, and setters write fields back and save.
     */
    protected class CredentialsHandler extends Credentials {
        private void resetToCustomizationBasicCredentials() {
            // Uses the customization's getDefaultUsername(), getDefaultPassword() and getDefaultCredInfo(). These
            // are the same values copyDefaults uses for username, password and credInfo.
            setBasicCredentials(new BasicCredentials(Configuration.this.customization.getDefaultUsername(),
                    Configuration.this.customization.getDefaultPassword(),
                    Configuration.this.customization.getDefaultCredInfo()));
        }

        private void resetToOAuth() {
            // Called only from reset's OAuth branch, where getOAuthCredentials returns a non-null
            // object; the tokens are emptied while the expiry fields are kept and written back.
            OAuthCredentials c = getOAuthCredentials();
            c.setAccessToken("");
            c.setRefreshToken("");
            setOAuthCredentials(c);
        }

        @Override
        public BasicCredentials getBasicCredentials() {
            // Null unless isBasic() holds; the object is rebuilt from the current username,
            // password and credInfo.
            if (isBasic()) {
                return new BasicCredentials(Configuration.this.getUsername(), Configuration.this.getPassword(),
                        Configuration.this.getCredInfo());
            }
            return null;
        }

        @Override
        public int getCredentialsType() {
            // Auth type 0 maps to 0 and 1 to 1; any other auth type gives -1, which reset treats
            // as unknown.
            switch (Configuration.this.getAuthType()) {
                case 0:
                    return 0;
                case 1:
                    return 1;
                default:
                    return -1;
            }
        }

        @Override
        public OAuthCredentials getOAuthCredentials() {
            if (isOAuth()) {
                // The manufacturer comes from the cached source, so the first call may create it.
                return new OAuthCredentials(Configuration.this.getAccessToken(), Configuration.this.getRefreshToken(),
                        Configuration.this.getCachedSource().getManufacturer(),
                        Configuration.this.getExpirationDate(), Configuration.this.getExpiresIn(),
                        Configuration.this.getLastRefreshDate(), Configuration.this.getMsisdn());
            }
            return null;
        }

        @Override
        public void reset() {
            // The branch follows the type: basic goes back to the customization's defaults, OAuth
            // clears the tokens, and any other type is only logged.
            if (isBasic()) {
                resetToCustomizationBasicCredentials();
                Log.info(TAG_LOG, CredentialsHandler::basicCredentialsResetLogMessage);
            } else if (isOAuth()) {
                resetToOAuth();
                Log.info(TAG_LOG, CredentialsHandler::oAuthResetLogMessage);
            } else {
                Log.warn(TAG_LOG, CredentialsHandler::cannotResetUnknownCredentialsTypeLogMessage);
            }
        }

        @Override
        public void setOAuthCredentials(OAuthCredentials v) {
            // The msisdn carried by the credentials is not copied back; the fields are set one by
            // one and a single save follows.
            Configuration.this.setAccessToken(v.getAccessToken());
            Configuration.this.setRefreshToken(v.getRefreshToken());
            Configuration.this.setExpirationDate(v.getExpirationDate());
            Configuration.this.setLastRefreshDate(v.getLastRefreshDate());
            Configuration.this.setExpiresIn(v.getExpiresIn());
            Configuration.this.notifyConfigurationChanged();
        }

        @Override
        public void setBasicCredentials(BasicCredentials v) {
            // Username and password must not be null; a change raises credentialsChanged, so the
            // save below posts message type 0.
            Configuration.this.setUsername(v.getUsername());
            Configuration.this.setPassword(v.getPassword());
            Configuration.this.setCredInfo(v.getCredInfo());
            Configuration.this.notifyConfigurationChanged();
        }

        private static String basicCredentialsResetLogMessage() {
            return "Credentials reset (basic)";
        }

        private static String oAuthResetLogMessage() {
            return "Credentials reset (oAuth)";
        }

        private static String cannotResetUnknownCredentialsTypeLogMessage() {
            return "Cannot reset the credentials: unknown credentials type";
        }
    }

    /**
     * Type 0 credentials, 1 state, 2 feature, 3 sync settings, 5 roaming and 6 bandwidth saver
     * come from dispatchChangeMessages; type 4 comes from notifyConfigurationChange.
     */
    public static class ConfigurationChangeMessage extends BusMessage {

        private int messageType;
        /**
         * Set only on type 4 messages, to the plugin whose configuration changed.
         */
        private RefreshablePlugin payload;

        public int getMessageType() {
            return messageType;
        }

        public void setPayload(RefreshablePlugin source) {
            payload = source;
        }

        public void setMessageType(int messageType) {
            this.messageType = messageType;
        }
    }
}
