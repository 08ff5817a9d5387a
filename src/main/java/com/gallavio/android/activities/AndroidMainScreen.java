/*
 * Hosts the app's main screen: a drawer layout with a toolbar, a bottom navigation bar that
 * switches content widgets, a side menu, a cast button and a floating action button, while most
 * screen logic is delegated to an AndroidMainScreenController held in mainScreenPresenter.
 * onCreate builds the presenter, views and long-lived subscriptions, and onDestroy releases them.
 * onResume applies one-shot global navigation properties and then consumes the launch intent's
 * extras. Permission results decide whether storage jobs and content reloads start. Bus messages,
 * which may arrive on other threads, are moved to the UI thread before they touch views, and the
 * fields currentWidget, pendingDrawerAction, showOptionsMenu and pendingSubscription carry state
 * between these callbacks.
 */
package com.gallavio.android.activities;

import io.reactivex.Completable;

import io.reactivex.disposables.Disposable;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import app.analytics.AnalyticsHolder;

import cast.ui.CastFactory;
import cast.ui.CastMenuHelper;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.gallavio.analytics.constants.AppInfoKey;
import com.gallavio.analytics.constants.Event;
import com.gallavio.android.ActivityResultUtils;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.NonFatalError;
import com.gallavio.android.TooltipManager;
import com.gallavio.android.activities.view.MenuAccountView;
import com.gallavio.android.controller.ActionBarBackgroundDecorator;
import com.gallavio.android.controller.AndroidMainScreenController;
import com.gallavio.android.controller.BusNotifiedActionModeCallback;
import com.gallavio.android.source.media.gallery.GalleryFastScroller;
import com.gallavio.android.widget.connectivity.ConnectivityBar;
import com.gallavio.android.work.devicestorage.DeviceStorageWorker;
import com.gallavio.android.work.jalrinix.RemoteJalriNixCheckWorker;
import com.gallavio.client.controller.AccountSettingsScreenController;
import com.gallavio.client.controller.AddressBookAnalyticsReporter;
import com.gallavio.client.controller.Cast;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FeatureEnabledChecker;
import com.gallavio.client.controller.GracePeriodHandler;
import com.gallavio.client.controller.MainScreenController;
import com.gallavio.client.controller.NotificationAnalytics;
import com.gallavio.client.controller.AlveLinUpdateUIMessage;
import com.gallavio.client.controller.RootDetector;
import com.gallavio.client.controller.ServerCaps;
import com.gallavio.client.controller.SubscriptionHelper;
import com.gallavio.client.engine.ClientActionDispatcher;
import com.gallavio.client.engine.ClientActionResolver;
import com.gallavio.client.engine.DefaultHandlerFactory;
import com.gallavio.client.engine.ScreenRouteResolver;
import com.gallavio.client.services.ServiceFilters;
import com.gallavio.client.source.scanner.ScanMessage;
import com.gallavio.client.ui.ThumbnailsGridView;
import com.gallavio.dal.PlansRepository;
import com.gallavio.domain.profile.ProfileHelper;
import com.gallavio.search.GallerySearchHintsRepository;
import com.gallavio.search.SearchHintViewHandler;
import com.gallavio.storage.LocalItemUpdater;
import com.gallavio.transfer.TransferTrigger;
import com.gallavio.ui.webview.BaseWebView;
import com.gallavio.util.KRXUtilsKt;
import com.gallavio.util.Log;
import com.gallavio.util.Pair;
import com.gallavio.util.RxUtils;
import com.gallavio.util.StringUtils;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.zefiro.R;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;

import app.family.UnsupportedCommandHandler;

import eventbus.BusListener;
import eventbus.EventBus;
import eventbus.GlobalEventBus;

import app.ui.IntentBuilder;

import io.reactivex.Observable;
import java.io.File;
import java.net.URI;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import media.CollectionRegistry;

import mediasync.MediaSyncRunner;

import messages.MessageLookup;

import app.permissions.Permissions;

import app.platform.ServiceLocator;

import app.sync.refresh.RefreshablePlugin;

import io.reactivex.schedulers.Schedulers;

import schedulers.MainThreadScheduler;

import app.screen.FileHandler;
import app.screen.MainView;
import app.screen.ScreenResult;
import app.screen.ScreenView;

import app.sync.config.SyncRegistry;

import ui.ToolbarHelper;

import tooltip.TooltipBuilder;

import app.troubleshooting.TroubleshootingDialogController;

import app.scheduling.SyncScheduler;

import ui.ActivityView;
import ui.NoTabsScreen;

import uk.co.markormesher.android_fab.FloatingActionButton;

import app.wiring.AppFactory;

/**
 * Serves as the MainView the presenter drives, as the bus listener for profile, cast, scan and
 * action-mode messages, and as the side menu's item listener, which shares the options menu's
 * dispatch in onMenuItemSelected.
 */
