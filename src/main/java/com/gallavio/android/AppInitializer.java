/*
 * Builds the process-wide singleton that wires configuration, the Controller, source plugins,
 * logging, transfer triggers, notifiers and scheduled workers. Callers give it the application
 * context through preInit, and getInstance then creates the instance under a lock and runs init on
 * it. init calls initCoreServices first, because the objects made there (customization,
 * preferences, localization, display manager, plugin registry, Controller) are read by every later
 * step. init then starts network setup, the upload and download triggers, the notifiers and the
 * sync engine, and hands startWorkers to MainThreadScheduler. The getters return the objects built
 * during these steps.
 */
package com.gallavio.android;

import android.Manifest;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiManager;

import com.gallavio.android.activities.AndroidDisplayManager;
import com.gallavio.android.activities.FamilyMembersFragment;
import com.gallavio.android.activities.view.FilesGridFragment;
import com.gallavio.android.activities.view.GalleryGridFragment;
import com.gallavio.android.mediatype.audio.AudioMediaType;
import com.gallavio.android.mediatype.file.FileMediaType;
import com.gallavio.android.mediatype.picture.PictureMediaType;
import com.gallavio.android.mediatype.video.VideoMediaType;
import com.gallavio.android.source.media.MediaStoreSource;
import com.gallavio.android.work.devicestorage.DeviceStorageWorker;
import com.gallavio.android.work.jalrinix.JalriNixWorker;
import com.gallavio.android.work.jalrinix.RemoteJalriNixCheckWorker;
import com.gallavio.android.work.lockscreen.LockScreenWorker;
import com.gallavio.android.work.media.transfer.TransferNetworkWakeUp;
import com.gallavio.android.work.media.transfer.download.DownloadWorker;
import com.gallavio.android.work.media.transfer.upload.UploadWorker;
import com.gallavio.android.work.alvelin.AlveLinWorker;
import com.gallavio.android.work.puzzle.PuzzleNotificationWorker;
import com.gallavio.client.account.AccountQuotaHandler;
import com.gallavio.client.account.AccountQuotaSubject;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.HttpErrorHandler;
import com.gallavio.client.controller.OnboardingCustomization;
import com.gallavio.client.controller.RefreshImportStatusController;
import com.gallavio.client.controller.ScreenCallbacks;
import com.gallavio.client.controller.ServerCaps;
import com.gallavio.client.controller.SkipWelcomeScreenCustomization;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.engine.FamilyChangeListener;
import com.gallavio.client.engine.IllicitItemMessage;
import com.gallavio.client.engine.IllicitItemMessageHandler;
import com.gallavio.client.engine.InfectedItemMessage;
import com.gallavio.client.engine.InfectedItemMessageHandler;
import com.gallavio.client.services.ExternalServicesStore;
import com.gallavio.client.source.WatchFolderHandler;
import com.gallavio.client.source.family.FamilyItemAdded;
import com.gallavio.client.source.family.FamilyModelChangeBusMessage;
import com.gallavio.client.upgrade.easy.EasyUpgradersController;
import com.gallavio.dal.profile.ProfileFieldsRepository;
import com.gallavio.http.HttpRequestFactory;
import com.gallavio.platform.PlatformEnvironmentImpl;
import com.gallavio.transfer.TransferController;
import com.gallavio.util.Folder;
import com.gallavio.util.Log;
import com.gallavio.util.LogFileAppender;
import com.gallavio.util.LogManager;
import com.gallavio.util.RxUtils;
import com.gallavio.util.Sha256UtilsKt;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.swrve.sdk.SwrveIdentityResponse;
import com.swrve.sdk.SwrveSDK;

import app.analytics.AnalyticsHolder;
import androidhttp.AndroidRequestFactory;
import appstorage.AppStorage;
import appstorage.RestAppStorage;
import app.connectivity.NetworkStatusObserver;
import app.download.CloudDeleteQueue;
import app.email.MissingEmailHandler;
import eventbus.GlobalEventBus;
import app.family.storage.FamilyPlugin;
import account2.LogoutHandler;
import account2.LogoutPresenter;
import schedulers.MainThreadScheduler;
import app.media.plugin.MediaTypePluginRegistry;
import messages.MessageLookup;
import app.network.NetworkSetup;
import app.network.NetworkSetupRunner;
import app.notification.TransferNotificationManager;
import app.notification.UploadNotificationManager;
import app.platform.PlatformEnvironmentProvider;
import app.platform.ServiceLocator;
import profile.repository.ProfileRepository;
import profile.repository.RestProfileRepository;
import app.sync.refresh.SourceRegistry;
import app.http.HttpClientProvider;
import app.http.RetrofitServiceFactory;
import app.http2.SapiClientFactory;
import android.source.AndroidSourcePluginFactory;
import storage.StorageManager;
import app.store.PreferencesStore;
import app.sync.config.SyncRegistry;
import systeminformation.SystemInformationRepository;
import termsconditions.TermsAndConditionsHandler;
import app.transfer.view.TransferFactory;
import app.troubleshooting.TroubleshootingNotifier;
import app.upgrade.TranscodingUpgrader;
import values.NullValueHolder;
import watchfolder.AndroidWatchFolderHandler;
import app.wiring.AppFactory;

