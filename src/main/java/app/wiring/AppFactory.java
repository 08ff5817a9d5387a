/*
 * Builds the app's collaborators from the shared Controller singleton: its configuration,
 * customization, notifier store, sync and source managers, and its connector of numbered sources.
 * Every method is static, and the class keeps no state of its own. Builders that use `new` create
 * a fresh object graph on each call, while others return whatever a getInstance, getOrCreate or
 * create call yields. Most network clients follow one chain: createSapiService yields a session
 * provider, which is cast to HttpClientProvider and paired with the configuration's sync URL in a
 * RetrofitServiceFactory. The controller must be initialised before any method here runs.
 */
package app.wiring;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import app.analytics.AnalyticsHolder;
import selectbackup.DefaultBackupModeApplier;
import selectbackup.BackupSelectionViewModel;
import app.blog.BlogManager;
import captcha.CaptchaFactory;
import app.photoeditor.AssetLoader;
import app.photoeditor.CustomPackagesInteractor;
import app.photoeditor.PhotoEditorPackageRepository;
import preload.PhotoEditorAssetPreloader;
import oauth.OAuthConfig;
import app.download.DownloadTransferControlStore;
import email.ConfigEmailStore;
import email.EmailRepository;
import app.folder.FolderApi;
import app.folder.FolderApiImpl;
import sharing.PremiumFeatureSourceFactory;
import sharing.PremiumFeatureStatusSource;
import app.email.EmailConfirmationPresenter;
import app.function.PlanFunction;
import functional.Supplier;
import items.ItemsStore;
import app.media.ItemsLoader;
import app.http.HttpClientProvider;
import app.http.ClientProvider;
import app.http.RetrofitServiceBuilder;
import app.http.RetrofitServiceFactory;
import app.http.SessionProvider;
import com.gallavio.domain.service.ImageLoader;
import ralvirex.api.TokenValidator;
import app.ui.ActivityLauncher;
import app.ui.DefaultActivityLauncher;
import app.connectivity.NetworkStatusObserver;
import app.network.NetworkSetupRunner;
import app.permissions.Permissions.PermissionChecker;
import dratelix.AlveLinManager;
import alvelin.importer.AlveLinImportController;
import app.plans.PlanFetcher;
import app.plans.PlanNameMapper;
import app.plans.SubscriptionStatus;
import app.platform.FeatureFlags;
import app.platform.ServiceLocator;
import tvpanel.TvPanelRepository;
import tvpanel.TvPanelStatusProvider;
import jalrinix.RemoteJalriNixFetcher;
import app.promo.ui.PromoBarInfo;
import app.promo.ui.PromoPresenter;
import app.promo.ui.PromoSource;
import puzzle.PuzzleCardState;
import account.Quota;
import com.gallavio.label.sapi.LabelSapiService;
import remoteconfig.RemoteConfigProvider;
import app.scheduling.SyncScheduler;
import app.screen.PlansView;
import app.screen.ScreenNavigator;
import app.screen.ScreenView;
import network.ConnectivityChecker;
import app.http2.SapiClientFactory;
import app.http2.MediaSetManagerFactory;
import app.sharedlinks.MediaSharedLinkRepository;
import app.sharedlinks.SharedLinksRepositoryFactory;
import dorlevan.DorleVanApiFactoryKt;
import dorlevan.viewmodel.DorleVanViewModel;
import terms.TermsAcceptance;
import profile.ProfileTermsRepository;
import app.terms.TermsRepositoryFactory;
import app.source.MediaSourceLoader;
import app.store.Store;
import app.store.StoreHolder;
import app.subscription.api.SubscriptionApi;
import app.subscription.api.SubscriptionApiImpl;
import app.subscription.update.ConfirmedSubscriptionPlanUpdate;
import app.subscription.update.DefaultSubscriptionPlanUpdate;
import app.subscription.update.PlanUpdateProvider;
import app.subscription.update.SubscriptionUpdateView;
import app.sync.CloudSync;
import app.sync.SyncStatusHandler;
import app.sync.refresh.RefreshablePlugin;
import app.sync.refresh.SourceRegistry;
import app.transfer.ForcedUploadState;
import app.transfer.UploadControlStatus;
import app.transfer.SystemInformationUploadUrlProvider;
import trash.TrashRepository;
import trash.TrashRepositoryFactoryKt;
import profile.repository.ProfileRepository;
import profile.repository.RestEmailRepository;
import profile.repository.RestProfileRepository;

