/*
 * Gathers the client's shared collaborators in one object. It is built from its constructor
 * arguments and handed out through getters, several of which return the same field under two
 * names. The refresh trigger, labels, media source utilities, disk image cache and in-memory cache
 * are built on first request, and the first three come from protected factory methods that a
 * subclass can override. Profile, navigation, services and monitor are not constructor arguments,
 * so they stay null until their setters run. Callers reach the instance through ServiceLocator,
 * and every caller shares one static map of global properties.
 */
package com.gallavio.client.controller;

import android.util.LruCache;

import app.platform.ServiceLocator;

import com.gallavio.android.ContentAccess;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.services.ExternalServicesStore;
import com.gallavio.client.source.ControllerListener;
import com.gallavio.client.source.Labels;
import com.gallavio.client.source.WatchFolderHandler;
import com.gallavio.dal.profile.ProfileFieldsSource;
import com.gallavio.systeminformation.model.SystemInformation;
import com.gallavio.transfer.upload.PendingUploadRepository;
import com.gallavio.util.DiskImageCache;
import com.gallavio.util.ImageCache;
import com.gallavio.util.MediaSourceHandler;

import app.download.CloudDeleteQueue;
import app.screen.ScreenNavigator;
import app.store.Store;
import app.sync.refresh.SourceRegistry;
import app.platform.FileSystemInfo;
import account2.LogoutHandler;
import messages.MessageLookup;
import systeminformation.SystemInformationSource;

import java.util.HashMap;
import java.util.Map;

public class Controller extends SelectionState {

    /**
     * Supplies the Android context for the disk image cache, is handed to the bandwidth saver, and
     * is what getFeatureManager returns.
     */
    protected final Configuration configuration;

    protected Customization customization;
    protected final OnboardingCustomization onboardingCustomization;
    protected final SkipWelcomeScreenCustomization skipWelcomeScreenCustomization;

    /**
     * Returned by both getLocalization and getSourceManager, and also passed to the bandwidth
     * saver in the constructor.
     */
    protected MessageLookup sourceManager;
    /**
     * Returned by both getConnector and getRefreshablePluginManager; getStatistics looks up source
     * 2048 through it.
     */
    protected final SourceRegistry connector;
    /**
     * Returned by both getDisplayManager and getSyncManager, and given to the DialogController
     * built in the constructor.
     */
    protected ScreenNavigator syncManager;

    protected ExternalServicesStore services;
    protected LogoutHandler monitor;
    /**
     * Null until setProfile is called, so getProfile can return null.
     */
    private ProfileFieldsSource profile = null;
    private RefreshImportStatusController navigation;

    /**
     * Created on the first getCache call rather than in the constructor.
     */
    private LruCache<String, Object> cache;
    protected ControllerListener sources;
    private WatchFolderHandler sourceList;

    private final PendingUploadRepository uploadManager;
    /**
     * Returned by both getEventBus and getPendingDownloadRepository.
     */
    private final CloudDeleteQueue eventBus;
    /**
     * Returned by both getNotifier and getStore, so the two getters always give the same object.
     */
    private Store notifier;
    private FileSystemInfo fileSystemInfo;
    /**
     * Returned by both getDataProvider and getSystemInformationRepository; getSystemInformation
     * reads through it.
     */
    private final SystemInformationSource dataProvider;

    protected final DialogController controllerHelper;

    private DiskImageCache stringHelper;
    protected Labels labels;
    protected MediaSourceHandler utils;
    protected RefreshTrigger refreshTrigger;
    private ContentAccess platform;