import java.io.IOException;
import java.util.ArrayList;

public class AppInitializer {

    /**
     * Holds the application context, never the caller's own context. getInstance refuses to run
     * while this is null.
     */
    private static Context appContext = null;
    /**
     * Replaced by a fresh, re-initialized object whenever getOrCreate finds that its controller is
     * null.
     */
    private static AppInitializer instance = null;
    /**
     * 2 * 1024 * 1024 = 2,097,152 bytes. initLogging passes it to the log file appender as its
     * maximum file size.
     */
    private final static Long maxLogSize = Long.valueOf(2 * 1024 * 1024); // max 2M Bytes
    /**
     * Guards the check-and-create sequence in getOrCreate, so concurrent callers get one instance.
     */
    private static final Object instanceLock = new Object();

    private AndroidConfiguration preferences;
    private AndroidCustomization configuration;
    private Controller controller;
    private IllicitItemMessageHandler illicitItemHandler;
    private InfectedItemMessageHandler infectedItemHandler;
    private FamilyChangeListener familyItemHandler;
    private SyncLock sessionState;
    private AndroidDisplayManager homeScreen;
    private AndroidLocalization localization;
    private SourceRegistry pluginManager;
    private MissingEmailHandler watchFolderSync;
    private TermsAndConditionsHandler backgroundTasks;
    private SourceSetup sourceSetup;
    private WatchFolderHandler sourceAdapter;
    private TransferController downloadTask;
    private TransferController uploadTask;
    private WifiManager.WifiLock wifiLock = null;
    /**
     * Set partway through init, just before the upgraders run. Any later init call on the same
     * object returns at once from its first check.
     */
    private boolean initialized = false;
    private MediaStoreSource mediaSource;

    private com.gallavio.client.source.LabelMembershipListener sourceRegistry;
    private FileDeleteObserver logWatcher;
    private PreferencesStore localStorage;

    /**
     * Also becomes true while init is still running its later steps, since the flag is set before
     * the triggers and the sync engine start.
     */
    public static boolean isInitialized() {
        return instance != null && instance.initialized;
    }

    /**
     * Stores ctx.getApplicationContext(), so the caller's own context is not kept.
     */
    public static void preInit(Context ctx) {
        appContext = ctx.getApplicationContext();
    }

    /**
     * Throws IllegalStateException until preInit has supplied a context. After that it creates and
     * initializes the instance on first use.
     */
    public static AppInitializer getInstance() {
        if (appContext == null) {
            throw new IllegalStateException("null context, call preInit with valid application context first");
        }
        return getOrCreate(appContext);
    }

    /**
     * Skips the preInit check: getOrCreate stores this context through preInit when none is set
     * yet.
     */
    @Deprecated
    public static AppInitializer getInstanceCompat(Context ctx) {
        return getOrCreate(ctx);
    }

    /**
     * The whole check runs inside instanceLock. The first call constructs the object and runs
     * init. Later calls return the same object, unless its controller is still null; then the
     * error is logged and a new instance is built and initialized in its place.
     */
    private static AppInitializer getOrCreate(Context ctx) {
        synchronized (instanceLock) {
            if (appContext == null) {
                preInit(ctx);
            }

            if (instance == null) {
                instance = new AppInitializer();
                instance.init(ctx);
            } else {
                if (instance.getController() == null) {
                    Log.error("AppInitializer", () -> controllerCreatingMessage());
                    instance = new AppInitializer();
                    instance.init(ctx);
                }
            }
        }
        return instance;
    }

    private AppInitializer() {
    }