public class AndroidMainScreen extends ScreenBasicFragmentActivity implements MainView,
        GalleryFastScroller.FastScrollerContainer, BusListener, NavigationView.OnNavigationItemSelectedListener {

    /**
     * Localized message source taken from AppInitializer in onCreate; onResume reads it to build
     * the unmounted SD card alert.
     */
    private MessageLookup localizedStrings;

    /**
     * Set in onCreate and cleared to null in onDestroy. Methods that may run after destruction,
     * such as getActivityView, refreshMain, refreshProfile and onActivityResult, check it for
     * null; the others assume they run between those two callbacks.
     */
    private AndroidMainScreenController mainScreenPresenter;

    /**
     * Application controller from AppInitializer; it supplies the customization, configuration,
     * connector, sync manager and services used throughout this screen.
     */
    private Controller appController;

    /**
     * Created in onCreate and registered as the drawer listener. onPostCreate calls syncState on
     * it, so it must already exist by then.
     */
    private DrawerToggleListener drawerToggleListener;
    private ActionBarBackgroundDecorator actionBarHelper;

    /**
     * Holds the first-sync subscription started by resetSubscriptions. Each reset disposes the
     * previous one, and onDestroy disposes whatever is left.
     */
    private Disposable pendingSubscription;

    /**
     * Looked up from the layout in onCreate and may be null if the layout lacks the view; it is
     * passed as is to updateAccountMenu on resume, restore and profile updates.
     */
    private MenuAccountView accountMenuView;
    private ProfileHelper profileHelper;

    /**
     * Created in onCreate and run on an io thread from each onStart; set to null in onDestroy.
     */
    private MediaSyncRunner mediaSyncRunner;

    /**
     * Reads the enabled flag of the sync settings. setSearchEnabled writes the same flag, so after
     * a contacts denial this returns false.
     */
    private boolean isDeviceSyncEnabled() {
        return SyncRegistry.getInstance().getSyncSettings().isEnabled();
    }

    /**
     * Adds the troubleshooting observation to the base activity's lifecycle disposable. Each
     * reloadContent call adds another subscription.
     */
    private void loadAccountInfo() {
        getLifecycleDisposable().add(TroubleshootingDialogController.create(this).observeTroubleshooting());
    }

    /**
     * Invokes the registry's isSyncEnabled check with the application context; the returned value
     * is not read here. enableSyncServices decides through isDeviceSyncEnabled.
     */
    private void refreshDeviceSettings() {
        SyncRegistry.getInstance().isSyncEnabled(getApplicationContext());
    }

    /**
     * Fallback of the permission request made in onCreate: restarts the first-sync subscription,
     * then reloads account data and pending actions.
     */
    private void refreshAfterPermission() {
        resetSubscriptions();
        reloadContent();
    }

    /**
     * Receives a bottom-menu item id and maps it to a widget through the presenter. Highlight,
     * gallery and album widgets get a search hint handler showing gallery hints, and any other
     * widget hides the hints. Because currentWidget starts null, the first call with a resolved
     * widget always applies. Afterwards, an unforced call for the widget already recorded does
     * nothing. onResume passes force=true so the hint view is rebuilt after the activity returns.
     */
    private void updateSearchHints(int i_2, boolean force) {
        MainScreenController.WidgetId currentSelectedWidget = mainScreenPresenter.getWidgetFromIndex(i_2);
        // Skip when the widget did not change, unless forced
        if (force || currentWidget != currentSelectedWidget) {
            currentWidget = currentSelectedWidget;

            switch (currentWidget) {

                case HIGHLIGHT_WIDGET:
                case GALLERY_WIDGET:
                case ALBUM_WIDGET:
                    // A new SearchHintViewHandler is built on each change and bound to the current
                    // search view, with showSearch as its action.
                    createSearchHintHandler().show(new GallerySearchHintsRepository());
                    break;
                default:
                    createSearchHintHandler().hide();
            }
        }
    }

    /**
     * Runs only when the customization enables the TV panel. The check runs on an io thread, its
     * boolean is stored as the TV user app info, and errors are only logged. The subscription is
     * not kept, which is why the CheckResult lint is suppressed. It runs again when the TV panel
     * returns with request code 138.
     */
    @SuppressLint("CheckResult")
    private void checkTvUser() {

        if (appController.getCustomization().isTvPanelEnabled()) {

            AppFactory.createPhotoSync(this).isTvEnabled().subscribeOn(Schedulers.io())
                    .subscribe(AndroidMainScreen::reportTvUser, RxUtils.LOG_ERROR);
        }
    }

    /**
     * Mapper used by populateSideMenu: true when the emitted services list has at least one entry,
     * which makes the connections menu item visible.
     */
    private static Boolean isNonEmpty(Vector pathList) throws Exception {
        return !pathList.isEmpty();
    }

    private static String thisDeviceExtrasMessage(String secureExtraThisDevice) {
        return "Extras in main screen match for THIS_DEVICE is: " + secureExtraThisDevice;
    }

    /**
     * Intent builder for launching a screen with this screen's extras. withItemId stores the item
     * id under "navigatetoitem", which onNewIntent reads and forwards to navigateToItem.
     */
    public static class ScreenBundleBuilder extends IntentBuilder {
        protected ScreenBundleBuilder(Class screenClass) {
            super(screenClass);
        }
        
        public static AndroidMainScreen.ScreenBundleBuilder forScreen(Class screenClass) {
            return new AndroidMainScreen.ScreenBundleBuilder(screenClass);
        }

        public AndroidMainScreen.ScreenBundleBuilder withItemId(long itemId) {
            extras.putLong("navigatetoitem", itemId);
            return this;
        }

    }
    
    /**
     * Builder preset to launch this activity.
     */
    public static AndroidMainScreen.ScreenBundleBuilder screenBuilder() {
        return ScreenBundleBuilder.forScreen(AndroidMainScreen.class);
    }

    /**
     * Returns the presenter's current screen only when it is an ActivityView. It returns null
     * before onCreate, after onDestroy, or when the screen is of another type; setToolbarShown and
     * the full-source upload menu action depend on that null.
     */
    @Override
    public ActivityView getActivityView() {
        MainScreenController controller = mainScreenPresenter;
        if (controller != null) {
            ScreenResult currentScreen = controller.getCurrentScreen();
            if (currentScreen instanceof ActivityView) {
                return (ActivityView) currentScreen;
            }
        }
        return null;
    }

    // Track which WidgetId is currently handling the search
    MainScreenController.WidgetId currentWidget = null;
    /**
     * Created from CastFactory in onCreate. Cast starts on every resume and stops in onDestroy,
     * and a disconnect bus message releases and stops it.
     */
    private Cast castController;
    /**
     * Built in onCreate; onResume asks it to handle any pending command each time the screen comes
     * back.
     */
    private UnsupportedCommandHandler unsupportedCommandHandler;

    /**
     * Wrapped in a Completable in onStart so the blocking run happens on an io thread and failures
     * are only logged.
     */
    private void runMediaSync() throws Exception {
        mediaSyncRunner.run();
    }

    private SearchHintViewHandler createSearchHintHandler() {
        return new SearchHintViewHandler(findSearchView(), this::showSearch);
    }

    private void registerAppsFlyer() {
        String appsFlyerKey = appController.getCustomization().getAppsFlyerSdkKey();

        if (StringUtils.isNotEmpty(appsFlyerKey)) {
            AppsFlyerLib.getInstance().registerConversionListener(this, new AppsFlyerConversionListener() {
                @Override
                public void onAppOpenAttribution(Map<String, String> attributionData) {

                    // Action needed only if af_dp contains a new path
                    Log.debug("AndroidMainScreen", () -> "onAppOpenAttribution " + attributionData);
                    if (attributionData.containsKey("af_dp")) {
                        // A fresh dispatcher is created per attribution event. It resolves the URI
                        // into a client action and runs it through the default handler factory.
                        ClientActionDispatcher dispatcher = new ClientActionDispatcher(new ClientActionResolver(), new DefaultHandlerFactory());

                        Log.debug("AndroidMainScreen", () -> "Path from appsflyer is  " + attributionData.get("af_dp"));

                        String path = attributionData.get("af_dp").replaceAll("omh-v2://", "https://" + getString(R.string.app_server_host) + "/");

                        Log.debug("AndroidMainScreen", () -> "Converted path  is  " + path);

                        dispatcher.dispatch(URI.create(path));
                    }
                }
    
                @Override
                public void onAttributionFailure(String errorMessage) {
                    // Ignore this event
                }

                @Override
                public void onConversionDataFail(String errorMessage) {
                    // Ignore this event
                }
    
                @Override
                public void onConversionDataSuccess(Map<String, Object> conversionData) {
                    // Ignore this event
                }
            });
        }
    }

    /**
     * Order: troubleshooting observation, local address book report, then the presenter's pending
     * actions. It runs after the permission fallback and whenever onRequestPermissionsResult finds
     * that canSyncNow holds.
     */
    private void reloadContent() {
        loadAccountInfo();
        runStartupTasks();
        mainScreenPresenter.checkPendingActions();
    }

    /**
     * Builds a LocalItemUpdater for each enabled source and merges their updateAllTuples
     * completables on an io thread. An error from any source ends the whole chain, and the error
     * is only logged. The subscription is not stored, so it is not cancelled with the activity.
     */
    private void syncSources() {
        Observable.fromIterable(appController.getConnector().getEnabledSourceList())
            .map(this::resolveSource)
            .flatMapCompletable(LocalItemUpdater::updateAllTuples)
            .subscribeOn(Schedulers.io())
            .subscribe(RxUtils.EMPTY_ACTION, RxUtils.LOG_ERROR);
    }

    /**
     * Builds the per-source updater from the application context, not the activity, so it does not
     * hold the activity.
     */
    private LocalItemUpdater resolveSource(RefreshablePlugin source) throws Exception {
        return AppFactory.createLocalTwinStore(getApplicationContext(), source);
    }

    // Enables the device sync components
    private void startDeviceBackup() {
        // Starts the registry's sync scheduler, passing true, only after enableSyncServices has
        // confirmed the sync flag.
        SyncRegistry.getInstance().getSyncScheduler().start(true);
    }

    /**
     * Keeps at most one first-sync subscription alive: the old one is disposed before a new one
     * may start. When selection is enabled in the default controller, no new import starts and the
     * field keeps the already disposed reference, which onDestroy disposes again quietly.
     */
    private void resetSubscriptions() {
        if (pendingSubscription != null) {
            KRXUtilsKt.disposeQuietly(pendingSubscription);
        }
        if (!AppFactory.createDefaultController(AppFactory.getCustomization()).isSelectionEnabled()) {
            pendingSubscription = AppFactory.createBackupImporter().startFirstSync();
        }
    }

    /**
     * Runs once storage access is settled: restart first sync, refresh every enabled source's
     * local items, then let the auto-import scheduler watch for changes.
     */
    private void startStorageJobs() {
        resetSubscriptions();
        syncSources();
        ServiceLocator.getAutoImportScheduler().scheduleImportsOnChange();
    }

    /**
     * Opens search over source 2048, the same id handleIntentExtras maps to the gallery widget,
     * with an empty query. Search hints and onSearchRequested both end here.
     */
    private void showSearch() {
        appController.getSyncManager().showSearchScreen(this, appController.getConnector().getSourceById(2048), "");
    }

    /**
     * The backup scheduler starts only when the sync flag is still enabled after the settings
     * refresh.
     */
    private void enableSyncServices() {
        refreshDeviceSettings();
        if (isDeviceSyncEnabled()) {
            startDeviceBackup();
        }
    }

    private void runStartupTasks() {
        // Report the local address book
        AddressBookAnalyticsReporter reporter = new AddressBookAnalyticsReporter(appController);

        reporter.reportLocalAddressBook(getApplicationContext());
    }

    /**
     * Called on every onResume with the current intent. Each extra it acts on is removed and
     * written back with replaceExtras, so the next resume does not act on it again. Missing extras
     * fall back to Bundle defaults. When the bundle is null, idSource and selectedTabIdentifier
     * stay -1 and no screen is chosen.
     */
    private void handleIntentExtras(Intent intent) {
        Bundle bundle = intent.getExtras();
        Long goToId = null;

        // Check if need to show a specific screen
        int idSource = -1;
        int selectedTabIdentifier = -1;
        MainScreenController.WidgetId widgetId = null;
        if (bundle != null) {
            // -1 marks "no source"; it is also forwarded to the track screen when an item id is
            // present.
            idSource = bundle.getInt("REFRESHABLE_PLUGIN_ID_PARAM", -1);
            widgetId = (MainScreenController.WidgetId)bundle.getSerializable("EXTRA_WIDGET_ID");

            // Opening the plan screen does not stop the rest of the extras from being processed.
            if (bundle.containsKey("EXTRA_TRIGGER_SUBSCRIPTION_UPGRADE")) {
                mainScreenPresenter.openPlanScreen();
            }

            // Removing the handled extras from the source intent
            bundle.remove("REFRESHABLE_PLUGIN_ID_PARAM");
            bundle.remove("EXTRA_WIDGET_ID");
            bundle.remove("EXTRA_TRIGGER_SUBSCRIPTION_UPGRADE");
            intent.replaceExtras(bundle);

            // Extract and remove the tab number contained as extra, if any
            selectedTabIdentifier = bundle.getInt("tab_identifier");
            bundle.remove("tab_identifier");

            if (bundle.containsKey("EXTRA_SHOW_GALLERY_WITH_COLLAGE_JITT")) {
                // Posting to the main looper delays the gallery switch and collage tooltip until
                // after the current resume work finishes.
                new Handler(Looper.getMainLooper()).post(this::openGalleryWithCollage);
                bundle.remove("EXTRA_SHOW_GALLERY_WITH_COLLAGE_JITT");
            }
            intent.replaceExtras(bundle);

            // getLong returns 0 when "id" is missing, so 0 is treated as "no item" just below. For
            // example, id=42 opens the track screen, while a missing id falls through to widget
            // selection.
            goToId = intent.getExtras().getLong("id");

            if (goToId == 0) {
                Log.verbose("AndroidMainScreenIntent",  () -> missingIdMessage());
                goToId = null;
            }
            Log.trace("AndroidMainScreenIntent", "getting id from intent , value is " + goToId);

            String secureExtraThisDevice = bundle.getString("SECURE_STUFF");
            Log.verbose("AndroidMainScreenIntent", () -> thisDeviceExtrasMessage(secureExtraThisDevice));
            // The marker is removed before the same intent is started again, so the relaunched
            // intent no longer matches this branch.
            if (secureExtraThisDevice != null && secureExtraThisDevice.equals("thisdevice")) {
                //removing secure stuff extra from the source intent
                bundle.remove("SECURE_STUFF");
                intent.replaceExtras(bundle);

                startActivity(intent);
            }

            // Check the label collection related notification tapped
            if (bundle.containsKey("LABEL_ID_FROM_NOTIFICATION")) {
                long labelId = bundle.getLong("LABEL_ID_FROM_NOTIFICATION");
                String notificationName = bundle.getString("LABEL_NOTIFICATION_TYPE");

                // Removing notification related extra from the source intent
                bundle.remove("LABEL_ID_FROM_NOTIFICATION");
                bundle.remove("LABEL_NOTIFICATION_TYPE");
                intent.replaceExtras(bundle);

                // The default widget is shown first so the label screen opens on top of it.
                mainScreenPresenter.showDefaultWidget();

                mainScreenPresenter.openLabelScreenForNotification(labelId, notificationName);
            
            } else if (bundle.containsKey("OpenTvPanel")) {
                bundle.remove("OpenTvPanel");
                intent.replaceExtras(bundle);
                openTvPanel();
            }
        }

        // If the goToId is set, open the open item screen showing that item
        if (goToId != null) {
            Log.verbose("AndroidMainScreenIntent",  () -> launchMessage());
            // An item id takes priority: source and widget extras are not used to pick a widget
            // when it is set.
            openTrackScreen(goToId, idSource);
        } else {
            if (Log.isLoggable(2)) {
                Log.debugText("AndroidMainScreen", "Requesting source with id " + idSource + " through intent extra, tab is " + selectedTabIdentifier);
            }
            // Show items list relative to the plugin if needed

            if(idSource == 2048) {
                // Source 2048 selects the gallery widget at the requested tab, and source 512
                // opens the music screen. Any other value selects nothing here.
                mainScreenPresenter.showWidgetAt(MainScreenController.WidgetId.GALLERY_WIDGET, selectedTabIdentifier);
            }else if(idSource == 512){
                mainScreenPresenter.showMusicScreen();
            }

            // Runs after the source check, so an explicit widget extra is applied last and its
            // selection is the one left showing.
            if (widgetId != null) {
                mainScreenPresenter.showWidgetAt(widgetId, selectedTabIdentifier);
            }
        }
    }

    private static String missingIdMessage() {
        return "id is 0 or missing, setting it to null";
    }

    private static String launchMessage() {
        return "ready to launch openitemscreencontroller";
    }

    private static String destroyMessage() {
        return "onDestroy, nullifying home screen controller reference";
    }

    /**
     * Must run after the presenter exists, since it ends by showing the default widget. The
     * folders item is removed when the server capabilities lack FOLDERS. The bottomNavigation
     * field assigned here is relied on by getCurrentTab, selectTab, onResume and
     * setBottomBarVisible.
     */
    private void setupBottomNavigation() {
        bottomNavigation = findViewById(R.id.bottom_navigation);
        FeatureEnabledChecker caps = AppFactory.createServerCapabilities();

        if (!caps.checkFeature(ServerCaps.Feature.FOLDERS)) {
            bottomNavigation.getMenu().removeItem(R.id.navigation_bar_folders);
        }

        if (getResources().getBoolean(R.bool.always_show_bottom_bar_labels)) {
            // Always show the labels
            bottomNavigation.setLabelVisibilityMode(1);
        }
        bottomNavigation.setOnNavigationItemSelectedListener(this::onBottomItemSelected);
        bottomNavigation.setOnNavigationItemReselectedListener(this::onBottomItemReselected);
        mainScreenPresenter.showDefaultWidget();
    }

    /**
     * The banner button gets a click listener only when the configured link is non-empty. Whether
     * the banner container is visible is decided separately in updateSideMenuBanner.
     */
    private void setupSideMenuBanner() {
        String sidebarBannerURL = getResources().getString(R.string.sidemenu_banner_link_url);
        if (StringUtils.isNotEmpty(sidebarBannerURL)) {
            ((ImageButton)findViewById(R.id.sidemenu_banner_button)).setOnClickListener(v -> {
                onBannerClicked(sidebarBannerURL, v);
            });
        }
    }

    /**
     * Navigation bar found in setupBottomNavigation; methods that use it assume onCreate has
     * already run.
     */
    private BottomNavigationView bottomNavigation;

    /**
     * Cleared when the share tab is selected. onCreateOptionsMenu reads it to decide whether to
     * set up the cast menu item.
     */
    private boolean showOptionsMenu = true;

    // Defer callbacks of execution to be done after the slide menu is closed.
    protected Runnable pendingDrawerAction;

    /**
     * Holds a single runnable. A later call replaces one that has not run yet. The drawer listener
     * runs it on the UI thread when the drawer next reaches STATE_IDLE and then clears it, so
     * nothing runs until the drawer actually moves and settles.
     */
    @Override
    public void runWhenDrawerSettled(Runnable runnable) {
        pendingDrawerAction = runnable;
    }

    /**
     * The close is posted through runOnUiThread, so callers on other threads can request it. It
     * does nothing when the drawer is already closed.
     */
    @Override
    public void closeSideMenu() {
        if (!isSideMenuClosed()) {
            runOnUiThread(() -> getDrawerLayout().closeDrawers());
        }
    }

    /**
     * MainView show/hide callbacks have no effect on this screen.
     */
    @Override
    public void show() {
    }

    /**
     * This screen always reports that no dialog is showing.
     */
    public boolean isDialogShowing() {
        return false;
    }

    /**
     * Side menu items go through the same id switch as toolbar items; the returned flag tells the
     * navigation view whether the item was handled.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem){
        return onMenuItemSelected(menuItem.getItemId());
    }

    @Override
    public void hide() {
    }

    @Override
    public void close() {
        finish();
    }

    /**
     * Expansion is animated, because the second argument to setExpanded is true.
     */
    @Override
    public void setToolbarShown(boolean shown) {
        if (shown) {
            AppBarLayout appbar = findViewById(R.id.appbar);
            if (appbar != null) {
                appbar.setExpanded(true, true);
            }
        }
        // shown set to false does not collapse the app bar. The tab layout is made visible only
        // when the current screen is a NoTabsScreen.
        if (getActivityView() instanceof NoTabsScreen ) {
            View view = findViewById(R.id.tablayout);
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Has the presenter open whatever screen it currently holds. It runs from onCreate, onResume
     * and each drawer close, and does nothing once onDestroy has cleared the presenter.
     */
    @Override
    public void refreshMain() {
        MainScreenController controller = mainScreenPresenter;
        if (controller != null) {
            // Check whether there is a screen that needs to be managed by the main screen
            ScreenResult currentScreen = controller.getCurrentScreen();
            mainScreenPresenter.openItemScreen(this, currentScreen);
        }
    }

    /**
     * Manages changes in the drawer layout
     */
    private class DrawerToggleListener extends ActionBarDrawerToggle {
        /**
         * Previous slide offset, used to detect the first movement away from fully closed. For
         * example, 0 to 0.1 counts as the start of opening, while 0.1 to 0.3 does not.
         */
        private float lastOffset = 0f;

        /**
         * The two strings are the accessibility descriptions for the open and close actions of the
         * toggle.
         */
        public DrawerToggleListener(Activity activity, DrawerLayout drawerLayout) {
            super(activity, drawerLayout, R.string.accessibility_open_drawer, R.string.accessibility_close_drawer);
        }

        private void refreshHomeState() {
            TooltipManager.dismissTooltips(AndroidMainScreen.this);
        }

        @Override
        public void onDrawerOpened(View drawerView) {
            mainScreenPresenter.trackSideMenuOpen();
        }

        /**
         * Rebuilding the menu lets onPrepareOptionsMenu show the toolbar items again now that the
         * drawer is closed.
         */
        @Override
        public void onDrawerClosed(View view) {
            invalidateOptionsMenu();
            refreshMain();
        }

        @Override
        public void onDrawerStateChanged(int state) {
            // Idle means the drawer has finished opening or closing, which is the point
            // runWhenDrawerSettled waits for.
            if (state == DrawerLayout.STATE_IDLE) {
                if (pendingDrawerAction != null) {
                    runOnUiThread(pendingDrawerAction);
                    pendingDrawerAction = null;
                }
            }
        }

        @Override
        public void onDrawerSlide(View view, float slideOffset) {
            // Passes 0 instead of the real offset, so the toggle icon stays in its closed form
            // instead of animating with the drawer.
            super.onDrawerSlide(view, 0);
            // An offset of 0 means fully closed: menu items are restored and tooltips dismissed on
            // a later pass. The else branch fires once per opening, hiding menu items and
            // dismissing tooltips as soon as the drawer starts to move.
            if (slideOffset == 0) {
                // Side menu closed
                invalidateOptionsMenu();
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        TooltipManager.dismissTooltips(AndroidMainScreen.this);
                    }
                });
            } else if (lastOffset == 0 && slideOffset > lastOffset) {
                // Slide menu start opening

                view.post(() -> refreshHomeState());
                invalidateOptionsMenu();
            }
            lastOffset = slideOffset;
        }

    }

    /**
     * Return the currently selected tab by getting the currently selected bottom item
     * @return the plugin id of the selected widget
     */
    @Override
    public int getCurrentTab() {
        // Converts the selected menu item id into the plugin id of its widget through the
        // presenter.
        int selectedResourceId = bottomNavigation.getSelectedItemId();
        return mainScreenPresenter.getWidgetPluginId(selectedResourceId);
    }

    /**
     * Bus messages may be delivered off the main thread, so profile, cast and action-mode handling
     * is posted with runOnUiThread. The scan branch runs on the delivering thread, touching only
     * configuration and the bus, and acts only when the scan count equals 2.
     */
    @Override
    public void onBusMessage(BusMessage message) {
        if (message instanceof AccountSettingsScreenController.ProfileUpdatedMessage) {
            runOnUiThread(this::refreshProfile);
        } else if (message instanceof Cast.DisconnectCastMessage) {
            runOnUiThread(this::onCastDisconnected);
        } else if (message instanceof ScanMessage) {
            ScanMessage scanMessage = (ScanMessage)message;
            if (scanMessage.getCount() == 2) {
                // Disable the pic of the day and refresh it
                appController.getConfiguration().setAlveLinEnabled(false);
                appController.getConfiguration().refreshAlveLin();
                EventBus.getInstance().post(new AlveLinUpdateUIMessage());
            }
        } else if (message instanceof BusNotifiedActionModeCallback.ActionModeDestroyedBusMessage) {
            runOnUiThread(this::onActionModeEnded);
        } else if (message instanceof BusNotifiedActionModeCallback.ActionModeCreatedBusMessage) {
            runOnUiThread(this::onActionModeStarted);
        }
    }

    /**
     * The null check covers a posted refresh that runs after onDestroy has cleared the presenter.
     */
    private void refreshProfile () {
        if (mainScreenPresenter != null) {
            mainScreenPresenter.updateAccountMenu(accountMenuView, profileHelper);
        }
    }

    /**
     * Releases and stops cast, then invalidates the menu through both the support and platform
     * paths so the cast item is rebuilt.
     */
    private void onCastDisconnected() {
        castController.release();
        castController.stopCast();
        supportInvalidateOptionsMenu();
        invalidateOptionsMenu();
    }

    /**
     * Restores only the bottom bar and reloads the widget screen; the floating button hidden by
     * onActionModeStarted is shown again by clearSelectionMode.
     */
    private void onActionModeEnded() {
        setBottomBarVisible(true);
        mainScreenPresenter.loadWidgetScreen();
    }

    /**
     * Both the bottom bar and the floating button are hidden while a contextual action mode is
     * active.
     */
    private void onActionModeStarted() {
        setBottomBarVisible(false);
        setFabVisible(false);
    }

    /**
     * Hides the options menu on the share tab and updates search hints without forcing, then tells
     * the presenter the new index. Returning true lets the navigation view mark the item selected.
     */
    private boolean onBottomItemSelected(@NonNull final MenuItem item) {
        setOptionsMenuVisible(item.getItemId() != R.id.navigation_bar_share);
        updateSearchHints(item.getItemId(), false);
        mainScreenPresenter.setWidgetIndex(item.getItemId());
        return true;
    }

    /**
     * Tapping the already selected tab refreshes its screen instead of switching.
     */
    private void onBottomItemReselected(@NonNull MenuItem item) {
        mainScreenPresenter.refreshCurrentScreen();
    }

    private void onBannerClicked(String sidebarBannerURL, View v) {
        openExternalUrl(sidebarBannerURL);
    }

    /**
     * Select tab with given resourceId (navigation menu item).
     *
     * @param resourceId
     */
    @Override
    public void selectTab(int resourceId) {
        // setSelectedItemId fires onBottomItemSelected, which already records the new widget. The
        // following updateSearchHints call then finds no change and does nothing. When the tab is
        // already selected, only the hint update runs.
        if (bottomNavigation.getSelectedItemId() != resourceId) {
            bottomNavigation.setSelectedItemId(resourceId);
        }
        updateSearchHints(resourceId,false);
    }

    /**
     * Clears the current selection of the grid, then shows the bottom bar and the fab button again
     */
    public void clearSelectionMode() {
        // Prefers the presenter's thumbnails view and falls back to its grid view. The grid
        // presenter's data source is treated as the active action mode. Bars and floating button
        // are restored only when such a mode exists and has been finished.
        ThumbnailsGridView gridView = mainScreenPresenter.getThumbnailsView();
        if (gridView == null) {
            gridView = mainScreenPresenter.getThumbnailsGridView();
        }
        if (gridView != null) {
            androidx.appcompat.view.ActionMode contextualActionMode =
                    (androidx.appcompat.view.ActionMode) gridView.getPresenter().getDataSource();
            if (contextualActionMode != null) {
                contextualActionMode.finish();
                setBottomBarVisible(true);
                setFabVisible(true);
            }
        }
    }

    /**
     * Show the side menu banner when forced or when a banner link is configured
     * in the resources. Hide it otherwise.
     */
    public void updateSideMenuBanner(boolean hideTitle) {
        try {
            // The banner state is computed on the calling thread and applied on the UI thread. Any
            // exception, such as a missing view or resource, is logged and ignored. For example,
            // hideTitle=false with an empty link gives GONE, and a non-empty link gives VISIBLE.
            final FrameLayout sidebarBanner = findViewById(R.id.sidemenu_banner_container);
            String sidebarBannerURL = getResources().getString(R.string.sidemenu_banner_link_url);
            final boolean bannerVisible = hideTitle || StringUtils.isNotEmpty(sidebarBannerURL);
            runOnUiThread(() -> {
                setBannerVisible(sidebarBanner,bannerVisible);
            });
        } catch (Exception e) {
            Log.warn("AndroidMainScreen", () -> bannerErrorMessage(), e);
        }
    }

    /**
     * Ask the presenter to move the gallery to the given item.
     * @param url the id of the item, ignored when not positive
     */
    public void navigateToItem(long url) {
        // Also reached from onNewIntent's "navigatetoitem" extra and from the date picked after
        // request 134.
        if (url > 0L) {
            mainScreenPresenter.postGalleryUpdate(url);
        }
    }

    /**
     * The second argument as named here means "visible": true gives VISIBLE, false gives GONE.
     */
    private static void setBannerVisible(final FrameLayout sidebarBanner, boolean hideTitle) {
        sidebarBanner.setVisibility(hideTitle ? View.VISIBLE : View.GONE);
    }

    public boolean isSideMenuClosed() {
        // The side menu is the drawer attached at the START edge.
        return !getDrawerLayout().isDrawerOpen(GravityCompat.START);
    }

    protected void toggleSideMenu() {
        // Check if the side menu is hidden or showed
        boolean open = isSideMenuClosed();
        if (open) {
            populateSideMenu((NavigationView)this.findViewById(R.id.slidingmenu_navigation_view));
            getDrawerLayout().openDrawer(GravityCompat.START);
        } else {
            getDrawerLayout().closeDrawers();
        }
    }

    /**
     * Attaches the tooltip to the floating button's card view and logs the show event. A missing
     * button is reported as a non-fatal error instead of throwing.
     */
    private void showCollageTooltip(){
        FloatingActionButton fab = findViewById(R.id.floating_action_button);

        if (fab != null) {
            TooltipBuilder.create(this, this).attachTo(fab.getCardView());
            AnalyticsHolder.monitor.logEvent(Event.COLLAGE_JITT_SHOW);
        } else {
            NonFatalError.of("MainScreen", "Show collage tooltip").report(new RuntimeException("Overflow action view is null"));
        }
    }

    /**
     * The tooltip is posted to the main looper so it runs after messages already queued, after the
     * gallery switch has been requested.
     */
    private void openGalleryWithCollage(){
        mainScreenPresenter.switchWidget(MainScreenController.WidgetId.GALLERY_WIDGET);
        new Handler(Looper.getMainLooper()).post(this::showCollageTooltip);
    }

    /**
     * Starts the track screen with the item id and source id, which may be -1 when the intent had
     * none. The application context is used for the intent and the flags are set explicitly.
     */
    private void openTrackScreen(Long goToId, int idSource) {
        Intent intent = new Intent(getApplicationContext(), AndroidOpenTrackScreen.class);
        intent.putExtra("id", goToId);
        intent.putExtra("REFRESHABLE_PLUGIN_ID_PARAM", idSource);
        intent.setFlags(0x24000000);
        startActivity(intent);
    }

    @SuppressLint("NonConstantResourceId")
    public boolean onMenuItemSelected(int menuId) {
        Log.verbose("AndroidMainScreen", () -> menuPressedMessage(menuId));
        boolean handled = false;
        switch(menuId) {
            case android.R.id.home: {
                toggleSideMenu();
                handled = true;
                break;
            }
            case R.id.menuid_fullsource_upload: {
                ActivityView view = getActivityView();
                if (view != null) {
                    mainScreenPresenter.showSelectiveUpload(view.getSourcePlugin().getId());
                }
                handled = true;
                break;
            }
            case R.id.menuid_mainscreen_upgradeLink: {
                AnalyticsHolder.monitor.logEvent(Event.SUBSCRIPTION_UPGRADE_SIDEMENU);
                mainScreenPresenter.checkPlanAndOpen();
                handled = true;
                break;
            }
            case R.id.menuid_mainscreen_open_tv_panel : {
                handled = openTvPanel();
                break;
            }
            case R.id.menuid_mainscreen_music: {
                mainScreenPresenter.showMusicScreen();            
                handled =  true;
                break;
            }
            case R.id.menuid_mainscreen_docs: {
                mainScreenPresenter.showDocsScreen();
                handled =  true;
                break;
            }
            case R.id.menuid_mainscreen_secure_stuff: {
                mainScreenPresenter.showSecureStuff();
                handled =  true;
                break;
            }
            case R.id.menuid_mainscreen_configuration: {
                mainScreenPresenter.showConfigurationScreen();
                handled =  true;
                break;
            }
            case R.id.menuid_mainscreen_my_connections: 
            {
                mainScreenPresenter.showMyConnections();
                handled =  true;
                break;
            }
            case R.id.menuid_mainscreen_fus: {
                mainScreenPresenter.showWelleZa();
                handled =  true;
                break;
            }
        }
        return handled;
    }

    private void openExternalUrl(String url) {
        // startActivity throws ActivityNotFoundException when no installed app handles the VIEW
        // action for this URL.
        startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
    }

    private static void reportTvUser(Boolean isTvUser) throws Exception {
        // Stored as the text "true" or "false".
        AnalyticsHolder.monitor.setAppInfoText(AppInfoKey.TV_USER, String.valueOf(isTvUser));
    }

    private static String menuPressedMessage(int menuId) {
        return "Menu id pressed is: " + menuId;
    }

    /**
     * Builds a web view intent titled from resources, with the URL provided by the sync scheduler,
     * and starts it for result with code 138. On return, onActivityResult runs checkTvUser again.
     * Always reports the action as handled.
     */
    private boolean openTvPanel(){

        SyncScheduler tvPanelConfig = AppFactory.createSyncScheduler();
        String title =  getResources().getString(R.string.tv_panel_title);

        Intent intent = BaseWebView.newBuilder()
            .withTitle(title)
            .withUrl(tvPanelConfig.getUrl())
            .createIntent(getApplicationContext());

        AppFactory.createDefaultSettings().startForResult(this, intent, 138);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Every toolbar item is shown only while the drawer is closed; the drawer listener
        // invalidates the menu on open and close so this runs again.
        Set <MenuItem> items = new HashSet<>();
        for (int i = 0; i < menu.size(); i++) {
            items.add(menu.getItem(i));
        }
        setMenuItemsVisible(isSideMenuClosed(), items);
        return super.onPrepareOptionsMenu(menu);
    }

    private void showStillLoadingToast(Object path) {
        // Shown when the date lookup after request 134 fails, as a long toast.
        Toast.makeText(AndroidMainScreen.this, R.string.error_still_loading_gallery, Toast.LENGTH_LONG).show();
    }

    /**
     * Handles the results of the screens started from the main screen
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each branch matches one request code. A successful label result first ends the grid
        // selection, then adds items to an existing label or creates a new one. data is read only
        // when the result is OK.
        if (requestCode == 123) {
            if (resultCode ==  Activity.RESULT_OK) {
                if (data.hasExtra("RESULT_LABEL_SELECTED")) {
                    clearSelectionMode();
                    ActivityResultUtils.handleAddItemsResult(data, (ScreenView)getScreenActivity(), appController);
                } else if (data.hasExtra("RESULT_CREATE_NEW_LABEL")) {
                    clearSelectionMode();
                    ActivityResultUtils.handleCreateLabelResult(data, (ScreenView)getScreenActivity(), appController);
                }
            }
        } else if (requestCode == Controller.ScreenID.SAVE_TO_SCREEN_ID.ordinal()) {
            if (resultCode == Activity.RESULT_OK) {
                if (data.hasExtra("RESULT_PATH_SELECTED")) {
                    File path = (File)data.getSerializableExtra("RESULT_PATH_SELECTED");
                    Log.debug("AndroidMainScreen", () -> selectedPathMessage(path));
                    if (mainScreenPresenter != null) {
                        // Get the fileHandler that manages the user selected files
                        FileHandler fileHandler = mainScreenPresenter.getSelectionState();
                        if (fileHandler != null) {
                            // Execute the correct action on the selected files/folder
                            fileHandler.handleFile(path, this, data.getBooleanExtra("PARAM_BWS_FORCED", false));
                        }
                    }
                }
            }
        } else if (requestCode == 134) {
            if (resultCode == RESULT_OK) {
                // On success, the resolved value is passed to navigateToItem, and failures show
                // the still-loading toast.
                AppFactory.createSyncStatusHandler(this).requestDate(
                        this::navigateToItem,
                        (path) -> showStillLoadingToast(path));
            }
        } else if (requestCode == 137) {
            // Runs whatever the result code, so the invite toast can appear even if the invite
            // screen was cancelled.
            showFamilyInviteIfNeeded();
        } else if (requestCode == 138) {
            checkTvUser();
        }
        
    }

    private static String selectedPathMessage(File path) {
        return "Selected path result: " + path.getPath();
    }

    @Override
    public void onBackPressed() {
        // If the drawer is open, close it instead of going back
        boolean isDrawerOpen = !isSideMenuClosed();
        if (isDrawerOpen) {
            getDrawerLayout().closeDrawers();
        } else {
            // Trigger presenter onBackPressed
            mainScreenPresenter.onBackPressed2();
        }

        // Dismiss any visible tooltip
        TooltipManager.dismissTooltips(AndroidMainScreen.this);
    }

    private static String createErrorMessage(Exception e) {
        return "an error occurred in onCreate, " +
                e.toString() +
                " catching the exception to avoid a crash, hopefully we'll be " +
                " able to proceed. If this error is displayed often or if issues are present" +
                " reopen bug 17273";
    }

    @SuppressLint("CheckResult")
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Window features must be requested before content is set, so these come before
        // super.onCreate and setContentView.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

        // An exception from the base onCreate is logged and swallowed, and setup continues with
        // whatever state it left.
        try {
            super.onCreate(savedInstanceState);
        } catch (Exception ex) {
            Log.error("AndroidMainScreen", () -> createErrorMessage(ex));
        }
        
        // Track notification tapped
        NotificationAnalytics.trackClickFromIntent(getIntent());
        setContentView(R.layout.drawerlayout);
        // Clears the shared collection registry; onDestroy clears it again.
        CollectionRegistry.clear();

        AppInitializer appInitializer = AppInitializer.getInstance();

        appController = appInitializer.getController();
        this.localizedStrings = appInitializer.getLocalization();

        mainScreenPresenter = new AndroidMainScreenController(getApplicationContext(), appController,
                this,
                AppFactory.createDefaultSettings());
        // The presenter is also stored in the inherited controller field so the base class works
        // with the same instance.
        controller = mainScreenPresenter;
        mainScreenPresenter.enableSyncForLabels(appController);

        final Toolbar actionBar = findViewById(R.id.toolbar);
        setSupportActionBar(actionBar);

        // Get the account menu id
        accountMenuView = findViewById(R.id.navigation_list_account);

        if (accountMenuView != null) {
            accountMenuView.setMainScreenCtrl(mainScreenPresenter);
        }

        profileHelper = new ProfileHelper(appController);

        setupBottomNavigation();
        // true on a fresh start and false when recreated from saved state. Bottom navigation is
        // set up first, because it asks the presenter to show the default widget.
        mainScreenPresenter.resume(savedInstanceState == null);
        drawerToggleListener = new DrawerToggleListener(this, getDrawerLayout());
        drawerToggleListener.setDrawerIndicatorEnabled(true);
        getDrawerLayout().setDrawerListener(drawerToggleListener);

        ActionBar supportActionBar = getSupportActionBar();
        supportActionBar.setDisplayHomeAsUpEnabled(true);

        // These two subscriptions last for the whole activity and are removed in onDestroy; the
        // action-mode ones follow onResume and onPause instead.
        EventBus.getInstance().subscribe(AccountSettingsScreenController.ProfileUpdatedMessage.class, this);
        EventBus.getInstance().subscribe(Cast.DisconnectCastMessage.class, this);        

        // Handle grace period
        if (mainScreenPresenter.isCurrentWidget()) {
            new GracePeriodHandler(appController).checkAsync(this);
        }

        castController = CastFactory.getInstance().createCast(this);
        unsupportedCommandHandler = new UnsupportedCommandHandler(this, this);

        mediaSyncRunner = new MediaSyncRunner(this);

        // Handle the screen opening
        refreshMain();

        setupSideMenuBanner();
        updateSideMenuBanner(false);        
        
        NavigationView mainNavigationView = findViewById(R.id.slidingmenu_navigation_view);
        mainNavigationView.setNavigationItemSelectedListener(this);
        
        // The permission result callback starts storage jobs and reloads, so content loading
        // depends on this request.
        requestStoragePermissions();

        // Subscribe to refresh pic of the day when the scan ends
        GlobalEventBus.register(ScanMessage.class, this);

        // The plans refresh subscription is not stored, so it is not cancelled with the activity;
        // errors are only logged.
        new PlansRepository().refreshPlans().subscribe(RxUtils.EMPTY_ACTION, RxUtils.LOG_ERROR);

        actionBarHelper = new ActionBarBackgroundDecorator(getSupportActionBar());

        actionBarHelper.applyToolbarBackground();

        // Transfers are scheduled at once, both for the upload manager and for the controller's
        // event bus.
        TransferTrigger.of(appController.getUploadManager()).scheduleNow();
        TransferTrigger.of(appController.getEventBus()).scheduleNow();

        // Connectivity bar updates are tied to the lifecycle disposable.
        getLifecycleDisposable().add(new ConnectivityBar(this).subscribeToConnectivity());

        mainScreenPresenter.observeAuthentication();

        registerAppsFlyer();

        checkTvUser();

        // Root detection and the TV check both run in the background at the end of setup.
        RootDetector.create(this).checkInBackground();
    }

    private void requestStoragePermissions() {
        // Storage is always requested. Contacts are requested only when device sync is enabled,
        // and a null second group means storage only. The fallback reloads content when the
        // request takes that path.
        Permissions
            .PermissionRequest
            .of(this)
            .setEvents(new PermissionsMainEvents())
            .setFallback(this::refreshAfterPermission)
            .requestWithDisclaimer(
                "android.permission-group.STORAGE",
                // Contacts are requested only when the device sync is enabled
                isDeviceSyncEnabled() ? "android.permission-group.CONTACTS" : null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        // The menu is inflated on every invalidation. The cast item is set up only while
        // showOptionsMenu is true, which is false on the share tab.
        menuInflater.inflate(R.menu.menu_mainscreen, menu);
        if (showOptionsMenu) { //double check in case this method is not invalidated
            CastMenuHelper.setupMenuItem(menu, castController);
        }
        return true;
    }

    @Override
    public void onDestroy() {
        // The presenter is nulled here, and tasks already posted with runOnUiThread may still run
        // afterwards, which is why several handlers check it for null. Bus unsubscription pairs
        // with the subscriptions made in onCreate.
        super.onDestroy();
        KRXUtilsKt.disposeQuietly(pendingSubscription);
        Log.debug("AndroidMainScreen", () -> destroyMessage());
        CollectionRegistry.clear();
        mainScreenPresenter = null;
        castController.stopCast();
        mediaSyncRunner = null;
        actionBarHelper = null;
        // Pairs with GlobalEventBus.register in onCreate.
        GlobalEventBus.unregister(ScanMessage.class, this);
        EventBus.getInstance().unsubscribe(AccountSettingsScreenController.ProfileUpdatedMessage.class, this);
        EventBus.getInstance().unsubscribe(Cast.DisconnectCastMessage.class, this);
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        // setIntent replaces the stored intent so the onResume that follows handleIntentExtras
        // sees the new extras instead of the launch intent's.
        super.onNewIntent(intent);
        Log.verbose("AndroidMainScreenIntent", () -> newIntentMessage());

        // Store the intent so that its extras are handled on resume
        setIntent(intent);

        // "navigatetoitem", written by ScreenBundleBuilder.withItemId, is handled right away
        // instead of waiting for resume; values of 0 or less are ignored by navigateToItem.
        if (intent.getExtras() != null && intent.getExtras().containsKey("navigatetoitem")) {
            navigateToItem(intent.getExtras().getLong("navigatetoitem"));
        }
    }

    private static String newIntentMessage() {
        return "got new intent, setting it as intent";
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final boolean handled = onMenuItemSelected(item.getItemId());
        // Ids not handled by onMenuItemSelected fall back to the default handling.
        return handled ? handled : super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Pairs with the action-mode subscriptions made in onResume, so action-mode messages are
        // handled only while the screen is in the foreground.
        super.onPause();
        Log.debug("AndroidMainScreen", () -> pauseMessage());
        TooltipManager.dismissTooltips(this);

        EventBus.getInstance().unsubscribe(BusNotifiedActionModeCallback.ActionModeCreatedBusMessage.class, this);
        EventBus.getInstance().unsubscribe(BusNotifiedActionModeCallback.ActionModeDestroyedBusMessage.class, this);
    }

    private static String pauseMessage() {
        return "onPause";
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        ToolbarHelper.attach((Toolbar) findViewById(R.id.toolbar), this);
        // Runs after state restoration so the toggle icon matches whether the drawer is open.
        drawerToggleListener.syncState();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.info("AndroidMainScreen", () -> permissionsMessage());
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Storage jobs start only when checkAndRequest returns false for the storage group.
        final boolean requestStoragePermList =
                Permissions
                    .PermissionRequest
                    .of(this)
                    .setEvents(new PermissionsMainEvents())
                    .checkAndRequest("android.permission-group.STORAGE");

        if (!requestStoragePermList) {
            startStorageJobs();
        }

        //Contacts enabling section

        Permissions.PermissionChecker permissionChecker = Permissions.PermissionChecker.of(this);
        // Check if the contact permission is granted to enable to contact sync
        if (permissionChecker.hasContactsPermission()) {
            enableSyncServices();
        } else {
            setSearchEnabled(false);
        }

        if (canSyncNow()) {
            reloadContent();
        }
    }

    /**
     * Storage is always required; contacts are required only while device sync is enabled. For
     * example, storage=yes, sync=on, contacts=no gives false, and storage=yes, sync=off gives
     * true.
     */
    private boolean canSyncNow() {
        Permissions.PermissionChecker permissionChecker = Permissions.PermissionChecker.of(this);
        boolean storagePermission = permissionChecker.hasStoragePermission();
        boolean contactsPermission = permissionChecker.hasContactsPermission();
        boolean deviceSyncEnabled = isDeviceSyncEnabled();
        return storagePermission && (!deviceSyncEnabled || contactsPermission);
    }

    private static String permissionsMessage() {
        return "onRequestPermissionsResult invoked";
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Restores the tab state saved by onSaveInstanceState and refreshes the account menu, but
        // only while the presenter exists.
        if (mainScreenPresenter != null) {
            mainScreenPresenter.restoreTabsState(savedInstanceState);
            mainScreenPresenter.updateAccountMenu(accountMenuView, profileHelper);
        }
    }

    /**
     * Show an alert if the sdcard is not mounted on old devices, then handle the pending
     * navigation and the intent extras.
     */
    @Override
    protected void onResume() {
        super.onResume();

        getPresenterFactory().trackActivity(this, null);

        // Below API 23, an unmounted SD card shows an alert whose OK action finishes the activity;
        // the rest of onResume still runs.
        if (Build.VERSION.SDK_INT < 23 && !ServiceLocator.getFileSystemInfo().isSdCardMounted()) {
            Log.error("AndroidMainScreen", () -> sdCardMessage());
            ServiceLocator.getDialogManager().showAlert(this, null, localizedStrings.getMessage("message_sd_card_unmounted"), localizedStrings.getMessage("dialog_ok"), this::finish);
        }
        if (Controller.getGlobalProperties().containsKey(Controller.GlobalProperty.GOTO_SCREEN)) {
            //If the global property contains the go to screen property manage the navigation to the desired screen
            Pair<Controller.ScreenID, Bundle> screen = ScreenRouteResolver.resolve((String) Controller.getGlobalProperties().remove(Controller.GlobalProperty.GOTO_SCREEN));
            if (screen.getFirst() == Controller.ScreenID.TV_PANEL_SCREEN_ID) {
                openTvPanel();
            } else {
                Controller.getInstance().getSyncManager().showScreenBundle(screen.getFirst(), screen.getSecond());
            }
        }

        // One-shot request: the flag is removed before finish(), and the rest of onResume still
        // runs because finish() does not return early.
        if (Controller.getGlobalProperties().containsKey(Controller.GlobalProperty.CLOSE_MAIN_SCREEN_ON_RESUME)) {
            Controller.getGlobalProperties().remove(Controller.GlobalProperty.CLOSE_MAIN_SCREEN_ON_RESUME);
            finish();
        }

        Log.verbose("AndroidMainScreenIntent", () -> resumeMessage());
        // Global routing runs first, then intent extras, then the account menu and cast.
        handleIntentExtras(getIntent());

        mainScreenPresenter.updateAccountMenu(accountMenuView, profileHelper);

        appController.getConfiguration().setForeground(false);

        supportInvalidateOptionsMenu();
        castController.startCast();

        unsupportedCommandHandler.handlePendingCommand();
        
        refreshMain();

        // Removed again in onPause, so action-mode messages are handled only while resumed.
        EventBus.getInstance().subscribe(BusNotifiedActionModeCallback.ActionModeCreatedBusMessage.class, this);
        EventBus.getInstance().subscribe(BusNotifiedActionModeCallback.ActionModeDestroyedBusMessage.class, this);

        // Update search promotion
        updateSearchHints(bottomNavigation.getSelectedItemId(), true);

        DeviceStorageWorker.checkStorage();

        // Refreshes packages on an io thread. The result is ignored, errors are logged, and the
        // subscription is tied to the lifecycle disposable.
        getLifecycleDisposable().add(AppFactory.createSyncStatusBuilder(getApplicationContext()).refreshPackages()
                .subscribeOn(Schedulers.io())
                .subscribe(RxUtils.ignoringConsumer(), RxUtils.LOG_ERROR));

        RemoteJalriNixCheckWorker.checkOverdue();
    }

    private static String resumeMessage() {
        return "handling extras on resume";
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves tab state only while the presenter exists; onRestoreInstanceState reads it back.
        if (mainScreenPresenter != null) {
            this.mainScreenPresenter.saveTabsState(outState);
        }
    }

    @Override
    public boolean onSearchRequested() {
        // Returns true to mark the search request as consumed after opening the app's own search
        // screen.
        showSearch();
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Media sync runs on every start, off the main thread, and is tied to the lifecycle
        // disposable.
        getLifecycleDisposable().add(Completable.fromAction(this::runMediaSync).subscribeOn(Schedulers.io()).subscribe(RxUtils.EMPTY_ACTION, RxUtils.LOG_ERROR));
    }

    @Override
    public View getHeaderView () {
        return findViewById(R.id.toolbar);
    }

    @Override
    public void setMainTitle(String strTitle) {
        getSupportActionBar().setTitle(strTitle);
    }

    /**
     * Looked up from the layout on each call instead of cached.
     */
    public DrawerLayout getDrawerLayout() {
        return findViewById(R.id.drawer_layout);
    }

    /**
     * Invalidation rebuilds the menu through onCreateOptionsMenu, which reads the updated flag.
     */
    private void setOptionsMenuVisible(boolean isVisible) {
        showOptionsMenu = isVisible;
        supportInvalidateOptionsMenu();
    }

    private void setMenuItemsVisible(boolean visible, Set<MenuItem> menuItems) {
        for (MenuItem menuItem : menuItems) {
            menuItem.setVisible(visible);
        }
    }

    private void populateSideMenu(NavigationView navigationView) {
        Menu menu = navigationView.getMenu();

        // The upgrade link follows SubscriptionHelper's availability each time the drawer opens.
        MenuItem upgradeLinkMenuItem = menu.findItem(R.id.menuid_mainscreen_upgradeLink);
        if(upgradeLinkMenuItem != null) {
            if (SubscriptionHelper.getInstance().isSubscriptionLinkAvailable()) {
                upgradeLinkMenuItem.setVisible(true);
            } else {
                upgradeLinkMenuItem.setVisible(false);
            }
        }

        MenuItem connectionsMenuItem = menu.findItem(R.id.menuid_mainscreen_my_connections);
        if (connectionsMenuItem != null) {
            // The connections item stays as it is until the services refresh completes. Then each
            // emitted services list sets its visibility on the main thread. Each drawer opening
            // adds another subscription to the lifecycle disposable.
            getLifecycleDisposable().add(appController.getServices().refreshCompletable()
                    .andThen(ServiceFilters.observeServices(appController))
                    .map(AndroidMainScreen::isNonEmpty)
                    .observeOn(MainThreadScheduler.mainThread())
                    .subscribe(available -> connectionsMenuItem.setVisible((Boolean) available)
                            , RxUtils.LOG_ERROR));
        }
    }

    private static String sdCardMessage() {
        return "SD Card is not mounted. The application cannot work properly.";
    }

    private static String bannerErrorMessage() {
        return "Error updating the visibility of the side menu banner";
    }

    public FloatingActionButton getFloatingButton() {
        return findViewById(R.id.floating_action_button);
    }

    public void hideFab() {
        // Hides the floating button with the false argument; setFabVisible uses this for its
        // hidden state.
        getFloatingButton().hide(false);
    }

    private void setFabVisible(boolean visible) {
        if (visible) {
            getFloatingButton().show();
        } else {
            hideFab();
        }
    }

    private void setBottomBarVisible(boolean visible) {
        // GONE rather than INVISIBLE, so the bar's space is released while hidden.
        bottomNavigation.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void setSearchEnabled(boolean enabled) {
        // Writes the same sync settings flag that isDeviceSyncEnabled reads, so disabling it here
        // also stops device sync from being treated as enabled.
        SyncRegistry.getInstance().getSyncSettings().setEnabled(enabled);
    }

    private SearchView findSearchView() {
        return findViewById(R.id.searchView);
    }

    private void showFamilyInviteIfNeeded() {
        //if the promotion has already been shown, do nothing
        if (appController.getConfiguration().isFirstInviteSent()) {
            //nothing to do
        } else {
            appController.getSyncManager().showToast(this, getString(R.string.family_invite_via_third_party_app_after_invite_message));
            appController.getConfiguration().setFirstInviteSent(true);
        }
    }

    @Override
    public Controller.ScreenID getScreenId() {
        // Identifies this activity to the controller as the home screen.
        return Controller.ScreenID.HOME_SCREEN_ID;
    }
}