    protected BandwidthSaverController bandwidthSaverController;
    /**
     * Plain constants with no data of their own; SEARCH_SCREEN_ID is marked deprecated, so any new
     * use of it draws a compiler warning.
     */
    public enum ScreenID {
        UNDEFINED_SCREEN_ID, SPLASH_SCREEN_ID, LOGIN_SCREEN_ID, SIGNUP_SCREEN_ID,
        EMAIL_REQUEST_SCREEN_ID, HOME_SCREEN_ID, SETTINGS_SCREEN_ID, ABOUT_SCREEN_ID,
        OPEN_ITEM_SCREEN_ID, ALL_SOURCES_RESUME_SCREEN_ID,
        NOTIFICATION_SCREEN_ID, SELECTIVE_UPLOAD_SCREEN_ID,
        SERVICE_AUTHENTICATOR_SCREEN_ID, DEV_SETTINGS_SCREEN_ID,
        WELCOME_SCREEN_ID, ONBOARDING_SCREEN_ID, ACCOUNT_SETTINGS_SCREEN_ID,
        CHOOSE_SUBSCRIPTION_SCREEN_ID,
        LABEL_PICKER_SCREEN_ID,
        SAVE_TO_SCREEN_ID,
        RECEIVE_SHARE_SCREEN_ID,
        OAUTH2_WEBVIEW_SCREEN_ID,
        TRACK_PLAYBACK_QUESTION_SCREEN_ID,
        TERMS_OF_SERVICE_SCREEN_ID,
        DEBUG_TOOL_ID,
        ACCOUNT_SETTINGS_SCREEN_EDIT_PICTURE_ID,
        WEB_VIEW_SCREEN_ID,
        SERVICE_SETTINGS_SCREEN_ID,
        SERVICE_VIEW_CONNECTION_SCREEN_ID,
        SECURE_STUFF_SCREEN_ID,
        WEBVIEW_ERROR_SCREEN_ID,
        MY_CONNECTIONS_SCREEN_ID,
        INVITE_FAMILY_MEMBERS_SCREEN_ID,
        INTRODUCE_YOURSELF_SCREEN_ID,
        BASIC_EDIT_PROFILE_SCREEN_ID,
        PICK_ITEMS_FROM_SOURCE_SCREEN_ID,
        GET_CONTENT_FROM_SCREEN_ID,
        EXPAND_PHONE_SCREEN_ID,
        WATCHFOLDER_SELECTION_SCREEN_ID,
        SOURCE_FILTERED_VIEW_SCREEN_ID,
        CONTACTS_SCREEN_ID,
        @Deprecated
        SEARCH_SCREEN_ID, 
        RESET_SCREEN_ID, LABELS_SCREEN, 
        OPEN_COLLECTION_SCREEN_ID,
        CONFIGURATION_SCREEN_ID,
        COLLECTION_MEDIA_ITEM_PREVIEW_SCREEN_ID,
        COLLECTION_FILE_ITEM_PREVIEW_SCREEN_ID,
        ALBUM_COLLECTION_SCREEN_ID, 
        SET_COLLECTION_SCREEN_ID,
        JOIN_ALBUM_COLLECTION_SCREEN_ID,
        JOIN_SET_COLLECTION_SCREEN_ID,
        MONTAGE_SCREEN_ID,
        LABEL_MEMBERS_SCREEN_ID,
        SHARED_LABEL_SCREEN_ID,
        PIC_OF_THE_DAY_PREVIEW_SCREEN_ID,
        SMS_BACKUP_SCREEN,
        CALL_LOG_BACKUP_SCREEN,
        APP_LIST_BACKUP_SCREEN,
        FAMILY_INVITATION_INTERMEDIATE_SCREEN,
        PROMOTED_PLAN_SCREEN_ID,
        RALVIREX_LOGIN_SCREEN,
        PRIVACY_WEBVIEW,
        APP_LIST_RESTORE_SCREEN,
        DOCS_SCREEN,
        MUSIC_SCREEN,
        SEARCH_SCREEN_GALLERY_ID,
        SEARCH_SCREEN_FILES_ID,
        FOLDERS_SEARCH_SCREEN,
        FOLDERS_PICKER,
        BLOG_SCREEN,
        FAMILY_SCREEN,
        FOLDER_LINKS_SCREEN_ID,
        FOLDER_SCREEN_ID,
        POTD_PREVIEW_SCREEN_ID,
        TV_PANEL_SCREEN_ID, 
        PUZZLE_SCREEN_ID,
        MARKETING_FRAMES_SCREEN_ID,
        SELECT_DEVICE_BACKUP_SCREEN_ID,
        MANUAL_BACKUP_SCREEN_ID,
        SUBSCRIPTION_PLAN_UPDATE_CONFIRMATION_SCREEN_ID;
    }