    /**
     * Identifies the user to the Swrve SDK by the profile user ID. The success and error callbacks
     * only log, and any exception thrown by the call is caught and logged, so a Swrve failure
     * never stops init.
     */
    private void initSwrve() {
        try {
            Log.info("AppInitializer", () -> swrveInitMessage());
            SwrveSDK.identify(preferences.getProfileModel().getUserId(), new SwrveIdentityResponse() {

                //Failed
                @Override
                public void onError(final int status, final String message) {
                    Log.error("AppInitializer", () -> initFailedMessage(message));
                }

                //Success
                @Override
                public void onSuccess(final String externalUserId, final String swrveId) {
                    Log.info("AppInitializer", () -> initSucceededMessage());
                }

                //Log methods
                private String initFailedMessage(String message) {
                    return "Swrve sdk initialization failed: " + message;
                }

                private String initSucceededMessage() {
                    return "Swrve sdk correctly initialized";
                }
            });
        } catch (Exception e) {
            // Swallows the exception so that the remaining init steps still run.
            Log.error("AppInitializer", () -> swrveFailedMessage());
        }
    }

    /**
     * synchronized, so two threads can't run the same instance's setup at once. With a null
     * context it records an exception in Crashlytics and kills its own process instead of
     * continuing half-built.
     */
    private synchronized void init(Context ctx) {
        if (initialized) {
            return;
        }

        if (ctx == null) {
            FirebaseCrashlytics.getInstance().recordException(new IllegalStateException("AppInitializer#init invoked with null context"));
            android.os.Process.killProcess(android.os.Process.myPid());

            return;
        }

        // Most steps use this application context, but the transfer triggers, notification
        // managers and sync engine below receive the caller's ctx.
        Context context = ctx.getApplicationContext();

        // Must run first: preferences, configuration, controller and homeScreen are all created
        // inside it and read by every step below.
        initCoreServices(context);

        sessionState = new SyncLock();

        // Replaces the level given to Log.initLog in initLogging with the one from preferences.
        Log.setLogLevel(preferences.getEffectiveLogLevel());

        // Later requests through HttpRequestFactory use the Android request factory from here on.
        HttpRequestFactory.getInstance().setRequestFactory(new AndroidRequestFactory());

        // Takes the Wi-Fi lock only when bandwidth saver is enabled. It stays held through the
        // upgraders and the label listener registration, then releaseWifiLock drops it.
        maybeAcquireWifiLock(context);

        initialized = true;

        // Both upgrade passes run synchronously on the init thread, before the listeners and
        // triggers are set up.
        new TranscodingUpgrader().upgrade();
        EasyUpgradersController.upgradeAll();

        sourceRegistry = new com.gallavio.client.source.LabelMembershipListener();
        // Keeps the listener in a field so the label items table and this object share the same
        // listener.
        controller.getLabels().getLabelItemsTable().addListener(sourceRegistry);

        // A no-op when the lock was never acquired, that is when bandwidth saver is off.
        releaseWifiLock();
        NetworkStatusObserver.getInstance().register(context);

        // Runs the network setup runner, then the network setup, before any transfer trigger is
        // started.
        NetworkSetupRunner.getInstance().run();
        NetworkSetup.getInstance().setup();

        // Publishes the locally stored quota right away, before any request to the server.
        AccountQuotaHandler quotaHandler = new AccountQuotaHandler(preferences);
        AccountQuotaSubject.getInstance().publish(quotaHandler.getLocalQuota());

        // Each trigger gets its worker starter and the network wake-up listener, and is started at
        // once. The upload trigger starts before the download trigger.
        uploadTask = TransferFactory.createUploadTrigger(ctx, UploadWorker.createStarter(ctx), TransferNetworkWakeUp.networkListener());
        uploadTask.start();

        downloadTask = TransferFactory.createDownloadTrigger(ctx, DownloadWorker.createStarter(ctx), TransferNetworkWakeUp.networkListener());
        downloadTask.start();

        //Notifiers
        UploadNotificationManager.getInstance(ctx, preferences, homeScreen).getSubscription();
        // Both notification managers are built from the same preferences and display manager.
        // Calling getSubscription on each activates it.
        TransferNotificationManager.getInstance(ctx, preferences, homeScreen).getSubscription();
        // Init sync engine
        initSyncEngine(ctx);

        // Wraps startWorkers in a Completable subscribed on MainThreadScheduler. Any exception
        // goes to RxUtils.LOG_ERROR and is not rethrown from init.
        io.reactivex.Completable.fromAction(() -> runStartup(context))
                .subscribeOn(MainThreadScheduler.get())
                .subscribe(RxUtils.EMPTY_ACTION, RxUtils.LOG_ERROR);

        TroubleshootingNotifier.getInstance().subscribeTroubleshooting(context);

        // Sends only a SHA-256 hash of the user ID to Crashlytics.
        reportUserToCrashlytics();

        // Swrve is set up only when the customization has a Swrve app ID.
        if (configuration.hasSwrveAppId() && configuration.hasSwrveAppId()) {
            initSwrve();
        }

        NotificationUtilsSingleton.INSTANCE.getUtils().updateNotificationStatus(ctx);

        // Records the first init time once; later launches leave the stored value unchanged.
        Controller.getInstance().getConfiguration().setInstallTimestampIfUnset(System.currentTimeMillis());
    }