import com.gallavio.android.NonFatalError;
import com.gallavio.android.source.media.gallery.GalleryMediaSource;
import com.gallavio.battery.BatteryLevelController;
import com.gallavio.battery.BatteryLevelControllerI;
import com.gallavio.blog.sapi.BlogApi;
import com.gallavio.blog.sapi.BlogServiceImpl;
import com.gallavio.client.account.AccountQuotaHandler;
import com.gallavio.client.account.SubscriptionHandler;
import com.gallavio.client.collection.CollectionFactory;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.ActionCallback;
import com.gallavio.client.controller.AuthenticationController;
import com.gallavio.client.controller.BackupModeSelection;
import com.gallavio.client.controller.BandwidthSaverController;
import com.gallavio.client.controller.UnprotectedItemsNotifier;
import com.gallavio.client.controller.ContentValidationTask;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.EditableProfileFieldsChecker;
import com.gallavio.client.controller.FeatureEnabledChecker;
import com.gallavio.client.controller.OnboardingCustomization;
import com.gallavio.client.controller.EnabledCheck;
import com.gallavio.client.controller.ProfilePropertiesHandler;
import com.gallavio.client.controller.Refreshable;
import com.gallavio.client.controller.RoundRobinNativeNotificationHandler;
import com.gallavio.client.controller.ServerCaps;
import com.gallavio.client.controller.SignupPhoneAutofillCustomization;
import com.gallavio.client.controller.SkipWelcomeScreenCustomization;
import com.gallavio.client.controller.SubscriptionHelper;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.engine.MediaStoreFileWriter;
import com.gallavio.client.share.intent.impl.ShareLauncher;
import com.gallavio.client.source.SortedItemsLoader;
import com.gallavio.client.ui.OpenItemInfoBarResolver;
import com.gallavio.client.ui.RemoteLabelBitmapsProvider;
import com.gallavio.client.ui.startupflow.StartupIntentFactory;
import com.gallavio.collage.CollageFeatureDiscoveryGalleryRepository;
import com.gallavio.collage.CollageFeatureDiscoveryOptions;
import com.gallavio.collage.CollageNotificationCoordinator;
import com.gallavio.collage.CollageNotificationTrigger;
import com.gallavio.collage.NotificationTimestampStore;
import com.gallavio.configuration.RemoteConfigKey;
import com.gallavio.contentprovider.ContentProviderQuery;
import com.gallavio.dal.BlogRepository;
import com.gallavio.dal.BlogRepositoryImpl;
import com.gallavio.dal.CollageFeatureHookRepository;
import com.gallavio.dal.DefaultPremiumFeatureHookStatusProvider;
import com.gallavio.dal.ForcedDownloadStore;
import com.gallavio.dal.MontagesFeatureChecker;
import com.gallavio.dal.NewHighlightsRepository;
import com.gallavio.dal.PlansRepository;
import com.gallavio.dal.PremiumFeatureHookStatusProvider;
import com.gallavio.dal.FaceFeatureCompat;
import com.gallavio.dal.subscription.FastSubscriptionRepositoryWithRefreshFromNetwork;
import com.gallavio.dal.subscription.CacheSubscriptionRepository;
import com.gallavio.dal.subscription.SubscriptionProviderImpl;
import com.gallavio.dal.subscription.SubscriptionStorage;
import com.gallavio.dal.subscription.SubscriptionProvider;
import com.gallavio.dal.userfeature.FeatureRepository;
import com.gallavio.dal.userfeature.UserFeatureRepository;
import com.gallavio.domain.profile.ProfileHelper;
import com.gallavio.domain.service.ImageUrlProvider;
import com.gallavio.domain.service.UploadContentStatusProvider;
import com.gallavio.domain.service.PicassoImageLoader;
import picture.FavoritePicturesFetcher;
import com.gallavio.folders.ui.FolderItemOpener;
import com.gallavio.domain.service.ThumbnailUrlSource;
import com.gallavio.domain.signup.CaptchaManager;
import com.gallavio.manualbackup.ManualBackupViewModel;
import app.localimport.ImportViewModel;
import com.gallavio.platform.DialogManager;
import messages.MessageLookup;
import onboarding.DefaultSignInOptionsHandler;
import onboarding.OnboardingAssetsDrawables;
import onboarding.OnboardingViewModel;
import com.gallavio.manualbackup.gallery.LocalItemProcessor;
import com.gallavio.manualbackup.gallery.GalleryMediaStoreProvider;
import com.gallavio.manualbackup.gallery.TableCloudItemsProvider;
import com.gallavio.media.sapi.MediaQueryService;
import com.gallavio.media.sapi.DefaultMediaSapi;
import com.gallavio.alvelin.CreationDateBinder;
import com.gallavio.alvelin.ImageImporter;
import com.gallavio.alvelin.ImportedAlveLinSource;
import com.gallavio.alvelin.LocalAlveLinSource;
import com.gallavio.alvelin.LocalPictureSource;
import com.gallavio.alvelin.AlveLinBitmapCache;
import com.gallavio.alvelin.AlveLinBitmapGenerator;
import com.gallavio.alvelin.AlveLinRepository;
import com.gallavio.alvelin.RemoteAlveLinSource;
import com.gallavio.sapisync.SapiSyncClient;
import com.gallavio.sapisync.sapi.SapiClient;
import com.gallavio.sapisync.sapi.LabelSapiManager;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.storage.LocalItemHandler;
import com.gallavio.storage.LocalItemUpdater;
import com.gallavio.storage.LocalItemUpdaterImpl;
import com.gallavio.storage.LocalTwinDetection;
import com.gallavio.subscription.advicecharge.AOCSubscriptionPlanUpdate;
import com.gallavio.subscription.advicecharge.ChangePlanStatusCheck;
import com.gallavio.subscription.advicecharge.PaymentUrlProvider;
import com.gallavio.subscription.model.Plan;
import com.gallavio.transfer.upload.ContentValidator;
import com.gallavio.transfer.upload.SingleContentValidation;
import com.gallavio.ui.blog.detailpost.DetailBlogPostViewModel;
import com.gallavio.ui.blog.listpost.BlogListPostPresenter;
import com.gallavio.upload.sapi.MediaUploader;
import com.gallavio.upload.sapi.UploadClient;
import com.gallavio.uploadall.SyncChecker;
import com.gallavio.uploadall.BackupImporter;
import com.gallavio.uploadall.ConfigSyncChecker;
import com.gallavio.uploadall.ImportRunner;
import com.gallavio.util.StringUtils;