    /**
     * Static, so one map is shared by every Controller; it stays null until the first
     * getGlobalProperties call.
     */
    private static Map<GlobalProperty, String> globalProperties;

    /**
     * Keys for the shared global properties map, whose values are strings.
     */
    public enum GlobalProperty {
        PENDING_FAMILY_INVITE_TOKEN,
        PENDING_EMAIL_VALIDATION_TOKEN,
        GOTO_SCREEN,
        JOIN_LABEL,
        JOIN_LABEL_SHOW_SHARED,
        JOIN_LABEL_TOKEN,
        JOIN_LABEL_NAME,
        JOIN_LABEL_SOURCE_TYPES,
        CLOSE_MAIN_SCREEN_ON_RESUME,
        UNSUPPORTED_COMMAND,
    }

    /**
     * Stores the arguments, then builds the DialogController and NotificationController around
     * this instance, and builds the bandwidth saver from the configuration, customization and
     * message lookup.
     */
    public Controller(Configuration configuration, Customization customization, OnboardingCustomization onboardingCustomization, SkipWelcomeScreenCustomization skipWelcomeScreenCustomization, MessageLookup manager, SourceRegistry connector, ScreenNavigator syncManager, ControllerListener sources, WatchFolderHandler sourceList, PendingUploadRepository upload, CloudDeleteQueue bus, Store notifier, FileSystemInfo fileSystemInfo, final ContentAccess platform, final SystemInformationSource dataProvider) {

        this.configuration = configuration;
        this.customization = customization;
        this.onboardingCustomization = onboardingCustomization;
        this.skipWelcomeScreenCustomization = skipWelcomeScreenCustomization;
        this.sourceManager = manager;
        this.connector = connector;
        this.syncManager = syncManager;
        this.sources = sources;
        this.sourceList = sourceList;

        this.uploadManager = upload;
        this.eventBus = bus;
        this.notifier = notifier;
        this.fileSystemInfo = fileSystemInfo;
        this.platform = platform;
        this.dataProvider = dataProvider;

        this.controllerHelper = new DialogController(syncManager, this);
        localSet = new NotificationController(this);

        bandwidthSaverController = new BandwidthSaverController(configuration, customization,manager);
    }

    public static Map<GlobalProperty, String> getGlobalProperties() {
        // The map is created once and then returned on every call, so entries put by one caller
        // are seen by all; a HashMap accepts null values, so a present key can still map to null.
        if (globalProperties == null) {
            globalProperties = new HashMap<>();
        }
        return globalProperties;
    }

    public static Controller getInstance() {
        // The instance comes from ServiceLocator, not from a field of this class.
        return ServiceLocator.getController();
    }

    /**
     * @return the uploadManager
     */
    public com.gallavio.transfer.upload.PendingUploadRepository getUploadManager() {
        return uploadManager;
    }

    /**
     * @return the profile
     */
    public com.gallavio.dal.profile.ProfileFieldsSource getProfile() {
        return profile;
    }

    public RefreshTrigger getRefreshTrigger() {
        // Built through createRefreshTrigger on the first call and reused after that, so an
        // overriding subclass decides what every caller gets.
        if (refreshTrigger == null) {
            refreshTrigger = createRefreshTrigger();
        }
        return refreshTrigger;
    }

    public SourceRegistry getConnector() {
        return connector;
    }

    /**
     * One per Controller, created with the instance and returned as it is by getSourceBlocker.
     */
    private final SourceBlocker sourceBlocker = new SourceBlocker();

    /** Grace-period and other account feature switches are kept by the configuration. */
    public Configuration getFeatureManager() {
        return getConfiguration();
    }

    public SourceBlocker getSourceBlocker() {
        return sourceBlocker;
    }

    /** Notifications are posted through the NotificationController held in getSourceState. */
    public NotificationController getScheduler() {
        return getSourceState();
    }

    /** Item count of the main media source (id 2048). */
    public SourcePluginStats getStatistics() {
        // The count covers every row of the active table of source 2048 in the registry.
        app.sync.refresh.RefreshablePlugin source = getConnector().getSourceById(2048);
        int count;
        try {
            count = source.getActiveTable().countAll();
        } catch (java.io.IOException e) {
            // Wrapped in an unchecked exception so callers need not declare IOException.
            throw new IllegalStateException(e);
        }
        // For example, with 150 rows in that table the result is SourcePluginStats(2048, 0, 150).
        return new SourcePluginStats(2048, 0, count);
    }