    private void initWatchFolders(Context ctx) {
        // Import scheduling needs WRITE_EXTERNAL_STORAGE. Without it, both the change-triggered
        // and the periodic imports are skipped and only an info line is logged.
        if (androidx.core.content.ContextCompat.checkSelfPermission(ctx, Manifest.permission.WRITE_EXTERNAL_STORAGE) == android.content.pm.PackageManager.PERMISSION_GRANTED) {
            ScreenCallbacks syncLabelsCallback = ServiceLocator.getAutoImportScheduler();
            syncLabelsCallback.scheduleImportsOnChange();
            syncLabelsCallback.schedulePeriodicImports();
        } else {
            Log.info("AppInitializer", () -> storagePermissionMessage());
        }

    }

    private void initDeviceFeatures() {
        //Device Features
        AppFactory.createCollageFeatureDiscovery().startNotificationPipeline();
    }

    private void initSyncEngine(Context ctx) {
        // Adapts customization, preferences, localization and the controller's source state into
        // the collaborators that SyncRegistry.configure takes.
        ContactsSyncBridge bridge = new ContactsSyncBridge(
                configuration,
                preferences,
                localization,
                controller.getSourceState());

        // configure must run before isSyncEnabled below, which asks the same registry.
        SyncRegistry.getInstance().configure(
                ctx,
                bridge.createAccountHelper(),
                bridge.createPermissionCheck(),
                bridge.createNotificationProvider(),
                bridge.createAccountSettings(),
                bridge.createSyncSettings(),
                bridge.createInterceptorSwitch(),
                bridge.createActivityReporter(),
                bridge.getPermissionMissingListener(),
                bridge.getAccountType(),
                bridge.getAccountName(),
                bridge.getWorkPhoneLabel()
        );

        // Only when sync is enabled does it call start(false) on the sync scheduler, through
        // MainThreadScheduler; errors are logged, not thrown.
        if (SyncRegistry.getInstance().isSyncEnabled(ctx)) {
            io.reactivex.Completable.fromAction(() -> disableAnalytics(SyncRegistry.getInstance()))
                    .subscribeOn(MainThreadScheduler.get())
                    .subscribe(RxUtils.EMPTY_ACTION, RxUtils.LOG_ERROR);
        }
    }

    /**
     * Its only action is start(false) on the registry's sync scheduler.
     */
    private static void disableAnalytics(SyncRegistry service) throws Exception {
        service.getSyncScheduler().start(false);
    }

    /**
     * The services store is built from the controller and then set back on it, so this must run
     * after the controller exists.
     */
    private void initServices() {
        ExternalServicesStore services = new ExternalServicesStore(controller);
        controller.setServices(services);
    }

    /**
     * Schedules periodic lock screen work only while the lock-screen wallpaper preference is on.
     */
    private void initLockScreen(Context ctx) {
        if (preferences.isLockScreenWallpaper()) {
            LockScreenWorker.schedulePeriodicWork(ctx);
        }
    }

    private void initLogging(Context ctx) {
        // Create the logs directory under the user data folder.
        LogManager logManager = new LogManager();
        // Builds the path cacheDir + separator + "logs" + separator. For example, "/data/x/cache"
        // gives "/data/x/cache/logs/" when the separator is "/".
        StringBuilder logDirectoryName = new StringBuilder();
        logDirectoryName.append(getLogDirectory(ctx));

        logDirectoryName.append(Folder.getSeparator());
        logDirectoryName.append("logs");
        logDirectoryName.append(Folder.getSeparator());

        // A failure to create the folder is ignored, so logging setup and app start carry on.
        try {
            Folder logDirectory = new Folder(logDirectoryName.toString());
            if (!logDirectory.exists()) {
                logDirectory.mkdirs();
            }
        } catch (IOException ioe) {
            // ignored
        }

        // When external storage is not mounted, the appender is switched to private storage.
        boolean memoryCardPresent = android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState());
        final LogFileAppender logFileAppender = new LogFileAppender(logDirectoryName.toString(), "synclog.txt");
        logFileAppender.setUsePrivateStorage(!memoryCardPresent);
        logFileAppender.setMaxFileSize(maxLogSize);