import io.reactivex.Single;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class AppFactory {

    /**
     * This helper and the direct Controller.getInstance() calls further down are the same call, so
     * both reach the same controller.
     */
    private static Controller getController() {
        return Controller.getInstance();
    }

    public static Customization getCustomization() {
        return getController().getCustomization();
    }

    /**
     * Unlike most accessors here, this one does not go through the controller. It returns
     * SubscriptionHelper's own shared instance.
     */
    public static SubscriptionHelper getAppPreferences() {
        return SubscriptionHelper.getInstance();
    }

    /**
     * Assembles an AlveLinManager from five collaborators, each built freshly by the helpers
     * below. createPicImportGateway, createSyncStatusHandler and createCloudSync therefore each
     * get their own repository, bitmap cache and sources rather than a shared set.
     */
    public static AlveLinManager createUploadHandler() {
        return new AlveLinManager(
                createHttpRepository(),
                getConfiguration().getContext(),
                createAlveLinRepository(),
                createAlveLinBitmapSource(),
                createImageImportSource()
        );
    }

    /**
     * Wraps the controller's notifier, the same object getServerConfig exposes as a Store, in a
     * new StoreHolder. The AlveLinRepository persists through that holder.
     */
    public static AlveLinRepository createHttpRepository() {
        StoreHolder store = new StoreHolder(getController().getNotifier());
        return new AlveLinRepository(store);
    }

    /**
     * The bitmap generator is built on the configuration's context, not on a caller-supplied one.
     */
    public static AlveLinBitmapCache createAlveLinRepository() {
        return new AlveLinBitmapCache(
                getController().getStringHelper(),
                createAlveLinBitmapGenerator(getConfiguration().getContext()));
    }

    /**
     * The image loader receives the application context, while the content resolver comes from the
     * context passed in. Thumbnail URLs are resolved through a new ImageUrlProvider over the
     * configuration.
     */
    private static AlveLinBitmapGenerator createAlveLinBitmapGenerator(Context context) {
        return new AlveLinBitmapGenerator(
                createImageUrlProvider(),
                createServiceProvider(context.getApplicationContext()),
                context.getContentResolver(),
                new AlveLinBitmapGenerator.ContentUtilsWrapper());
    }

    /**
     * Local pictures are read through the controller's platform object.
     */
    private static LocalAlveLinSource createAlveLinBitmapSource() {
        LocalPictureSource localPictureSource = new LocalPictureSource(getController().getPlatform());

        return new LocalAlveLinSource(localPictureSource);
    }

    /**
     * Remote lookups go through a new media query service from createMediaSapi, so this source
     * does not share an HTTP stack with other callers.
     */
    private static RemoteAlveLinSource createImageImportSource() {
        return new RemoteAlveLinSource(createMediaSapi());
    }

    private static AssetLoader createFileSystemProvider(Context context) {
        return new PhotoEditorAssetPreloader(context);
    }

    /**
     * Combines the remote package list repository with an asset loader on the given context.
     */
    public static CustomPackagesInteractor createSyncStatusBuilder(Context context) {
        return new CustomPackagesInteractor(createSettingsSource(), createFileSystemProvider(context));
    }

    /**
     * The repository gets the raw OkHttp client from the MediaSetManagerFactory session rather
     * than a Retrofit factory. It also gets the customization's custom photo editor packages URL
     * and a StoreHolder over the notifier store.
     */
    private static PhotoEditorPackageRepository createSettingsSource() {
        final StoreHolder storeHolder = new StoreHolder(getController().getNotifier());
        final okhttp3.OkHttpClient httpClient = createSapiServiceConfig().getClient();
        final String newsSource = Controller.getInstance().getCustomization().getCustomPhotoEditorPackagesUrl();
        return new PhotoEditorPackageRepository(storeHolder, httpClient, newsSource);
    }

    /**
     * The ImageImporter lambda captures the caller's context and forwards each file and optional
     * date to savePictureOfTheDay. An import therefore runs synchronously on whatever thread the
     * controller invokes it from.
     */
    public static AlveLinImportController createPicImportGateway(final Context context) {
        ImageImporter importer = (file, date) -> savePictureOfTheDay(context, file, date);

        return new AlveLinImportController(
                Controller.getInstance().getSyncManager(),
                Controller.getInstance().getSourceManager(),
                Controller.getInstance().getConnector(),
                createUploadHandler(),
                createMediaSapiService(),
                importer);
    }

    /**
     * Looks up connector source 2048 and casts it to GalleryMediaSource; any other type there
     * fails with ClassCastException. Each call is a blocking import: blockingGet waits for the
     * Single and rethrows its error, including the already-imported rejection.
     */
    private static void savePictureOfTheDay(Context context, File file, Long date) {
        GalleryMediaSource source = (GalleryMediaSource) getController()
                .getConnector()
                .getSourceById(2048);
        // With a null date no binder is created, and LocalItemHandler receives null in place of a
        // creation date override.
        CreationDateBinder binder = date == null ? null : new CreationDateBinder(date);
        LocalItemHandler localItemImporter = new LocalItemHandler(source, getConfiguration().getContext());

        // From Android 10 the picture is first copied into the MediaStore and imported by its uri
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // copyToMediaStore runs before the import starts, so the copy exists in the MediaStore
            // even if the import later reports a twin. The import runs as a Manual operation on
            // the returned uri.
            localItemImporter.importUri(
                            new MediaStoreFileWriter("picture", context).copyToMediaStore(file, file.getName()),
                            LocalItemHandler.OperationType.Manual, binder)
                    .doOnSuccess(AppFactory::rejectIfAlreadyImportedPre29).blockingGet();
        } else {
            // Imports the file in place as a Manual operation with the same binder as the other
            // branch.
            localItemImporter.importFile(file, LocalItemHandler.OperationType.Manual, binder)
                    .doOnSuccess(AppFactory::rejectIfAlreadyImported).blockingGet();
        }
    }

    /**
     * Turns a TwinDetected result into LocalPictureAlreadyImported. Throwing inside doOnSuccess
     * makes the Single fail, so blockingGet in savePictureOfTheDay surfaces it to the importer's
     * caller. Any other result passes through unchanged.
     */
    private static void rejectIfAlreadyImported(LocalItemHandler.ImportResult result) throws Exception {
        if (result instanceof LocalItemHandler.ImportResult.TwinDetected)
            throw new ImageImporter.LocalPictureAlreadyImported();
    }

    /**
     * Applies the same TwinDetected check as rejectIfAlreadyImported and is the one attached to
     * the uri-based import branch.
     */
    private static void rejectIfAlreadyImportedPre29(LocalItemHandler.ImportResult result) throws Exception {
        if (result instanceof LocalItemHandler.ImportResult.TwinDetected)
            throw new ImageImporter.LocalPictureAlreadyImported();
    }

    /**
     * Gives ImportedAlveLinSource its own media query service instance.
     */
    private static ImportedAlveLinSource createMediaSapiService() {
        final MediaQueryService mediaSapi = createMediaSapi();

        return new ImportedAlveLinSource(mediaSapi);
    }

    /**
     * The email repository is built from the receiver's activity. That activity is the context
     * behind the REST calls made in createDeviceIdStore.
     */
    public static EmailConfirmationPresenter createSyncCoordinator(ScreenView receiver) {
        return new EmailConfirmationPresenter(
                receiver,
                createSyncCapabilities(receiver.getScreenActivity()),
                Controller.getInstance().getSyncManager(),
                Controller.getInstance().getSourceManager(),
                ServiceLocator.getDialogManager(),
                ServiceLocator.getFeatureFlags());
    }

    /**
     * Pairs a new premium feature hook provider with a new server capabilities checker.
     * getSecureShareFolderFeatureCompat builds exactly the same pair.
     */
    public static PremiumFeatureStatusSource createSyncUsageManager() {
        return PremiumFeatureSourceFactory.create(createUserFeatureStore(), createServerCapabilities());
    }

    /**
     * A new SubscriptionHandler over the configuration is created per call. Plan fetching, each
     * plan update view and every purchase therefore use separate handlers.
     */
    private static SubscriptionHandler createAccountManager() {
        return new SubscriptionHandler(
                getConfiguration());
    }

    /**
     * Returns the repository's shared instance, so all callers see the same highlights state.
     */
    public static NewHighlightsRepository getDefaultPlanState() {
        return NewHighlightsRepository.getInstance();
    }

    /**
     * Like the two factories below, this builds its own RemoteConfigProvider seeded from the
     * customization defaults, so the three customizations do not share a provider instance.
     */
    public static OnboardingCustomization createOnboardingCustomization(final Customization customization) {
        return new OnboardingCustomization(customization, createCustomizationConfig(customization));
    }

    public static SkipWelcomeScreenCustomization createSkipWelcomeScreenCustomization(final Customization customization) {
        return new SkipWelcomeScreenCustomization(customization, createCustomizationConfig(customization));
    }

    public static SignupPhoneAutofillCustomization createSignupPhoneAutofillCustomization(final Customization customization) {
        return new SignupPhoneAutofillCustomization(customization, createCustomizationConfig(customization));
    }

    /**
     * Seeds a RemoteConfigProvider with the defaults map. For example, if the customization
     * reports skip-welcome-screen as true, the SkipWelcomeScreen key starts out true in the
     * provider.
     */
    public static RemoteConfigProvider createCustomizationConfig(Customization customization) {
        return RemoteConfigProvider.Factory.create(createRemoteConfigMap(customization));
    }

    /**
     * Holds exactly five entries, each a remote config key mapped to the customization's default
     * for that flag. A new HashMap is built per call, so providers never share or mutate each
     * other's defaults.
     */
    private static Map<String, Object> createRemoteConfigMap(Customization customization) {
        Map<String, Object> map = new HashMap<>();
        map.put(RemoteConfigKey.UseOnboardingFeatureOrientedAndroid.getKey(), customization.isOnboardingFeatureOrientedByDefault());
        map.put(RemoteConfigKey.SignupPhoneAutofillEnabled.getKey(), customization.isSignupPhoneAutofillEnabledByDefault());
        map.put(RemoteConfigKey.SkipWelcomeScreen.getKey(), customization.isSkipWelcomeScreenByDefault());
        map.put(RemoteConfigKey.BackupModeSelectionEnabled.getKey(), customization.isBackupModeSelectionEnabledByDefault());
        map.put(RemoteConfigKey.BackupModeSelectionCardEnabled.getKey(), customization.isBackupModeSelectionCardEnabledByDefault());
        return map;
    }

    /**
     * Returns an EditableProfileFieldsChecker over the controller's profile, exposed as a generic
     * EnabledCheck.
     */
    public static EnabledCheck createFeatureDiscovery(Customization customization) {
        return new EditableProfileFieldsChecker(customization, getController().getProfile());
    }

    /**
     * Obtains a session from MediaSetManagerFactory, which is a different factory from
     * createSapiService's SapiClientFactory. Its OkHttp client backs the token validator, promo
     * fetcher, photo editor packages and captcha.
     */
    private static SessionProvider createSapiServiceConfig() {
        return MediaSetManagerFactory.getManager(Controller.getInstance().getConfiguration(),
                                                 Controller.getInstance().getCustomization());
    }

    /**
     * The same source feeds both the twin detection and the updater. Permission checks are bound
     * to the given context. The third constructor argument is passed through as the literal 100.
     */
    public static LocalItemUpdater createLocalTwinStore(final Context context, RefreshablePlugin source) {
        return new LocalItemUpdaterImpl(
                                        new LocalTwinDetection(context.getContentResolver(), PermissionChecker.of(context), source),
                                        source,
                                        100);
    }

    /**
     * The quota Single is built with fromCallable, so refreshQuota runs only when the view model
     * subscribes. It runs again on every subscription, and an exception from it arrives as an
     * error signal instead of being thrown here.
     */
    public static BackupSelectionViewModel createSignupFlow(Customization customization) {
        return new BackupSelectionViewModel(
                                            createSignupCoordinator(customization),
                                            AnalyticsHolder.monitor,
                                            getExperiments(),
                                            Single.fromCallable(AppFactory::getAccountCredentials));
    }

    /**
     * Creates a new AccountQuotaHandler per invocation and lets refreshQuota's checked exception
     * propagate into the Single.
     */
    private static Quota getAccountCredentials() throws Exception {
        return createAccountSession().refreshQuota();
    }

    /**
     * The account id is passed as a method reference, not a value. The scheduler therefore reads
     * the profile's user id each time it asks, and sees account changes made after construction.
     */
    public static SyncScheduler createSyncScheduler() {
        return new SyncScheduler(
                getController().getCustomization(),
                AppFactory::getCurrentAccountId);
    }

    private static String getCurrentAccountId() {
        return getController().getConfiguration().getProfileModel().getUserId();
    }

    /**
     * The session provider is cast to HttpClientProvider, and that fails with ClassCastException
     * if SapiClientFactory returns another SessionProvider type. The same cast recurs in every
     * Retrofit-based builder below.
     */
    public static TrashRepository createBillingGateway() {
        final Configuration configuration = getConfiguration();
        HttpClientProvider sapiServiceConfig = (HttpClientProvider) createSapiService(configuration.getContext());
        return TrashRepositoryFactoryKt.createTrashRepository(
                                                           new RetrofitServiceFactory(configuration.getSyncUrl(), sapiServiceConfig));
    }

    /**
     * TermsRepositoryFactory receives server caps, a profile terms repository over the caller's
     * application context, the notifier store, the configuration and a profile properties handler.
     * The TermsAcceptance returned is whichever one its getRepository selects.
     */
    public static TermsAcceptance createSignupStateTracker(Context context) {
        return new TermsRepositoryFactory(ServerCaps.fromController(getController()),
                       new ProfileTermsRepository(createSapiServiceWrapper(context)),
                       getServerConfig(),
                       getConfiguration(),
                       createOnboardingSignInOptions())
               .getRepository();
    }

    /**
     * Delegates to ServiceLocator, adding the controller and the dialog manager to the caller's
     * view, refreshable and callback.
     */
    public static AuthenticationController createStartupController(
            ScreenView receiver, Refreshable refreshable, ActionCallback callback) {
        return ServiceLocator.createAppController(receiver, getController(), refreshable, callback, getDialogManager());
    }

    /**
     * The upload URL provider combines the controller's data provider with the sync URL. The
     * Retrofit factory is built on that same URL, so both parts address one host.
     */
    public static MediaUploader createUploadClient() {
        final Configuration configuration = getConfiguration();
        HttpClientProvider sapiServiceConfig = (HttpClientProvider) createSapiService(configuration.getContext());
        RetrofitServiceFactory serviceFactory = new RetrofitServiceFactory(configuration.getSyncUrl(), sapiServiceConfig);
        SystemInformationUploadUrlProvider urlProvider = new SystemInformationUploadUrlProvider(getController().getDataProvider(), configuration.getSyncUrl());
        return new UploadClient(
                                serviceFactory, urlProvider);
    }

    public static ThumbnailUrlSource createImageUrlProvider() {
        return new ImageUrlProvider(getConfiguration());
    }

    /**
     * getFolderClient builds an identical FolderApiImpl. Either method returns a new client with
     * its own Retrofit factory.
     */
    public static FolderApi createAccountStore() {
        final Configuration configuration = getConfiguration();
        final HttpClientProvider sapiServiceConfig = (HttpClientProvider) createSapiService(configuration.getContext());
        return new FolderApiImpl(
                new RetrofitServiceFactory(configuration.getSyncUrl(), sapiServiceConfig));
    }

    /**
     * Each call wraps a new SubscriptionHandler; the Single<Plan> comes from the PlanFetcher
     * supplier.
     */
    public static Supplier<Single<Plan>> createPlanFetcher() {
        return new PlanFetcher(createAccountManager());
    }

    /**
     * Returns connector source 2048, the same id savePictureOfTheDay, createSignupCoordinator,
     * createManualBackupInteractor and the collage discovery use.
     */
    public static RefreshablePlugin getMemoryCacheSmall() {
        return getController().getConnector().getSourceById(2048);
    }

    public static PlansRepository createPlansRepository() {
        return new PlansRepository();
    }

    /**
     * Returns the controller's sync manager, typed as ScreenNavigator; several plan update views
     * receive it through this method.
     */
    public static ScreenNavigator getUploadStatus() {
        return getController().getSyncManager();
    }

    public static Configuration getConfiguration() {
        return getController().getConfiguration();
    }

    /**
     * Returns an anonymous provider that chooses a SubscriptionUpdateView per strategy string.
     * Every view it returns is built freshly, including its account handler and APIs.
     */
    public static PlanUpdateProvider createPlanUpdateFactory(final PlansView updateView) {
        return new PlanUpdateProvider() {
            @Override
            public SubscriptionUpdateView getUpdateView(String updateStrategy) {
                // Normalises blank input so it takes the "default" case. For example, a strategy
                // of "  " becomes "default".
                if (StringUtils.isBlank(updateStrategy)) {
                    updateStrategy = "default";
                }
                // Exact, case-sensitive matching: "aoc" and "mife" get their own views, while
                // "default" and any unrecognised value, for example "AOC" or "xyz", fall through
                // to DefaultSubscriptionPlanUpdate.
                switch (updateStrategy) {
                    case "aoc":
                        // The payment URL provider and the plan status check each receive their
                        // own SubscriptionApi, because createSubscriptionLocalStore is called
                        // twice.
                        return new AOCSubscriptionPlanUpdate(
                                                             updateView,
                                                             new PaymentUrlProvider(createSubscriptionLocalStore()),
                                                             new ChangePlanStatusCheck(createSubscriptionLocalStore()),
                                                             AppFactory.getUploadStatus(),
                                                             ServiceLocator.getDialogManager(), AppFactory.getExperiments(),
                                                             AnalyticsHolder.monitor);
                    case "mife":
                        // This view receives only the update view and a new SubscriptionHandler,
                        // with none of the navigator, experiments or analytics dependencies.
                        return new ConfirmedSubscriptionPlanUpdate(
                                                                   updateView, createAccountManager());
                    case "default":
                    default:
                        // The boolean argument is fixed to true here and in getDefaultUpdateView,
                        // so both paths construct identical views.
                        return new DefaultSubscriptionPlanUpdate(
                                                                 updateView,
                                                                 createAccountManager(),
                                                                 true,
                                                                 AppFactory.getController(),
                                                                 AppFactory.getUploadStatus(),
                                                                 AppFactory.getExperiments(),
                                                                 AppFactory.getConfiguration(),
                                                                 AnalyticsHolder.monitor);
                }
            }

            @Override
            public SubscriptionUpdateView getDefaultUpdateView() {
                // Matches the switch's default branch argument for argument, so callers get the
                // same behaviour without passing a strategy.
                return new DefaultSubscriptionPlanUpdate(
                                                         updateView, createAccountManager(), true,
                                                         AppFactory.getController(), AppFactory.getUploadStatus(),
                                                         AppFactory.getExperiments(), AppFactory.getConfiguration(),
                                                         AnalyticsHolder.monitor);
            }
        };
    }

    /**
     * The import runner depends on a new ConfigSyncChecker and on the controller.
     */
    public static ImportRunner createBackupImporter() {
        return new BackupImporter(createBackupEngine(), getController());
    }

    /**
     * The sync checker uses the configuration together with its own media query service.
     */
    public static SyncChecker createBackupEngine() {
        return new ConfigSyncChecker(
                getConfiguration(),
                createMediaSapi());
    }

    /**
     * Despite its return type, this is the controller's source manager. The controller's
     * localization, used in createOnboardingViewModel, is a different object.
     */
    public static MessageLookup getExperiments() {
        return getController().getSourceManager();
    }

    /**
     * Builds the media query client used by most content features. Each call creates a new session
     * lookup, Retrofit factory and DefaultMediaSapi.
     */
    public static MediaQueryService createMediaSapi() {
        Configuration configuration = getConfiguration();
        final HttpClientProvider sapiServiceConfig = (HttpClientProvider) createSapiService(configuration.getContext());
        return new DefaultMediaSapi(
                new RetrofitServiceFactory(configuration.getSyncUrl(), sapiServiceConfig));
    }

    public static FolderApi getFolderClient() {
        Configuration configuration = getConfiguration();
        final HttpClientProvider sapiServiceConfig = (HttpClientProvider) createSapiService(configuration.getContext());
        return new FolderApiImpl(
                new RetrofitServiceFactory(configuration.getSyncUrl(), sapiServiceConfig));
    }

    /**
     * getItemOpener builds the same kind of FolderItemOpener. Either one wraps a new media query
     * service.
     */
    public static FolderItemOpener getItemPlayer() {
        return new FolderItemOpener(createMediaSapi());
    }

    public static FolderItemOpener getItemOpener() {
        return new FolderItemOpener(createMediaSapi());
    }

    public static PremiumFeatureStatusSource getSecureShareFolderFeatureCompat() {
        return PremiumFeatureSourceFactory.create(createUserFeatureStore(), createServerCapabilities());
    }

    /**
     * Both arguments are constructed on every call before EmailRepository.getOrCreate decides
     * which instance to return.
     */
    public static EmailRepository createSyncCapabilities(Context context) {
        return EmailRepository.getOrCreate(createDeviceIdStore(context), createProviderCatalog());
    }

    /**
     * Validates tokens through the raw OkHttp client from the MediaSetManagerFactory session and
     * uses the sync URL as host, bypassing the RetrofitServiceFactory chain.
     */
    public static TokenValidator createTokenValidator() {
        okhttp3.OkHttpClient httpClient = createSapiServiceConfig().getClient();
        String host = getConfiguration().getSyncUrl();
        return new ralvirex.api.RetrofitTokenValidator(httpClient, host);
    }

    /**
     * Wraps a new premium feature hook provider.
     */
    public static MontagesFeatureChecker createUserFeatureCache() {
        return new MontagesFeatureChecker(createUserFeatureStore());
    }

    public static BlogManager createBlogSapiSource() {
        return new BlogManager(createBlogRepository());
    }

    /**
     * Combines a subscription provider with the configuration and a server capabilities checker
     * into a Supplier<Single<Boolean>>. Both startup status sources are built through this method.
     */
    private static Supplier<Single<Boolean>> createSubscriptionStatusSource(final SubscriptionProvider repository) {
        return new SubscriptionStatus(repository, getConfiguration(),
                                      new FeatureEnabledChecker(ServerCaps.fromController(getController())));
    }

    /**
     * Builds the blog stack from the bottom up: session provider, Retrofit factory,
     * BlogServiceImpl API, then BlogRepositoryImpl on top.
     */
    public static BlogRepository createBlogRepository() {
        Configuration configuration = getConfiguration();
        HttpClientProvider sapiServiceConfig = (HttpClientProvider) createSapiService(configuration.getContext());
        final BlogApi blogApi = new BlogServiceImpl(new RetrofitServiceFactory(configuration.getSyncUrl(), sapiServiceConfig));
        return new BlogRepositoryImpl(blogApi);
    }

    /**
     * Each view model or presenter gets a fresh BlogManager and repository.
     */
    public static DetailBlogPostViewModel createDetailPostPresenter() {
        return new DetailBlogPostViewModel(createBlogSapiSource());
    }

    public static BlogListPostPresenter createListPostPresenter() {
        return new BlogListPostPresenter(createBlogSapiSource(), getConfiguration());
    }

    /**
     * The fetcher receives the raw OkHttp client, the customization's remote feature hint URL, a
     * round-robin notification handler over the controller and a StoreHolder over the notifier
     * store.
     */
    public static RemoteJalriNixFetcher createPromoService() {
        return new RemoteJalriNixFetcher(createSapiServiceConfig().getClient(),
                                      getController().getCustomization().getRemoteFeatureHintUrl(),
                                      new RoundRobinNativeNotificationHandler(getController()),
                                      new StoreHolder(getController().getNotifier()));
    }

    /**
     * The backup flag is passed as a lambda. The provider therefore reads the customization each
     * time it evaluates, rather than capturing a value at construction.
     */
    public static PremiumFeatureHookStatusProvider createUserFeatureStore() {
        return new DefaultPremiumFeatureHookStatusProvider(getUserFeatures(),
                                                                           createPlansRepository(),
                                                                           () -> isBackupEnabled());
    }

    /**
     * A single SubscriptionStorage is shared by the network-backed provider and the cache
     * repository, so data one writes through it is what the other reads.
     * FastSubscriptionRepositoryWithRefreshFromNetwork wraps the pair as local and remote.
     */
    private static Supplier<Single<Boolean>> createRefreshedSubscriptionSource() {
        final SubscriptionStorage subscriptionRepoLocal = createSubscriptionRepoLocal();
        final SubscriptionProviderImpl remote = new SubscriptionProviderImpl(createSubscriptionLocalStore(),
                                                                                                               subscriptionRepoLocal);
        final CacheSubscriptionRepository local = new CacheSubscriptionRepository(subscriptionRepoLocal);

        return createSubscriptionStatusSource(new FastSubscriptionRepositoryWithRefreshFromNetwork(local, remote));
    }

    /**
     * Creates a new storage over the notifier store on each call; only
     * createRefreshedSubscriptionSource shares one instance between two users.
     */
    private static SubscriptionStorage createSubscriptionRepoLocal() {
        return new SubscriptionStorage(Controller.getInstance().getNotifier());
    }

    /**
     * Uses only SubscriptionProviderImpl, with no FastSubscriptionRepositoryWithRefreshFromNetwork
     * wrapper around it.
     */
    private static Supplier<Single<Boolean>> createSubscriptionStatusFromCache() {
        return createSubscriptionStatusSource(new SubscriptionProviderImpl(createSubscriptionLocalStore(),
                                                                                                                    createSubscriptionRepoLocal()));
    }

    /**
     * Returns a SubscriptionApiImpl on the Retrofit factory for the sync URL, so calls made
     * through it go over the network.
     */
    public static SubscriptionApi createSubscriptionLocalStore() {
        final Configuration configuration = getConfiguration();
        HttpClientProvider sapiServiceConfig = (HttpClientProvider) createSapiService(configuration.getContext());
        return new SubscriptionApiImpl(new RetrofitServiceFactory(configuration.getSyncUrl(), sapiServiceConfig));
    }

    /**
     * The supplier hands out a PlanFunction on each get; the function itself does no work until it
     * is applied to a plan.
     */
    public static Supplier<PlanFunction<Plan, io.reactivex.Completable>> createPlanSubscriptionFactory() {
        return AppFactory::createPlanPurchaser;
    }

    private static PlanFunction<Plan, io.reactivex.Completable> createPlanPurchaser() {
        return AppFactory::purchasePlan;
    }

    /**
     * Every purchase creates its own SubscriptionHandler and returns savePlanAsync's Completable
     * unsubscribed, so nothing is saved until the caller subscribes.
     */
    private static io.reactivex.Completable purchasePlan(Plan plan) {
        return createAccountManager().savePlanAsync(plan);
    }

    /**
     * The gallery repository reads the active table of source 2048. Errors are reported under the
     * "collage feature discovery" label, and notification timestamps are kept in the notifier
     * store.
     */
    public static CollageNotificationCoordinator createCollageFeatureDiscovery() {
        return new CollageNotificationCoordinator(
                CollageFeatureDiscoveryGalleryRepository.create(getMemoryCacheSmall().getActiveTable()),
                new CollageNotificationTrigger(),
                NonFatalError.of("collage feature discovery", null),
                createSubscriptionBridge(),
                NotificationTimestampStore.create(getServerConfig()),
                CollageFeatureDiscoveryOptions.getDefault());
    }

    /**
     * The shared links repository combines a DorleVan API on one Retrofit factory with a separate
     * media query service built by createMediaSapi.
     */
    public static MediaSharedLinkRepository createAlveLinPreferences() {
        final Configuration configuration = getConfiguration();
        final HttpClientProvider sapiServiceConfig = (HttpClientProvider) createSapiService(configuration.getContext());

        final RetrofitServiceFactory sapiServiceFactory = new RetrofitServiceFactory(configuration.getSyncUrl(), sapiServiceConfig);

        return SharedLinksRepositoryFactory.create(DorleVanApiFactoryKt.createDorleVanApi(sapiServiceFactory),
                createMediaSapi());
    }

    /**
     * The hook repository combines a new premium feature hook provider with the controller's data
     * provider and customization.
     */
    public static CollageFeatureHookRepository createSubscriptionBridge() {
        return new CollageFeatureHookRepository(
                createUserFeatureStore(),
                Controller.getInstance().getDataProvider(),
                Controller.getInstance().getCustomization());
    }

    public static ConfigEmailStore createProviderCatalog() {
        return new ConfigEmailStore(getConfiguration());
    }

    /**
     * The root of most HTTP chains here. It asks the configuration for a credentials handler on
     * each call and passes it, the configuration, the customization and the given context to
     * SapiClientFactory.
     */
    public static SessionProvider createSapiService(Context context) {
        Configuration configuration = getConfiguration();
        Customization customization = getController().getCustomization();
        return SapiClientFactory.getClient(configuration.createCredentialsHandler(), configuration, customization, context);
    }

    /**
     * Switches to the application context before building the session, then binds it to the sync
     * URL in a RetrofitServiceFactory.
     */
    private static RetrofitServiceFactory createSapiServiceWrapper(Context context) {
        HttpClientProvider serviceProvider = (HttpClientProvider) createSapiService(context.getApplicationContext());
        Configuration configuration = getController().getConfiguration();
        return new RetrofitServiceFactory(configuration.getSyncUrl(), serviceProvider);
    }

    public static RestEmailRepository createDeviceIdStore(Context context) {
        return new RestEmailRepository(createSapiServiceWrapper(context));
    }

    /**
     * The notifier store is shared widely: StoreHolders, subscription storage, the collage
     * timestamp store, upload control and backup mode selection all receive it.
     */
    public static Store getServerConfig() {
        return getController().getNotifier();
    }

    /**
     * The connector is where every numbered source lookup in this class resolves, whether reached
     * through getCacheManager or through getController().getConnector().
     */
    public static SourceRegistry getCacheManager() {
        return getController().getConnector();
    }

    public static FeatureRepository getUserFeatures() {
        return UserFeatureRepository.create();
    }

    /**
     * Returns the customization's canCancel() value, which createUserFeatureStore's lambda reads
     * on each evaluation.
     */
    private static boolean isBackupEnabled() {
        return getCustomization().canCancel();
    }

    public static PuzzleCardState createSyncSettings() {
        return new PuzzleCardState(
                getController(),
                getServerConfig());
    }

    public static FeatureEnabledChecker createServerCapabilities() {
        return new FeatureEnabledChecker(ServerCaps.fromController(getController()));
    }

    /**
     * The share launcher gets the caller's context and the controller; the repository is built
     * through createAlveLinPreferences.
     */
    public static DorleVanViewModel createWallpaperService(Context context) {
        return new DorleVanViewModel(
                createAlveLinPreferences(),

                new ShareLauncher(context, getController()
                ));
    }

    /**
     * Returns connector source 256, the id that createLocalItemStore and createLocalItemImporter
     * also use.
     */
    public static RefreshablePlugin getMemoryCacheLarge() {
        return getController().getConnector().getSourceById(256);
    }

    public static SyncStatusHandler createSyncStatusHandler(Context context) {
        return new SyncStatusHandler(createUploadHandler());
    }

    /**
     * CloudSync gets the receiver, a freshly built AlveLinManager and the controller's sync
     * manager.
     */
    public static CloudSync createCloudSync(ScreenView receiver) {
        return new CloudSync(receiver, createUploadHandler(), Controller.getInstance().getSyncManager());
    }

    /**
     * The orientation flag selects the subscription status source. With true, StartupIntentFactory
     * gets the cache-plus-network source; with false, it gets the provider built from
     * SubscriptionProviderImpl and SubscriptionStorage alone.
     */
    public static StartupIntentFactory createStartupFlow(boolean orientation, Context context) {
        final Supplier<Single<Boolean>> cachedStatus = createSubscriptionStatusFromCache();
        final Supplier<Single<Boolean>> statusProvider = orientation ? createRefreshedSubscriptionSource() : cachedStatus;

        // The onboarding, skip-welcome and backup-mode objects are each built with their own
        // RemoteConfigProvider from the same customization.
        return new StartupIntentFactory(
                getConfiguration(),
                getCustomization(),
                createOnboardingCustomization(getCustomization()),
                createSkipWelcomeScreenCustomization(getCustomization()),
                createDefaultController(getCustomization()),
                createFeatureDiscovery(getCustomization()),
                getUploadStatus(),
                statusProvider,
                createSignupStateTracker(context));
    }

    /**
     * The backup mode applier works on source 2048, together with a new backup mode selection and
     * a new import runner.
     */
    public static DefaultBackupModeApplier createSignupCoordinator(Customization customization) {
        RefreshablePlugin cacheManager = getCacheManager().getSourceById(2048);
        return new DefaultBackupModeApplier(createDefaultController(customization), cacheManager, createBackupImporter());
    }

    public static AccountQuotaHandler createAccountSession() {
        return new AccountQuotaHandler(
                getConfiguration());
    }

    public static SortedItemsLoader createMediaSource(Context context) {
        return new MediaSourceLoader(getController().getSourceList(), context);
    }

    /**
     * RemoteLabelBitmapsProvider receives its own label SAPI client.
     */
    public static RemoteLabelBitmapsProvider createNavigationUi() {
        return new RemoteLabelBitmapsProvider(createSapiSyncEngine());
    }

    /**
     * The label client pairs a SapiHandler, given the configuration and a newly requested
     * credentials handler, with a SapiSyncClient over the same configuration.
     */
    private static SapiClient createSapiSyncEngine() {
        Configuration configuration = getConfiguration();
        return new LabelSapiManager(new SapiHandler(configuration, configuration.createCredentialsHandler()), new SapiSyncClient(configuration));
    }

    /**
     * Resolves the source by id on the connector and wraps a single validation task around it; any
     * id the connector resolves, such as 256 or 2048, can be passed.
     */
    public static ContentValidator createContentValidation(int sourceId) {
        RefreshablePlugin source = getController().getConnector().getSourceById(sourceId);
        return new SingleContentValidation(createContentValidator(source));
    }

    /**
     * Gives the task the source, a media query client, the controller's upload manager and the
     * connector itself.
     */
    public static ContentValidationTask createContentValidator(RefreshablePlugin source) {
        return new ContentValidationTask(
                source,
                createMediaSapi(),
                getController().getUploadManager(),
                getController().getConnector());
    }

    /**
     * One battery controller instance is shared by the forced upload state and the resolver, so
     * both evaluate against the same threshold source. The network observer, download control and
     * forced download stores are shared instances obtained through getInstance.
     */
    public static OpenItemInfoBarResolver createMainScreenPresenter(RefreshablePlugin source) {
        BatteryLevelControllerI batteryLevelController = createBatteryLevelController();
        return new OpenItemInfoBarResolver(
                getController(),
                source,
                getController().getUploadManager(),
                getController().getEventBus(),
                NetworkStatusObserver.getInstance(),
                NetworkSetupRunner.create(),
                UploadControlStatus.Companion.getInstance(getServerConfig()),
                DownloadTransferControlStore.getInstance(),
                ForcedUploadState.obtain(getServerConfig(), batteryLevelController),
                ForcedDownloadStore.getInstance(),
                batteryLevelController);
    }

    /**
     * The threshold comes from the customization and is applied when
     * BatteryLevelController.getInstance is called with it.
     */
    public static BatteryLevelControllerI createBatteryLevelController() {
        return BatteryLevelController.getInstance(
                getConfiguration().getContext(),
                getCustomization().getBatteryLevelThreshold()
                );

    }

    /**
     * The source manager serves as the message lookup for both the bar info and the presenter.
     */
    public static PromoPresenter createPromoPresenter(Activity activity, PromoSource service) {
        PromoBarInfo barInfo = new PromoBarInfo(getCustomization(), getExperiments());
        return new PromoPresenter(service, barInfo, getExperiments(), AnalyticsHolder.monitor);
    }

    public static ActivityLauncher createNavigationService() {
        return new DefaultActivityLauncher();
    }

    /**
     * Bundles the controller, configuration, source manager, a ConnectivityChecker as feature
     * flags, a REST profile repository over the context, server caps and the controller's profile.
     */
    public static ProfileHelper createProfileHelper(Context context) {
        return new ProfileHelper(
                                 getController(),
                                 getConfiguration(),
                                 getExperiments(),
                                 createSecurityPolicy(),
                                 createProfileRepository(context),
                                 createServerCapabilities(),
                                 getController().getProfile()
               );
    }

    public static BandwidthSaverController createBandwidthSaverController() {
        return new BandwidthSaverController(getConfiguration(), getCustomization(), getExperiments());
    }

    /**
     * Label requests go through the same session and sync URL chain as the other Retrofit-based
     * clients.
     */
    public static LabelSapiService createRemoteApiClient() {
        Configuration configuration = getConfiguration();
        HttpClientProvider sapiServiceConfig = (HttpClientProvider) createSapiService(getConfiguration().getContext());
        return new LabelSapiService(new RetrofitServiceFactory(configuration.getSyncUrl(), sapiServiceConfig));
    }

    public static PlanFunction<Plan, String> createPlanNameMapper() {
        return PlanNameMapper.create(getExperiments());
    }

    public static ProfileRepository createProfileRepository(Context context) {
        return new RestProfileRepository(createSapiServiceWrapper(context));
    }

    /**
     * Uses the sync URL as the captcha host; the overload below accepts any other host.
     */
    public static CaptchaManager createCaptchaManager() {
        return createCaptchaManager(getConfiguration().getSyncUrl());
    }

    /**
     * Unlike the other clients, this casts the MediaSetManagerFactory session to ClientProvider
     * and uses RetrofitServiceBuilder. A provider of another type fails here with
     * ClassCastException.
     */
    public static CaptchaManager createCaptchaManager(String host) {
        ClientProvider sessionProvider = (ClientProvider) createSapiServiceConfig();
        RetrofitServiceBuilder serviceFactory = new RetrofitServiceBuilder(host, sessionProvider);
        CaptchaFactory captchaApi = new CaptchaFactory(serviceFactory);
        return new CaptchaManager(getController(), captchaApi);
    }

    private static ProfilePropertiesHandler createOnboardingSignInOptions() {
        return new ProfilePropertiesHandler(getController());
    }

    public static DialogManager getDialogManager() {
        return ServiceLocator.getDialogManager();
    }

    public static FaceFeatureCompat createSyncStatusStore() {
        return new FaceFeatureCompat();
    }

    public static UploadContentStatusProvider createServiceCatalog() {
        return new UploadContentStatusProvider(Controller.getInstance().getConnector());
    }

    /**
     * Obtains the shared image loader through PicassoImageLoader.getInstance, with a session
     * created on the configuration's context.
     */
    public static ImageLoader createServiceProvider(Context context) {
        return PicassoImageLoader.getInstance(context, createSapiService(getConfiguration().getContext()));
    }

    public static FavoritePicturesFetcher createSubscriptionSapi() {
        return new FavoritePicturesFetcher(createSapiServiceWrapper(getConfiguration().getContext()));
    }

    /**
     * Converts to the application context before delegating.
     */
    public static ImageLoader createImageLoader(Context context) {
        return createServiceProvider(context.getApplicationContext());
    }

    /**
     * The collection factory gets its own label SAPI client, built the same way as the one in
     * createNavigationUi.
     */
    public static CollectionFactory createCollectionManager() {
        return new CollectionFactory(createSapiSyncEngine());
    }

    /**
     * The TV panel repository reads profile data over REST and keeps its state in the notifier
     * store.
     */
    public static TvPanelStatusProvider createPhotoSync(Context context) {
        return new TvPanelRepository(createProfileRepository(context), Controller.getInstance().getCustomization(),
                Controller.getInstance().getNotifier());
    }

    /**
     * One lookup of source 2048 feeds both the cloud items provider and the local item handler, so
     * the manual backup compares and imports against the same source.
     */
    public static ManualBackupViewModel createManualBackupInteractor(Context context) {
        RefreshablePlugin source = getCacheManager().getSourceById(2048);
        return new ManualBackupViewModel(new GalleryMediaStoreProvider(new ContentProviderQuery(context),
                new TableCloudItemsProvider(source)),
                new LocalItemProcessor(new LocalItemHandler(source, context)), AnalyticsHolder.monitor);
    }

    /**
     * Imports go into source 256 through a handler bound to the caller's context.
     */
    public static ImportViewModel createLocalItemStore(Context context) {
        RefreshablePlugin source = getCacheManager().getSourceById(256);
        return new ImportViewModel(new LocalItemHandler(source, context));
    }

    /**
     * Uses the controller's localization, not the source manager, both for sign-in options and for
     * the view model's text.
     */
    public static OnboardingViewModel createOnboardingViewModel(Context context, OnboardingAssetsDrawables assetsDrawables) {
        MessageLookup localization = getController().getLocalization();
        return new OnboardingViewModel(assetsDrawables,
                new DefaultSignInOptionsHandler(getCustomization(), localization),
                localization, AnalyticsHolder.monitor);
    }

    public static ItemsStore createPrefsStore(ItemsLoader view) {
        return new ItemsStore(view);
    }

    /**
     * Builds a fresh RemoteConfigProvider from the customization, and a notifier for unprotected
     * items over the controller.
     */
    public static BackupModeSelection createDefaultController(Customization customization) {
        return new BackupModeSelection(customization, getServerConfig(), createCustomizationConfig(customization),
                new UnprotectedItemsNotifier(getController()));
    }

    /**
     * The first constructor argument is the mobile connect login URL and the second is the
     * redirect URL, both read from the customization.
     */
    public static OAuthConfig createLegalUrls() {
        final String primary = Controller.getInstance().getCustomization().getMobileConnectLoginUrl();
        final String secondary = Controller.getInstance().getCustomization().getMobileConnectRedirectUrl();
        return new OAuthConfig(primary, secondary);
    }

    public static ActivityLauncher createDefaultSettings() {
        return new DefaultActivityLauncher();
    }

    public static FeatureFlags createSecurityPolicy() {
        return new ConnectivityChecker();
    }

    /**
     * Imports through source 256, with a handler bound to the given context.
     */
    public static LocalItemProcessor createLocalItemImporter(Context context) {
        return new LocalItemProcessor(new LocalItemHandler(getMemoryCacheLarge(), context));
    }

}