    public RefreshImportStatusController getNavigation() {
        return navigation;
    }

    public SkipWelcomeScreenCustomization getSkipWelcomeScreenCustomization() {
        return skipWelcomeScreenCustomization;
    }

    public Store getNotifier() {
        return notifier;
    }

    public Store getStore() {
        return notifier;
    }

    public MessageLookup getLocalization() {
        return sourceManager;
    }

    public ScreenNavigator getDisplayManager() {
        return syncManager;
    }

    public SourceRegistry getRefreshablePluginManager() {
        return connector;
    }

    public SystemInformationSource getSystemInformationRepository() {
        return dataProvider;
    }

    public CloudDeleteQueue getPendingDownloadRepository() {
        return eventBus;
    }

    public SystemInformationSource getDataProvider() {
        return dataProvider;
    }

    public WatchFolderHandler getSourceList() {
        return sourceList;
    }

    public void setServices(ExternalServicesStore services) {
        this.services = services;
    }

    public void setMonitor(LogoutHandler monitor) {
        this.monitor = monitor;
    }

    public void setProfile(ProfileFieldsSource profile) {
        this.profile = profile;
    }

    public void setNavigation(RefreshImportStatusController navigation) {
        this.navigation = navigation;
    }

    /**
     * Factory used by getLabels on its first call; a subclass may return its own Labels.
     */
    protected Labels createLabels() {
        return new Labels();
    }

    /**
     * Default factory for getUtils: it takes the shared instance from ServiceLocator instead of
     * building a new one.
     */
    protected MediaSourceHandler createUtils() {
        return ServiceLocator.getUtils();
    }

    protected RefreshTrigger createRefreshTrigger() {
        return new RefreshTrigger(this);
    }

    public FileSystemInfo getFileSystemInfo()
    {
        return fileSystemInfo;
    }

    public BandwidthSaverController getBandwidthSaver() {
        return bandwidthSaverController;
    }

    public LruCache<String, Object> getCache() {
        if (cache == null) {
            // A plain LruCache counts each entry as size 1 because sizeOf is not overridden, so
            // 4194304 limits the number of entries, not bytes; past it, the least recently used
            // entries are evicted.
            cache = new LruCache<String, Object> (4194304);
        }
        return cache;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public ControllerListener getSourceRegistry() {
        return sources;
    }

    public ContentAccess getPlatform() {
        return platform;
    }

    /**
     * Returns the cached system information, or an empty one if none is cached.
     */
    public SystemInformation getSystemInformation() {
        // Waits through blockingGet for the provider's result; a null result is swapped for a new
        // empty SystemInformation, so callers never receive null.
        SystemInformation value = (SystemInformation) getDataProvider().getSystemInformation().blockingGet();
        return value == null ? new SystemInformation() : value;
    }

    public Customization getCustomization() {
        return customization;
    }

    public DialogController getControllerHelper() {
        return controllerHelper;
    }

    /** Lazily creates the disk based image cache.
     * @return
     */
    public ImageCache getStringHelper() {
        // Built from the configuration's context on the first call and reused after that; callers
        // see it only as the ImageCache type.
        if (stringHelper == null)
            stringHelper = new DiskImageCache(configuration.getContext());
        return stringHelper;
    }

    public ScreenNavigator getSyncManager() {
        return syncManager;
    }

    public ExternalServicesStore getServices() {
        return services;
    }

    /** Return existing Labels, or create new, empty Labels instance */
    public Labels getLabels() {
        if (labels == null)
            labels = createLabels();
        return labels;
    }

    public MessageLookup getSourceManager() {
        return sourceManager;
    }

    public LogoutHandler getMonitor() {
        return monitor;
    }

    public MediaSourceHandler getUtils() {
        // Filled through createUtils on the first call and reused after that.
        if (utils == null)
            utils = createUtils();
        return utils;
    }

    public OnboardingCustomization getOnboardingCustomization() {
        return onboardingCustomization;
    }

    public CloudDeleteQueue getEventBus() {
        return eventBus;
    }
}
