/*
 * Answers the app's configuration questions from Android resources, so the resource values a build
 * ships decide its URLs, feature flags, limits, icons and defaults. The constructor fills two
 * kinds of tables. Per-source tables hold an enabled flag and three icon variants, keyed by
 * numeric source id. Extension tables hold an icon and a color, keyed by extension arrays. It then
 * checks the product's enabled-feature list and fails construction if that list is missing or
 * names an unknown ServerCaps.Feature. Most other methods read a resource on each call through the
 * getBoolRes, getIntRes, getStringRes and getStringArrayRes helpers, so only those tables are
 * cached. Relative URL resources are completed with the configured server scheme, host and port by
 * resolveUrl and buildUrl.
 */
package com.gallavio.android;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.Base64;

import app.config.AppConstants;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.MainScreenController;
import com.gallavio.client.controller.NotificationTriggerFactory;
import com.gallavio.client.controller.ServerCaps;
import com.gallavio.client.customization.Customization;
import com.gallavio.sync.client.SyncConfig;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtils;
import com.gallavio.zefiro.R;

import crypto.CipherUtils;

import photoedit.PhotoEditorManager;

import app.screen.ScreenKey;

import storage.LocalStorageSafetyPlayer;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Android customization.
 */
public class AndroidCustomization implements Customization {

    /**
     * Static message builders are passed to Log as method references, so the text is built only
     * when the logger asks for it.
     */
    private static String initSourcesMessage() {
        return "Initializing sources info";
    }

    private static String unknownLoginTypeMessage() {
        return "unable to find suggested oauth login type, returning webview";
    }

    /**
     * Application context, used for every resource and package-manager lookup for the whole life
     * of the object.
     */
    private final Context context;

    /**
     * Filled only by initSources. An id that is absent here counts as disabled in isSourceEnabled.
     */
    private final Hashtable<Integer, Boolean> sourceEnabled = new Hashtable<Integer, Boolean>();
    /**
     * Default icon per source id, returned by getItemsPlaceholderFor. An unknown id yields null
     * from Hashtable.get.
     */
    private final Hashtable<Integer, ScreenKey> sourceIcons = new Hashtable<Integer, ScreenKey>();
    /**
     * Read by both getActiveSourceIcon and getLabelsPlaceholderFor, so those two methods always
     * agree.
     */
    private final Hashtable<Integer, ScreenKey> sourceIconsActive = new Hashtable<Integer, ScreenKey>();
    /**
     * Returned by getSelectedSourceIcon. An unknown id yields null.
     */
    private final Hashtable<Integer, ScreenKey> sourceIconsSelected = new Hashtable<Integer, ScreenKey>();

    /**
     * Java arrays use identity for equals and hashCode, so a fresh array can never be used to get
     * an entry. The extension methods scan every key array instead. Hashtable iteration order is
     * unspecified, so an extension listed in two arrays may match either entry.
     */
    private final Map<String[], ScreenKey> extensionIcons = new Hashtable<String[], ScreenKey>();
    /**
     * Keyed the same way as extensionIcons. The values are color resource ids, not resolved
     * colors.
     */
    private final Map<String[], Integer> extensionColors = new Hashtable<String[], Integer>();

    /**
     * Keeping only the application context means the instance holds no reference to the Context
     * passed in. initSources must run before any source or extension lookup.
     * validateEnabledFeatures throws a RuntimeException when the feature configuration is
     * unusable, so a bad configuration stops construction here.
     */
    public AndroidCustomization(Context context) {
        this.context = context.getApplicationContext();
        initSources();
        validateEnabledFeatures();
    }

    private String resolveUrl(String pathOrUrl) {
        if (StringUtils.isNullOrEmpty(pathOrUrl)) {
            return null;
        } else if (!pathOrUrl.startsWith("http://") && !pathOrUrl.startsWith("https://")) {
            return buildUrl(
                    getStringRes(R.string.app_server_scheme),
                    getStringRes(R.string.app_server_host),
                    getStringRes(R.string.app_server_port),
                    pathOrUrl);
        } else {
            return pathOrUrl;
        }
    }

    public String getNullValue()
    {
        return null;
    }

    private String[] getDisabledFeatures()
    {
        // getIdentifier returns 0 when no disabled_features array exists in the package, which
        // makes this list optional.
        int disabledFeatureArrayResId = context.getResources().getIdentifier("disabled_features", "array", context.getPackageName());
        if (disabledFeatureArrayResId > 0) {
            return context.getResources().getStringArray(disabledFeatureArrayResId);
        } else {
            // With no array, nothing is excluded in isFeatureSupported.
            return new String[0];
        }
    }