        logManager.addAppender(logFileAppender);

        // Watches the same directory and file name that the appender writes, and its listener
        // flushes that appender.
        logWatcher = new FileDeleteObserver(logDirectoryName.toString(), "synclog.txt");
        logWatcher.setListener(() -> flushLog(logFileAppender));
        logWatcher.startWatching();

        // Starts logging at level 1. If isForceTraceLog is set, level 3 is forced next.
        Log.initLog(logManager, 1);

        if (configuration.isForceTraceLog()) {
            Log.forceLogLevel(3);
        }
        Log.info("AppInitializer", () -> memoryCardMessage(memoryCardPresent));
        Log.info("AppInitializer", () -> logFileMessage(logDirectoryName, "synclog.txt"));
    }

    /**
     * The null check keeps the watcher callback from failing when no appender is passed.
     */
    private static void flushLog(LogFileAppender logFileAppender) {
        if (logFileAppender != null) {
            logFileAppender.flush();
        }
    }

    /**
     * Each handler is built from the controller. Infected-item messages are delivered through
     * subscribeAsync, the others through subscribe.
     */
    private void registerMessageHandlers() {
        illicitItemHandler = new IllicitItemMessageHandler(controller);
        GlobalEventBus.subscribe(IllicitItemMessage.class, illicitItemHandler);

        infectedItemHandler = new InfectedItemMessageHandler(controller);
        GlobalEventBus.subscribeAsync(InfectedItemMessage.class, infectedItemHandler);

        familyItemHandler = new FamilyChangeListener(controller);
        // One FamilyChangeListener instance receives both family model changes and family item
        // additions.
        GlobalEventBus.subscribe(FamilyModelChangeBusMessage.class, familyItemHandler);
        GlobalEventBus.subscribe(FamilyItemAdded.class, familyItemHandler);
    }

    /**
     * The cache directory path, shared by initLogging and ensureLogDirectory.
     */
    private String getLogDirectory(Context ctx) {
        String dir = ViewUtils.getCacheDirPath(ctx);
        Log.debug("AppInitializer", () -> dataDirectoryMessage(dir));
        return dir;
    }


    /**
     * Order matters here. Customization first, since it names the SQLite database for the platform
     * environment. Logging is set up before the crash handler is installed. The plugin registry
     * exists before preferences, and preferences before the Controller. The controller is then set
     * back on preferences and the plugin registry, and the remaining handlers are wired in.
     */
    private synchronized void initCoreServices(final Context ctx) {

        configuration = new AndroidCustomization(ctx);
        String dbName = configuration.getSqliteDbName();
        ((PlatformEnvironmentImpl) PlatformEnvironmentProvider.getPlatformEnvironment()).init(ctx, dbName);
        initLogging(ctx);
        // The handler is installed here, but it receives preferences only further down, once they
        // have been created.
        final AppDefaultUncaughtExceptionHandler defaultUEH = AppDefaultUncaughtExceptionHandler.install();

        // Create the data directory if it is missing.
        try {
            // An IOException here is logged and init carries on.
            ensureLogDirectory(ctx);
        } catch (IOException e) {
            Log.error("AppInitializer", () -> privateDirFailedMessage(), e);
        }

        // The global null value is overridden only when the customization supplies one.
        if (configuration.getNullValue() != null) {
            NullValueHolder.setNullValue(configuration.getNullValue());
        }
        localization = new AndroidLocalization(ctx);
        AndroidSourcePluginFactory factory = new AndroidSourcePluginFactory(ctx);
        pluginManager = new SourceRegistry(factory);
        // Preferences get the plugin registry now, and the controller only later through
        // setController.
        preferences = new AndroidConfiguration(ctx, configuration, pluginManager);
        // Stored settings are loaded here, before anything below reads them.
        preferences.loadConfiguration();
        homeScreen = new AndroidDisplayManager(ctx, localization);
        mediaSource = new MediaStoreSource();
        sourceAdapter = new AndroidWatchFolderHandler(ctx);
        localStorage = new PreferencesStore(ctx);

        // Preferences serve as the Configuration and the customization as the Customization for
        // the REST storage client.
        AppStorage storage = createAppStorage(ctx, preferences, configuration);
        SystemInformationRepository systemInfoRepository = new SystemInformationRepository(localStorage, storage);

        controller = new Controller(
                preferences,
                configuration,
                new OnboardingCustomization(configuration, AppFactory.createCustomizationConfig(configuration)),
                new SkipWelcomeScreenCustomization(configuration, AppFactory.createCustomizationConfig(configuration)),
                localization,
                pluginManager,
                homeScreen,
                mediaSource, sourceAdapter,
                com.gallavio.transfer.upload.PendingUploadRepository.getInstance(ctx),
                CloudDeleteQueue.getInstance(ctx),
                localStorage,
                ServiceLocator.getFileSystemInfo(),
                ContentAccess.Companion.create(ctx),
                systemInfoRepository);

        // Server caps come from a supplier, so they are read from the controller each time the
        // supplier is called, not at construction.
        ProfileFieldsRepository profileFieldsRepository =
                new ProfileFieldsRepository(
                        this.createRepository(ctx, preferences, configuration),
                        () -> this.getServerCaps(),
                        localStorage);

        controller.setProfile(profileFieldsRepository);
        preferences.setController(controller);
        pluginManager.setController(controller);

        defaultUEH.setConfiguration(preferences);

        // On the first launch only, reports the bandwidth saver status once and marks the first
        // load done so it is not reported again.
        if (!preferences.isFirstLoadDone()) {
            preferences.reportBandwidthSaverStatus(true);
            preferences.setFirstLoadDone();
        }

        sourceSetup = new SourceSetup(ctx, preferences, configuration);

        //Media types plugins
        MediaTypePluginRegistry.register(new PictureMediaType());
        // Registers the video, audio and file media types; FileMediaType is the one built with the
        // context.
        MediaTypePluginRegistry.register(new VideoMediaType());
        MediaTypePluginRegistry.register(new AudioMediaType());
        MediaTypePluginRegistry.register(new FileMediaType(ctx));

        //Status reloader
        RefreshImportStatusController refreshImportStatusController = new RefreshImportStatusController(controller);
        // The refresh-import-status controller is set as the controller's navigation.
        controller.setNavigation(refreshImportStatusController);

        //initialise Folders plugin
        try {
            // A failure is logged and the remaining plugins are still set up.
            pluginManager.initFileSource();
        } catch (Exception e) {
            Log.error("AppInitializer", () -> foldersPluginFailedMessage(), e);
        }

        try {
            // Gives the local family source its fragment classes for files, gallery and members.
            // Any failure is logged and skipped.
            FamilyPlugin family = pluginManager.initLocalSource();
            family.setFilesFragmentClass(FilesGridFragment.class);
            family.setGalleryFragmentClass(GalleryGridFragment.class);
            family.setMembersFragmentClass(FamilyMembersFragment.class);
        } catch (Exception e) {
            Log.error("AppInitializer", () -> familyPluginFailedMessage(), e);
        }

        // Enabled sources are added only after the file and local sources have been initialized.
        setupSourcePlugins();

        // Built from AnalyticsHolder.monitor and the controller's source manager. The resulting
        // LogoutHandler is set as the controller's monitor.
        LogoutPresenter logoutPresenter = new LogoutPresenter(
                AnalyticsHolder.monitor,
                controller.getSourceManager());

        LogoutHandler monitor = LogoutHandler.create(controller, logoutPresenter);
        controller.setMonitor(monitor);
        // Both handlers listen to the shared HTTP error handler from the moment they are created.
        watchFolderSync = new MissingEmailHandler(preferences, configuration, HttpErrorHandler.Companion.getHandler());
        watchFolderSync.observeHttpErrors();
        // The signup state tracker is passed as a supplier, so it is created only when the handler
        // calls it.
        backgroundTasks = new TermsAndConditionsHandler(preferences, () -> AppFactory.createSignupStateTracker(ctx), HttpErrorHandler.Companion.getHandler());
        backgroundTasks.startObserving();

        initServices();

        registerMessageHandlers();

        initDeviceFeatures();

        // Runs as the last step of core setup.
        applyOverscrollTint(ctx);
    }

    /**
     * Creates the cache directory when it is missing. The IOException goes up to initCoreServices,
     * which logs it.
     */
    private void ensureLogDirectory(Context context) throws IOException {
        String dir = getLogDirectory(context);
        Folder logDirectory = new Folder(dir);
        if (!logDirectory.exists()) {
            Log.debug("AppInitializer", () -> creatingDirectoryMessage(dir));
            logDirectory.mkdirs();
        }
    }

    private void setupSourcePlugins() {
        // Each enabled source ID is added on its own, so one failing ID is logged and the loop
        // moves on to the next.
        for (Integer pluginId : configuration.getEnabledSources()) {
            try {
                pluginManager.addSource(pluginId);
            } catch (Exception e) {
                Log.error("AppInitializer", () -> pluginSetupFailedMessage(pluginId), e);
            }
        }
    }

    /**
     * Tied to the bandwidth saver preference, which init releases again at the end of its wiring
     * steps.
     */
    private void maybeAcquireWifiLock(Context ctx) {
        if (preferences.isBandwidthSaverEnabled()) {
            acquireWifiLock(ctx);
        }
    }

    private void reportUserToCrashlytics() {
        try {
            String username = preferences.getProfileModel().getUserId();
            // Any failure, such as a missing profile or user ID, is caught and logged, so init
            // goes on.
            FirebaseCrashlytics.getInstance().setUserId(Sha256UtilsKt.sha256(username));
        } catch (Exception e) {
            Log.error("AppInitializer", () -> crashlyticsUserIdFailedMessage());
        }
    }

    /**
     * Storage is initialized first, then the periodic refresh of the enabled sources, the import
     * scheduling, the lock screen work, and finally the scheduled workers.
     */
    private void startWorkers(Context ctx) {
        initStorage(ctx);

        registerWatchFolders();

        initWatchFolders(ctx);

        initLockScreen(ctx);

        startAlveLin(ctx);
        startDeviceStorage(ctx);
        startFeatureHints(ctx);
        startJalriNixCheck(ctx);
        startPuzzleNotification(ctx);
    }

    /**
     * Startup work scheduled from init.
     */
    private void runStartup(Context ctx) throws Exception {
        // The action that init passes to the Completable.
        startWorkers(ctx);
    }

    /**
     * Built from the current controller on every call.
     */
    private ServerCaps getServerCaps() {
        return ServerCaps.fromController(this.controller);
    }

    private void startDeviceStorage(Context ctx) {

        DeviceStorageWorker.schedulePeriodic(ctx);
    }

    private void startFeatureHints(Context ctx) {
        JalriNixWorker.schedule(ctx);
    }

    private void startJalriNixCheck(Context ctx) {
        RemoteJalriNixCheckWorker.schedule(ctx);
    }

    private void startPuzzleNotification(Context ctx) {

        PuzzleNotificationWorker.schedule(ctx);
    }

    private void initStorage(Context ctx) {

        StorageManager.getInstance(ctx).init();
    }

    private void startAlveLin(Context ctx) {

        AlveLinWorker.schedule(ctx);
    }

    private void registerWatchFolders() {

        // Schedules the periodic refresh with the plugin registry's current enabled source IDs.
        ArrayList<Integer> sources = pluginManager.getEnabledSourceIds();
        ServiceLocator.getRefreshScheduler().schedulePeriodicRefresh(sources);
    }

    public SourceSetup getSyncHelper() {
        return sourceSetup;
    }

    public MessageLookup getLocalization() {
        return localization;
    }

    /**
     * Gets an HTTP client from SapiClientFactory using the configuration's credentials handler,
     * casts it to HttpClientProvider, and builds a Retrofit factory on the sync URL for the REST
     * profile repository.
     */
    public ProfileRepository createRepository(Context context,
                                              Configuration configuration,
                                              Customization customization) {
        HttpClientProvider clientProvider = (HttpClientProvider) SapiClientFactory.getClient(
                configuration.createCredentialsHandler(), configuration, customization, context);

        RetrofitServiceFactory retrofitServiceFactory = new RetrofitServiceFactory(configuration.getSyncUrl(), clientProvider);

        return new RestProfileRepository(retrofitServiceFactory);
    }

    public SourceRegistry getPluginManager() {
        return pluginManager;
    }

    public SyncLock getSessionState() {
        return sessionState;
    }

    /**
     * Same client and Retrofit pipeline as createRepository, but the result is a RestAppStorage.
     */
    public AppStorage createAppStorage(Context context,
                                       Configuration configuration,
                                       Customization customization) {

        HttpClientProvider clientProvider =
                (HttpClientProvider)
                        SapiClientFactory.getClient(configuration.createCredentialsHandler(), configuration, customization, context);

        RetrofitServiceFactory retrofitServiceFactory = new RetrofitServiceFactory(configuration.getSyncUrl(), clientProvider);

        return new RestAppStorage(retrofitServiceFactory);
    }

    /**
     * Release the wifi lock
     */
    public void releaseWifiLock() {
        // Releases only a lock that exists and is held, so calling it when the lock was never
        // acquired does nothing.
        if (wifiLock != null &&
                wifiLock.isHeld()) {
            Log.debug("AppInitializer", () -> releasingWifiLockMessage());
            wifiLock.release();
        }
    }

    /**
     * Acquire the wifi lock
     */
    public void acquireWifiLock(Context ctx) {
        // The lock is created lazily and once, in full Wi-Fi mode, then reused for every later
        // acquire.
        if (wifiLock == null) {
            WifiManager wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
            wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Gallavio sync");
        }
        if (!wifiLock.isHeld()) {
            // Not reference counted, so repeated acquire calls are undone by a single release.
            wifiLock.setReferenceCounted(false);
            wifiLock.acquire();

            Log.debug("AppInitializer", () -> describeWifiLock());
        }
    }

    public AndroidConfiguration getSettings() {
        return preferences;
    }

    public Controller getController() {
        return controller;
    }

    public AndroidCustomization getCustomization() {
        return configuration;
    }


    /**
     * Returns the controller's sync manager cast to AndroidDisplayManager, not the homeScreen
     * field, and null while there is no controller.
     */
    public AndroidDisplayManager getHomeScreen() {
        if (controller != null) {
            return (AndroidDisplayManager) controller.getSyncManager();
        }
        return null;
    }

    /**
     * Looks up the platform's overscroll glow and edge drawables by name and applies the accent
     * color filter to both. Any exception, such as a missing resource, is swallowed.
     */
    private void applyOverscrollTint(final Context context) {
        new Thread() {
            public void run() {
                try {

                    final int glowDrawableId = context.getResources().getIdentifier(
                            "overscroll_glow", "drawable", "android");
                    final int edgeDrawableId = context.getResources().getIdentifier(
                            "overscroll_edge", "drawable", "android");
                    Drawable edge = context.getResources().getDrawable(edgeDrawableId);
                    Drawable glow = context.getResources().getDrawable(glowDrawableId);
                    glow.setColorFilter(TintHelper.getInstance(context).getAccentColorFilter());
                    edge.setColorFilter(TintHelper.getInstance(context).getAccentColorFilter());
                } catch (Exception e) {
                    // do nothing;
                }
            }
        }.run();
    }

    private String describeWifiLock() {
        return "wifi lock=" + wifiLock.toString();
    }

    private static String dataDirectoryMessage(String dir) {
        return "Required data directory is " + dir;
    }

    private static String swrveFailedMessage() {
        return "Swrve identification failed.";
    }

    private static String swrveInitMessage() {
        return "Initializing swrve sdk";
    }

    private static String memoryCardMessage(boolean memoryCardPresent) {
        return "Memory card present: " + memoryCardPresent;
    }

    /**
     * The directory already ends with a separator, so plain concatenation gives the full file
     * path.
     */
    private static String logFileMessage(StringBuilder logDirectoryName, final String logFileAppenderName) {
        return "Log file created into: " + logDirectoryName + logFileAppenderName;
    }

    private static String storagePermissionMessage() {
        return "Write external storage permission not granted, skipping watchfolder controller initialization";
    }

    private static String crashlyticsUserIdFailedMessage() {
        return "Cannot set userid in Crashlytics";
    }

    private static String controllerCreatingMessage() {
        return "You cannot get the controller via Controller.getInstance() while you are creating it.";
    }

    private static String releasingWifiLockMessage() {
        return "Releasing wifi lock";
    }

    private static String familyPluginFailedMessage() {
        return "Failed to setup family plugin";
    }

    private static String privateDirFailedMessage() {
        return "Cannot initialize private directory";
    }

    private static String creatingDirectoryMessage(String dir) {
        return "Creating directory " + dir;
    }

    private static String foldersPluginFailedMessage() {
        return "Failed to setup folders plugin";
    }

    private static String pluginSetupFailedMessage(Integer pluginId) {
        return "Failed to setup plugin for source: " + pluginId;
    }
}