    /**
     * The array name is built from the product version: version "pro" gives enabled_features__pro.
     * Unlike the disabled list, a missing array is not tolerated. getIdentifier then returns 0,
     * and getStringArray(0) throws Resources.NotFoundException, which the constructor and
     * isFeatureSupported handle differently.
     */
    private String[] getEnabledFeatures()
    {
        String productVersion = context.getResources().getString(R.string.product_version);
        // An empty version would only produce the bare name "enabled_features__", so it is
        // rejected here with the same exception type the lookup below would throw.
        if(StringUtils.isNullOrEmpty(productVersion)) {
            throw new Resources.NotFoundException("product_version parameter is mandatory but it is empty");
        }
        String enable_feature_id = "enabled_features"+ "__"+ productVersion;
        int enableFeatureArrayResId = context.getResources().getIdentifier(enable_feature_id, "array", context.getPackageName());
        return context.getResources().getStringArray(enableFeatureArrayResId);
    }

    private Resources getResources() {
        return context.getResources();
    }

    /**
     * Each of the three source ids gets an entry in all four source tables, and callers pass those
     * ids to the source getters. The icon and color tables get their keys from separate
     * getStringArrayRes calls and are scanned independently.
     */
    private void initSources() {
        Log.info("AndroidCustomization", AndroidCustomization::initSourcesMessage);

        // The debug message is only built when the logger reports level 2 as loggable.
        if (Log.isLoggable(2)) Log.debug("AndroidCustomization", "Initializing source: "+2048);
        sourceEnabled.put(2048, getBoolRes(R.bool.gallery_enabled));
        sourceIcons.put(2048, new ScreenKey(R.drawable.plans_backup_image));
        sourceIconsActive.put(2048, new ScreenKey(R.drawable.plans_backup_image));
        sourceIconsSelected.put(2048, new ScreenKey(R.drawable.plans_backup_video));

        if (Log.isLoggable(2)) Log.debug("AndroidCustomization", "Initializing source: "+512);
        sourceEnabled.put(512, getBoolRes(R.bool.music_enabled));
        sourceIcons.put(512, new ScreenKey(R.drawable.plans_backup_music));
        sourceIconsActive.put(512, new ScreenKey(R.drawable.plans_backup_music));
        sourceIconsSelected.put(512, new ScreenKey(R.drawable.plans_backup_archive));

        // The order of these puts does not set the matching order, because Hashtable iteration is
        // unordered. Several arrays share one icon, for example text and document.
        extensionIcons.put(getStringArrayRes(R.array.extensions_archive), new ScreenKey(R.drawable.file_archive));
        extensionIcons.put(getStringArrayRes(R.array.extensions_document), new ScreenKey(R.drawable.file_document));
        extensionIcons.put(getStringArrayRes(R.array.extensions_pdf), new ScreenKey(R.drawable.file_pdf));
        extensionIcons.put(getStringArrayRes(R.array.extensions_image), new ScreenKey(R.drawable.file_image));
        extensionIcons.put(getStringArrayRes(R.array.extensions_music), new ScreenKey(R.drawable.file_music));
        extensionIcons.put(getStringArrayRes(R.array.extensions_presentation), new ScreenKey(R.drawable.file_presentation));
        extensionIcons.put(getStringArrayRes(R.array.extensions_spreadsheet), new ScreenKey(R.drawable.file_spreadsheet));
        extensionIcons.put(getStringArrayRes(R.array.extensions_text), new ScreenKey(R.drawable.file_document));
        extensionIcons.put(getStringArrayRes(R.array.extensions_video), new ScreenKey(R.drawable.file_image));
        extensionIcons.put(getStringArrayRes(R.array.extensions_webpage), new ScreenKey(R.drawable.file_info));
        extensionIcons.put(getStringArrayRes(R.array.extensions_snapshot_backup), new ScreenKey(R.drawable.file_unknown));

        // The colors cover the same eleven arrays as the icons. An extension found in none of them
        // gets files_color_unknown.
        extensionColors.put(getStringArrayRes(R.array.extensions_document), R.color.files_color_document);
        extensionColors.put(getStringArrayRes(R.array.extensions_pdf), R.color.files_color_pdf_document);
        extensionColors.put(getStringArrayRes(R.array.extensions_spreadsheet), R.color.files_color_spreadsheet);
        extensionColors.put(getStringArrayRes(R.array.extensions_image), R.color.files_color_image);
        extensionColors.put(getStringArrayRes(R.array.extensions_text), R.color.files_color_text);
        extensionColors.put(getStringArrayRes(R.array.extensions_video), R.color.files_color_video);
        extensionColors.put(getStringArrayRes(R.array.extensions_archive), R.color.files_color_archive);
        extensionColors.put(getStringArrayRes(R.array.extensions_webpage), R.color.files_color_webpage);
        extensionColors.put(getStringArrayRes(R.array.extensions_music), R.color.files_color_music);
        extensionColors.put(getStringArrayRes(R.array.extensions_presentation), R.color.files_color_presentation);
        extensionColors.put(getStringArrayRes(R.array.extensions_snapshot_backup), R.color.files_color_unknown);


        if (Log.isLoggable(2)) Log.debug("AndroidCustomization", "Initializing source: "+256);
        sourceEnabled.put(256, getBoolRes(R.bool.files_enabled));
        sourceIcons.put(256, new ScreenKey(R.drawable.plans_backup_file));
        sourceIconsActive.put(256, new ScreenKey(R.drawable.plans_backup_file));
        sourceIconsSelected.put(256, new ScreenKey(R.drawable.plans_backup_pdf));
    }

    /**
     * True when the device declares the telephony feature. isSmsBackupEnabled uses this.
     */
    private boolean hasTelephony() {
        PackageManager pm = context.getPackageManager();
        return pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    /**
     * An instance method rather than a static one, because the message includes the configured
     * widget id resource.
     */
    private String widgetIdErrorMessage() {
        return "Failed to compute widget id from: " + getStringRes(R.string.home_default_widget_id);
    }

    private static String featureBrandingMessage(ServerCaps.Feature feature) {
        return "Cannot understand if this feature is enabled branding side. Return false: " + feature;
    }

    /**
     * Like the other resource helpers, this throws Resources.NotFoundException when the id has no
     * value in the build. Most callers here let that exception propagate.
     */
    private boolean getBoolRes(int resourceId) {
        return getResources().getBoolean(resourceId);
    }

    private int getIntRes(int resourceId) {
        return getResources().getInteger(resourceId);
    }

    public String getStringRes(int resourceId) {
        return getResources().getString(resourceId);
    }

    public String [] getStringArrayRes(int resourceId) {
        return getResources().getStringArray(resourceId);
    }

    /// Validate if all features are valid: if not  throw an exception simulating branding error (missing feature identifier inside values/string.xml)
    private void validateEnabledFeatures() {
        String []enabledFeatures = null;
        try {
            // Throws Resources.NotFoundException when the version string is empty or the enabled
            // array is missing. The catch below turns that into a RuntimeException with a
            // configuration message.
            enabledFeatures = getEnabledFeatures();
        } catch (Resources.NotFoundException e) {
            throw new RuntimeException("enabled_features or product_version parameters are not defined: please check the branding configuration");
        }
        // Each entry must equal a ServerCaps.Feature constant name exactly, because valueOf is
        // case-sensitive. The first unknown name aborts with a RuntimeException naming it. An
        // empty array passes.
        for (String feature : enabledFeatures)
        {
            try {
                ServerCaps.Feature.valueOf(feature);
            } catch (IllegalArgumentException e) {
                throw new RuntimeException(String.format("Feature %s does not exist but it is present inside 'enabled_features' parameter", feature));
            }
        }
    }

    private String buildUrl(String scheme, String host, String port, String path) {
        return scheme + "://" + host + (port.equals("80") ? "" : ":" + port) + path;
    }

    //MARK: Customization

    @Override
    public boolean isCertificateTransparencyEnabled() {
        return getBoolRes(R.bool.certificate_transparency_enabled);
    }

    @Override
    public long getFreeUpSpaceCriticalThresholdInMb() {
        return getIntRes(R.integer.free_up_space_critical_threshold_in_mb);
    }

    @Override
    public String getPrivacyPageUrl() {
        return resolveUrl(getStringRes(R.string.privacy_page_url));
    }

    @Override
    public String getDefaultUsername() {
        return getStringRes(R.string.app_default_username);
    }

    @Override
    public String getLanguageCode() {
        return getStringRes(R.string.info_upgrade_url);
    }

    @Override
    public NotificationTriggerFactory.Type getNotificationTriggerType() {
        return NotificationTriggerFactory.fromName(getStringRes(R.string.default_feature_hint));
    }

    @Override
    public String getSignupWebViewUrl() {
        return resolveUrl(getStringRes(R.string.signup_web_view_url));
    }

    public boolean isContactsEnabled() {
    	return getBoolRes(R.bool.contacts_enabled);
    }

    @Override
    public boolean isNativeAddressbookEnabled() {
        return getBoolRes(R.bool.native_addressbook_enabled);
    }

    public boolean isForceTraceLog() {
        return getBoolRes(R.bool.force_trace_log);
    }

    @Override
    public String[] getRefreshablesUiOrder() {
        return getStringArrayRes(R.array.refreshables_ui_order);
    }

    @Override
    public boolean isNotificationEnabled() {
        return getBoolRes(R.bool.external_upgrade_with_sso_integration);
    }

    @Override
    public boolean isDebug() {
        return true;
    }

    @Override
    public String getVersion() {
        return "28.0.2.20220218";
    }

    @Override
    public String getSwrveAppId() {
        return getStringRes(R.string.swrve_app_id);
    }

    @Override
    public ScreenKey getActiveSourceIcon(int sourceId) {
        // An id that initSources did not register yields null.
        return sourceIconsActive.get(sourceId);
    }

    @Override
    public ScreenKey getLabelsPlaceholderFor(int sourceId) {
        // Returns the same icon as getActiveSourceIcon.
        return sourceIconsActive.get(sourceId);
    }

    @Override
    public ScreenKey getItemsPlaceholderFor(int sourceId) {
        // Uses the default icon table, which differs from the active one only where the resources
        // differ.
        return sourceIcons.get(sourceId);
    }

    @Override
    public ScreenKey getSelectedSourceIcon(int productId) {
        // Despite the parameter name, the lookup uses the same source ids as the other icon
        // getters.
        return sourceIconsSelected.get(productId);
    }

    public Set<Integer> getEnabledSources() {
        // The set contains every initialized source, including those whose flag is false; use
        // isSourceEnabled for the flag itself.
        return sourceEnabled.keySet();
    }

    /**
     * The whole argument is compared, ignoring case, with each entry of each key array. There is
     * no splitting at a dot, so callers must pass exactly the form stored in the arrays.
     */
    @Override
    public ScreenKey getIconForExtension(String fileName) {
        if (fileName != null) {
            for (String[] extArray : extensionIcons.keySet()) {
                for (String ext : extArray) {
                    if (fileName.equalsIgnoreCase(ext)) {
                        return extensionIcons.get(extArray);
                    }
                }
            }
        }
        // A null argument or no match gives the generic app icon.
        return new ScreenKey(R.drawable.icon);
    }

    @Override
    public int getColorForExtension(String extension) {
        // Same matching rule as getIconForExtension. The result is a color resource id, not a resolved
        // color value.
        if (extension != null) {
            for (String[] extArray : extensionColors.keySet()) {
                for (String ext : extArray) {
                    if (extension.equalsIgnoreCase(ext)) {
                        return extensionColors.get(extArray);
                    }
                }
            }
        }
        // Returned for a null argument or an extension found in no array.
        return R.color.files_color_unknown;
    }

    @Override
    public boolean isSecure() {
        return getBoolRes(R.bool.subscriptions_button_in_account_screen_enabled);
    }

    @Override
    public boolean isMusicExtension(String fileExtension) {
        // Reads the music array again on each call instead of using extensionIcons. A null
        // argument matches nothing, because equalsIgnoreCase(null) returns false.
        for (String extension : getStringArrayRes(R.array.extensions_music)) {
            if (extension.equalsIgnoreCase(fileExtension)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isSmsBackupEnabled() {
    	// The resource flag and hardware telephony are both required, so the flag alone does not
    	// enable SMS backup on a device without telephony.
    	return getBoolRes(R.bool.enable_sms_backup) && hasTelephony();
    }

    @Override
    public Map<String, String> getOAuth2SignatureValidationKeys() {
        String[] keys = getStringArrayRes(R.array.oauth2_signature_validation_keys);
        String[] values = getStringArrayRes(R.array.oauth2_signature_validation_values);
        Map<String,String> map = new HashMap<>();
        if(keys!=null && values!=null) {
            // Keys and values are paired by position, and pairing stops at the shorter array. With
            // 3 keys and 2 values, the third key is dropped. A repeated key keeps the value from
            // its last position.
            for(int i =0; i < keys.length && i < values.length; i++) {
                map.put(keys[i], values[i]);
            }
        }
        return map;
    }

    @Override
    public boolean isSourceEnabled(int sourceId) {
        // Checking containsKey first avoids unboxing a null returned by get for an unknown id.
        if (sourceEnabled.containsKey(sourceId)) {
            return sourceEnabled.get(sourceId);
        }
        return false;
    }

    @Override
    public int getTrackIconColor(long id) {
        // A TypedArray must be recycled after use, so recycle sits in finally and also runs when
        // getColor throws.
        TypedArray colors = getResources().obtainTypedArray(R.array.track_icon_colors_rgb);
        try {
            // The cast applies to id before the remainder is taken, so the index is (int) id
            // modulo the number of colors. Example: id 7 with 5 colors picks index 2, and 0 is the
            // default when that entry is not a color.
            return colors.getColor((int) id % colors.length(), 0);
        } finally {
            colors.recycle();
        }
    }

    @Override
    public long getBandwidthSaverMaxFileSize() {
    	// Long.parseLong throws NumberFormatException if the resource text is not a plain decimal
    	// integer.
    	return Long.parseLong(getStringRes(R.string.bandwidth_saver_large_items_max_file_size));
    }

    @Override
    public int getEmailInvitationInitialDelayMinutes() {
        return getIntRes(R.integer.email_invitation_initial_delay_minutes);
    }

    @Override
    public int getFaceDetectionMinimalFaceNumber() {
        return getIntRes(R.integer.face_detection_minimal_face_number);
    }

    @Override
    public int getMaxSelectableItemsCount() {
        return getIntRes(R.integer.max_selectable_items_count);
    }

    @Override
    public int getScheduledSyncPeriod() {
        return getIntRes(R.integer.scheduled_sync_period);
    }

    @Override
    public int getBatteryLevelThreshold() {
        return getIntRes(R.integer.battery_level_threshold);
    }

    /**
     * Upload size limit in bytes: the server value when set, the branding value otherwise.
     */
    @Override
    public long getUploadMaxFileSize() {
        // The server value is in megabytes.
        long uploadMaxFileSizeInB = Controller.getInstance().getSystemInformation().getUploadMaxFileSizeInMb();

        // Zero or negative falls back to the branding string, which is parsed as a byte count and
        // may throw NumberFormatException.
        if (uploadMaxFileSizeInB <= 0) {
            return Long.parseLong(getStringRes(R.string.max_file_size_for_local_items));
        }
        // Converts megabytes to bytes: 20 gives 20*1024*1024 = 20971520.
        return uploadMaxFileSizeInB*1024*1024;
    }

    @Override
    public boolean isMonitorEnabled() {
        return getBoolRes(R.bool.monitor_enabled);
    }

    @Override
    public boolean isFullscreen() {
        // True exactly when getWebUrl resolves to non-null, that is, when external_upgrade_url is
        // non-empty.
        return getWebUrl() != null;
    }

    @Override
    public boolean isGalleryEnabled() {
        return getResources().getBoolean(R.bool.show_inactive_subscriptions);
    }

    @Override
    public boolean areAllPlansActivatable() {
        return getResources().getBoolean(R.bool.all_plans_activatable);
    }

    @Override
    public boolean isEditPictureEnabled() {
        return getResources().getBoolean(R.bool.edit_picture_enabled);
    }


    @Override
    public boolean isOnboardingFeatureOrientedByDefault() {
        return getBoolRes(R.bool.remote_config_default_use_onboarding_feature_oriented_android);
    }

    @Override
    public boolean isOAuth2NonceValidationEnabled() {
        return getBoolRes(R.bool.oauth2_nonce_validation_enabled);
    }

    @Override
    public boolean isMediaEnabled() {
        return getBoolRes(R.bool.cancel_subscription_button_enabled);
    }

    @Override
    public boolean isBackupModeSelectionEnabledByDefault() {
        return getBoolRes(R.bool.remote_config_default_backup_mode_selection_enabled);
    }

    /**
     * If this method returns true the user can send log
     */
    @Override
    public boolean isSendLogEnabled() {
        return getBoolRes(R.bool.send_log_enabled);
    }

    @Override
    public boolean isEmailRequestScreenEnabled() {
        return getBoolRes(R.bool.email_request_screen_enabled);
    }

    @Override
    public boolean isLogSectionEnabled() {
        return getBoolRes(R.bool.log_section_enabled);
    }

    @Override
    public boolean isFaceDetectionEnabled() {
        return getBoolRes(R.bool.face_detection_enabled);
    }

    @Override
    public boolean isAutoImportEnabledByDefault() {
        return getBoolRes(R.bool.automatic_import_items_into_digital_life);
    }

    @Override
    public int getSmartBackupThresholdPercentage() {
        return getIntRes(R.integer.smart_backup_threshold_percentage);
    }

    @Override
    public int getMobileSignupValidationModeDefault() {
        return getIntRes(R.integer.mobile_signup_validation_mode_default);
    }

    @Override
    public int getAuthTypeDefault() {
        return getIntRes(R.integer.auth_type_default);
    }

    @Override
    public int getSyncModeDefault() {
        return getIntRes(R.integer.sync_mode_default);
    }

    @Override
    public int getBackupModeCardThresholdInMb() {
        return getIntRes(R.integer.backup_mode_card_threshold_in_mb);
    }

    @Override
    public int getBandwidthSaverStatus() {
    	return getIntRes(R.integer.bandwidth_saver_status_default_value);
    }

    @Override
    public boolean isQuotaEnabled() {
        return getBoolRes(R.bool.terminate_service_button_enabled);
    }

    @Override
    public boolean isSkipWelcomeScreenByDefault() {
        return getBoolRes(R.bool.remote_config_default_skip_welcome_screen);
    }

    @Override
    public boolean isSignupPhoneAutofillEnabledByDefault() {
        return getBoolRes(R.bool.remote_config_default_signup_phone_autofill_enabled);
    }

    @Override
    public boolean isWithinDayTime() {
        // Both bounds are inclusive whole hours on the local 24-hour clock. With start 8 and end
        // 20, 20:45 is within and 21:00 is not. If start is greater than end, no hour passes both
        // tests.
        Calendar now = GregorianCalendar.getInstance();
        now.setTime(new Date());
        return getDayTimeStartHours() <= now.get(Calendar.HOUR_OF_DAY) && getDayTimeEndHours() >= now.get(Calendar.HOUR_OF_DAY);
    }

    @Override
    public boolean isPhotoEditorAvailable() {
        try {
            // Any exception raised while asking the editor manager is reported as "not available"
            // instead of propagating.
            return PhotoEditorManager.empty().isEditorAvailable();
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean canCancel() { return getBoolRes(R.bool.premium_feature_hooks_enabled); }

    @Override
    public boolean isExpandPhoneAlertEnabled() {
        return getBoolRes(R.bool.expandphone_alert_enabled);
    }

    @Override
    public boolean isJsonEnabled() {
        return getBoolRes(R.bool.external_upgrade_button_forced_to_shown);
    }

    @Override
    public boolean isReportingSubscriberId() {
        return getBoolRes(R.bool.reporting_subscriber_id);
    }

    @Override
    public boolean isRootDetectionEnabled() {
        return getBoolRes(R.bool.root_detection_enabled);
    }

    @Override
    public boolean isImportAllOnFirstScan() {
        return getBoolRes(R.bool.import_all_on_first_scan);
    }

    @Override
    public boolean isWbxmlEnabled() {
        return getBoolRes(R.bool.use_wbxml);
    }

    @Override
    public boolean isReportingPhoneNumber() {
        return getBoolRes(R.bool.reporting_phone_number);
    }

    @Override
    public boolean isCollageFeatureEnabled() {
        return getBoolRes(R.bool.collage_feature_enabled);
    }

    @Override
    public boolean useCustomFont() {
        return getBoolRes(R.bool.use_custom_font);
    }

    @Override
    public boolean isEmailInvitationEnabled() {
        return getBoolRes(R.bool.email_invitation_enabled);
    }

    @Override
    public boolean isCredentialsRecoveryFromUrl() {
        return getBoolRes(R.bool.credentials_recovery_from_url);
    }

    @Override
    public boolean isChangePasswordFromUrl() {
        return getBoolRes(R.bool.change_password_from_url);
    }

    @Override
    public boolean isBackupModeSelectionCardEnabledByDefault() {
        return getBoolRes(R.bool.remote_config_default_backup_mode_selection_card_enabled);
    }

    @Override
    public boolean isMyConnectionsCheckboxDefault() {
        return getBoolRes(R.bool.my_connections_checkbox_default);
    }

    @Override
    public boolean isSecureStuffAlertCheckboxDefault() {
        return getBoolRes(R.bool.securestuff_alert_checkbox_default);
    }

    @Override
    public boolean isConfigurationScreenPrivacyEnabled() {
        return getBoolRes(R.bool.configuration_screen_privacy_enabled);
    }

    @Override
    public boolean isCreateFamilySideMenuAlertDefault() {
        return getBoolRes(R.bool.familycreate_sidemenu_alert_checkbox_default);
    }

    @Override
    public boolean isMobileSignupEnabled() {
        return getBoolRes(R.bool.mobile_signup_enabled);
    }

    @Override
    public boolean isMultipartUpload() {
        // The flag follows whether getLanguageCode returns a non-empty string.
        return !StringUtils.isNullOrEmpty(getLanguageCode());
    }

    public boolean hasSwrveAppId() {
    	// True whenever the resource behind getSwrveAppId is non-empty.
    	return StringUtils.isNotNullNorEmpty(getSwrveAppId());
    }

    @Override
    public boolean hasSignupWebViewUrl() {
        // getSignupWebViewUrl goes through resolveUrl, so this is true exactly when that resource is
        // non-empty.
        return StringUtils.isNotNullNorEmpty(getSignupWebViewUrl());
    }

    @Override
    public boolean isTvPanelEnabled() {
        return getBoolRes(R.bool.tv_panel_enabled);
    }

    @Override
    public String getTvPanelUrl() {
        return getStringRes(R.string.tv_panel_url);
    }

    @Override
    public boolean isOAuth2AuthenticationInBody() {
        return getBoolRes(R.bool.oauth2_authentication_in_body);
    }

    @Override
    public boolean useCustomTitleFont() {
        return getBoolRes(R.bool.use_custom_title_font);
    }

    @Override
    public String getCopyright() {
        String message = getStringRes(R.string.app_copyright);
        try {
            // Each placeholder is replaced wherever it occurs. If the second replacement throws,
            // the message keeps the year already substituted, and the method still returns a
            // string.
            message = message.replace("${CURRENT_YEAR}", String.valueOf(Calendar.getInstance().get(Calendar.YEAR)));
            message = message.replace("${CUSTOMER_NAME}", getStringRes(R.string.copyright_customer_name));
        } catch (Exception e) {
            // Keep the default in case of exceptions
        }
        return message;
    }


    @Override
    public OAuthLoginScreenType getOAuthLoginScreenType() {
        try {
            // The resource text is upper-cased before valueOf, so any letter case matches a
            // constant. Empty or unknown text falls back to WEBVIEW with a warning.
            return OAuthLoginScreenType.valueOf(getStringRes(R.string.oauth_login_screen_type).toUpperCase());
        } catch (Exception e) {
            Log.warn("AndroidCustomization", AndroidCustomization::unknownLoginTypeMessage);
            return OAuthLoginScreenType.WEBVIEW;
        }
    }

    @Override
    public String getOAuth2RedirectUri() {
        return getStringRes(R.string.oauth2_redirect_uri);
    }

	public boolean isResetPimCommandEnabled() {
		return getBoolRes(R.bool.reset_pim_command_enabled);
	}

	/**
	 * Read as an int resource and widened to long. isWithinDayTime compares it with HOUR_OF_DAY as
	 * an inclusive upper bound.
	 */
	public long getDayTimeEndHours() {
		return getIntRes(R.integer.day_time_end_hours);
	}

	/**
	 * Inclusive lower bound for isWithinDayTime, on the same 0 to 23 hour scale.
	 */
	public long getDayTimeStartHours() {
		return getIntRes(R.integer.day_time_start_hours);
	}

    @Override
    public String getTermsAndConditionsUrl() { return resolveUrl(getStringRes(R.string.terms_and_conditions_url)); }

    @Override
    public String getCredentialsRecoveryUrl() {
        return resolveUrl(getStringRes(R.string.credentials_recovery_url));
    }

    @Override
    public String getSignupWebViewCallback() {
        return getStringRes(R.string.signup_web_view_callback);
    }

    @Override
    public String getSignupBrowserUrlForOAuth() {
        return getStringRes(R.string.signup_browser_url_for_oauth);
    }

    @Override
    public String getChangePasswordUrl() {
        return resolveUrl(getStringRes(R.string.change_password_url));
    }

    // OAuth2 client id
    @Override
    public String getOAuth2ClientId() {
        try {
            // The three Base64 fields of AppConstants.defaultStatus are decoded and passed to
            // CipherUtils.decrypt as data, key and IV, in that order. The decrypted bytes become a
            // String in the platform default charset. Any decode or decrypt failure is rethrown as
            // IllegalArgumentException with the cause attached.
            return new String(CipherUtils.decrypt(
                    Base64.decode(AppConstants.defaultStatus.encodedData, Base64.DEFAULT),
                    Base64.decode(AppConstants.defaultStatus.encodedKey, Base64.DEFAULT),
                    Base64.decode(AppConstants.defaultStatus.encodedIv, Base64.DEFAULT)));
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid OAuth2 client id", e);
        }
    }

    @Override
    public long getPuzzleNotificationPeriodInDays() {
        return getIntRes(R.integer.puzzle_notification_period_in_days);
    }

    @Override
    public String getDefaultCredInfo() {
        return getStringRes(R.string.app_default_credinfo);
    }

    public String getDeviceIdPrefix() {
        return getStringRes(R.string.app_device_id_prefix);
    }

    public String[] getNativeAddressBook() {
        return getResources().getStringArray(R.array.nativeaddressbook);
    }

    public String getUserAgentPrefix() {
        return getStringRes(R.string.app_user_agent_prefix);
    }

    @Override
    public long getPuzzleNotificationExpectedHour() {
        return getIntRes(R.integer.puzzle_notitification_expected_hour);
    }

    @Override
    public long getExpandPhoneAlertThreshold() {
        return getIntRes(R.integer.expandphone_alert_threshold);
    }

    @Override
    public String getAppsFlyerSdkKey() {
        return getStringRes(R.string.appsflyer_sdk_key);
    }

    @Override
    public String getRemoteFeatureHintUrl() {
        return getStringRes(R.string.remote_feature_hint_url);
    }

    @Override
    public String getOAuth2LoggedOutUrl() {
        return getStringRes(R.string.oauth2_logged_out_url);
    }

    // OAuth2 client secret
    @Override
    public String getOAuth2ClientSecret() {
        // Same scheme as getOAuth2ClientId but with the fallbackStatus fields. A failure is wrapped
        // the same way.
        try {
            return new String(CipherUtils.decrypt(
                    Base64.decode(AppConstants.fallbackStatus.encodedData, Base64.DEFAULT),
                    Base64.decode(AppConstants.fallbackStatus.encodedKey, Base64.DEFAULT),
                    Base64.decode(AppConstants.fallbackStatus.encodedIv, Base64.DEFAULT)));
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid OAuth2 client secret", e);
        }
    }

    @Override
    public String getDefaultPhoneNumber() {
        return getStringRes(R.string.app_default_phone_number);
    }

    @Override
    public int getScheduledBackupPeriod() {
        return getIntRes(R.integer.scheduled_backup_period);
    }

    @Override
    public String getPortalUrl() {
        return getStringRes(R.string.portal_url);
    }

    @Override
    public String getOAuth2Scope() {
        return getStringRes(R.string.oauth2_scope);
    }

    @Override
    public String getOAuth2ExtraParameters() {
        return getStringRes(R.string.oauth2_extra_parameters);
    }

    @Override
    public String getPrivacyPolicyUrl() {
        return resolveUrl(getStringRes(R.string.privacy_policy_url));
    }

    @Override
    public String getMobileConnectLoginUrl() {
        return resolveUrl(getStringRes(R.string.mobile_connect_login_url));
    }

    @Override
    public String getMobileConnectRedirectUrl() {
        return resolveUrl(getStringRes(R.string.mobile_connect_redirect_url));
    }

    @Override
    public String getHelpWebViewCallback() {
        return getStringRes(R.string.help_web_view_callback);
    }

    @Override
    public int getRoamingSaverStatusDefault() {
        return getIntRes(R.integer.roaming_saver_status_default);
    }

    @Override
    public String getDefaultSyncUrl() {
        // Unlike resolveUrl, this always builds from the server parts with app_server_path_sync as
        // the path. There is no absolute-URL check and no null-on-empty rule.
        return buildUrl(
                getStringRes(R.string.app_server_scheme),
                getStringRes(R.string.app_server_host),
                getStringRes(R.string.app_server_port),
                getStringRes(R.string.app_server_path_sync));
    }

    @Override
    public String getExternalUpgradeWithSsoIntegrationParameterName() {
        return getStringRes(R.string.external_upgrade_with_sso_integration_parameter_name);
    }

    @Override
    public long getFeatureHintPeriodInDays() {
        return getIntRes(R.integer.feature_hint_period_in_days);
    }

    @Override
    public String getSwrveApiKey() {
        return getStringRes(R.string.swrve_api_key);
    }

    @Override
    public String getDefaultLastName() {
        return getStringRes(R.string.app_default_lastName);
    }

    @Override
    public String getSwrveStackName() {
        return getStringRes(R.string.swrve_stack);
    }

    @Override
    public String getDefaultPassword() {
        return getStringRes(R.string.app_default_password);
    }

    @Override
    public String getAdjustAppToken() {
        return getStringRes(R.string.adjust_app_token);
    }

    @Override
    public String getDefaultFirstName() {
        return getStringRes(R.string.app_default_firstname);
    }

    @Override
    public String getHelpWebViewUrl() {
        return getStringRes(R.string.help_web_view_url);
    }

    @Override
    public String getDefaultActiveDeviceId() {
        return getStringRes(R.string.app_default_active_device_id);
    }

    @Override
    public String getCustomPhotoEditorPackagesUrl() {
        return getStringRes(R.string.custom_photo_editor_packages_url);
    }

    @Override
    public String getOAuth2AccessTokenUri() {
        return getStringRes(R.string.oauth2_access_token_uri);
    }

    @Override
    public String getExternalUpgradeWithSsoIntegrationCallback() {
        return getStringRes(R.string.external_upgrade_with_sso_integration_callback);
    }

    public boolean isContactsSyncSupportsDisplayName() {
        return getBoolRes(R.bool.contacts_sync_supports_display_name);
    }

    @Override
    public boolean isFeatureSupported(ServerCaps.Feature feature) {
        try {
            // Runs first, so a missing product version or enabled array lands in the catch below.
            String[] enabled = getEnabledFeatures();
            List<String> disabled = Arrays.asList(getDisabledFeatures());
            // The disabled list overrides the enabled one, so a feature named in both is
            // unsupported. Matching uses the enum's toString, which must equal the resource text
            // exactly.
            if(disabled.contains(feature.toString())) {
                return false;
            }
            return Arrays.asList(enabled).contains(feature.toString());
        } catch (Exception e) {
            Log.error("AndroidCustomization", () -> featureBrandingMessage(feature), e);
            return false;
        }
    }

    @Override
    public String getOAuth2RevokeTokenUrl() {
        return getStringRes(R.string.oauth2_revoke_token_url);
    }

    @Override
    public String getWebUrl() {
        return resolveUrl(getStringRes(R.string.external_upgrade_url));
    }

    @Override
    public String getChromecastCastApiId() {
        return getStringRes(R.string.chromecast_cast_api_id);
    }

    public String getSqliteDbName() {
        return getStringRes(R.string.sqlite_db_name);
    }

    public boolean isContactsImportEnabled() {
        return getBoolRes(R.bool.contacts_import_enabled);
    }

    @Override
    public String getTvPanelEnabledUserPropertyName() {
        return getStringRes(R.string.tv_panel_enabled_user_property_name);
    }

    @Override
    public MainScreenController.WidgetId getWidgetId() {
        try {
            // valueOf needs an exact WidgetId constant name. Any Throwable, including one from an
            // empty or unknown name, gives GALLERY_WIDGET after a warning.
            return MainScreenController.WidgetId.valueOf(getStringRes(R.string.home_default_widget_id));
        } catch (Throwable e) {
            Log.warn("AndroidCustomization", this::widgetIdErrorMessage);
            return MainScreenController.WidgetId.GALLERY_WIDGET;
        }
    }

    @Override
    public String getOAuth2AuthTokenUri() {
        return getStringRes(R.string.oauth2_auth_token_uri);
    }

    @Override
    public SyncConfig getSyncConfig() {
        // A new config object is built on every call, with the threshold read from the integer
        // resource.
        return new LocalStorageSafetyPlayer(getIntRes(R.integer.local_storage_safety_threshold));
    }

}
