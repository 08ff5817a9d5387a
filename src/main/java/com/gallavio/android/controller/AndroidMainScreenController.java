/*
 * Android side of the main screen controller: it maps bottom navigation item ids to widget ids,
 * builds and tags a fragment for each widget, and keeps the inherited screen list in step with the
 * fragment manager through addScreen and destroyScreen. saveTabsState writes the tags of all
 * screens and of the current one into a Bundle, and restoreTabsState looks those tags up again,
 * re-registers the matching fragments and removes every restored fragment except the current one.
 * It also reports screen views and whether a first sync looks like a signup or a login, fills the
 * side menu account view, opens plan, account and label screens, and acquires a Wi-Fi lock when a
 * family refresh is handled, releasing it on refresh syncing.
 */
package com.gallavio.android.controller;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.analytics.AnalyticsHolder;
import app.analytics.events.AuthenticationReporter;
import app.family.storage.FamilyRefreshListener;
import app.permissions.Permissions;
import app.platform.ServiceLocator;
import app.screen.ScreenResult;
import app.sync.refresh.RefreshablePlugin;
import app.sync.refresh.RefreshablePluginConfig;
import app.ui.ActivityLauncher;
import app.wiring.AppFactory;

import analytics.monitor.AnalyticsExtras;

import com.gallavio.analytics.constants.ActivityName;
import com.gallavio.analytics.constants.Event;
import com.gallavio.analytics.constants.ExtraKey;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.activities.AndroidAccountSettingsScreen;
import com.gallavio.android.activities.AndroidMainScreen;
import com.gallavio.android.activities.FragmentProvider;
import com.gallavio.android.activities.FragmentUtils;
import com.gallavio.android.activities.view.MenuAccountView;
import com.gallavio.android.fragments.AlbumsGridFragment;
import com.gallavio.android.fragments.HighlightsFragment;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.AccountStorageSummary;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.MainScreenController;
import com.gallavio.client.controller.SubscriptionHelper;
import com.gallavio.client.source.AbstractSource;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;
import com.gallavio.dal.PlansRepository;
import com.gallavio.domain.profile.ProfileHelper;
import com.gallavio.folders.ui.FoldersFragment;
import com.gallavio.ui.share.ShareFragment;
import com.gallavio.uploadall.SyncChecker;
import com.gallavio.util.Log;
import com.gallavio.util.RxUtils;
import com.gallavio.zefiro.R;
import com.google.android.material.appbar.AppBarLayout;

import fab.FabListener;

import io.reactivex.SingleSource;

import java.util.Enumeration;
import java.util.Vector;

import ui.FolderScreen;
import ui.NoTabsScreen;

import uk.co.markormesher.android_fab.FloatingActionButton;

import io.reactivex.schedulers.Schedulers;

import common.Optional;

/**
 * It controls the main screen activity.
 */
public class AndroidMainScreenController extends MainScreenController implements FragmentProvider {

    private static final String TAG_LOG = "AndroidMainScreenController";

    /**
     * Application context taken from the constructor argument; used for resources, fragment
     * creation, permission checks and the Wi-Fi lock.
     */
    protected final Context appContext;

    public AndroidMainScreenController(Context context, Controller appController, AndroidMainScreen host, ActivityLauncher launcher) {
        super(appController, host, ServiceLocator.getFeatureFlags(), launcher);
        this.appContext = context.getApplicationContext();
    }

    /**
     * Closes the speed dial and clears its adapter so the next FabListener starts from an empty
     * menu.
     */
    private void resetSpeedDial(FloatingActionButton fab) {
        fab.closeSpeedDialMenu();
        fab.setSpeedDialMenuAdapter(null);
    }

    private void applyLabelChange(String newGuid, Label firstLabel) {
        Controller.getInstance().getSyncManager().openLabelScreen(firstLabel, newGuid);
    }

    /**
     * Returns the view of the sync source registered under the given plugin id, cast to Fragment;
     * a source whose view is not a Fragment fails the cast.
     */
    private Fragment findFragment(int plugin) {
        AbstractSource source = appController.getConnector().getSyncSource(plugin);
        return (Fragment) source.getSourceView();
    }

    private static String widgetCreatedMessage(WidgetId widgetId) {
        return "Created fragment for widget id " + widgetId.toString();
    }

    private static String missingFragmentMessage(int widgetId) {
        return "Cannot find an appropriate fragment for widget id " + widgetId;
    }

    /**
     * When the flag is true, asks the backup engine whether this is the first sync; only a first
     * sync goes on to the server emptiness check, which picks signup or login and is reported, all
     * subscribed on the io scheduler. A false flag only logs.
     */
    private static void reportAuthenticationState(Boolean started) throws Exception {
        if(started) {
            SyncChecker synchronizer = AppFactory.createBackupEngine();
            // The filter drops a false answer, so the Maybe completes empty and nothing is
            // reported; errors from any step go to RxUtils.LOG_ERROR.
            synchronizer.isFirstSync()
                    .filter(isFirstSync -> isFirstSync)
                    .flatMapSingleElement(isFirstSync -> checkCloudState(synchronizer, isFirstSync))
                    .subscribeOn(Schedulers.io())
                    .subscribe(AndroidMainScreenController::trackAuthenticationEvent, RxUtils.LOG_ERROR);
        } else {
            Log.info(TAG_LOG, AndroidMainScreenController::alreadyReportedMessage);
        }
    }

    private static String alreadyReportedMessage() {
        return "No need to report at this time, it was already done or the authentication was not tracked as started yet";
    }

    /**
     * Maps the server-empty answer to an event: true gives AUTHENTICATION_COMPLETED_SIGNUP, false
     * gives AUTHENTICATION_COMPLETED_LOGIN.
     */
    private static Event authenticationEvent(Boolean emptyCloud) throws Exception {
        if(emptyCloud) {
            Log.info(TAG_LOG, AndroidMainScreenController::signupMessage);
            return Event.AUTHENTICATION_COMPLETED_SIGNUP;
        }
        Log.info(TAG_LOG, AndroidMainScreenController::loginMessage);
        return Event.AUTHENTICATION_COMPLETED_LOGIN;
    }

    private static String signupMessage() {
        return "This is the first sync and cloud is empty - seems a signup";
    }

    private static String loginMessage() {
        return "This is the first sync but cloud is not empty - seems a login";
    }

    /**
     * Reached only after the filter, so firstSync is always true here; the event depends only on
     * isServerEmpty.
     */
    private static SingleSource<Event> checkCloudState(SyncChecker synchronizer, Boolean firstSync) throws Exception {
        return synchronizer.isServerEmpty().map(AndroidMainScreenController::authenticationEvent);
    }

    private static void trackAuthenticationEvent(Event authEvent) throws Exception {
        AuthenticationReporter.create(AnalyticsHolder.monitor).reportLoginOrSignup(authEvent);
    }

    private static String labelScreenMessage(long labelId, String notificationType) {
        return "Going to open the label scree for notification: labelId "
                + labelId + " notificationType: " + notificationType;
    }

    /**
     * Folder screens are tracked under their own activity name, with the plugin's item name as the
     * ITEM extra. Family screens report themselves. Any other screen falls back to
     * trackActivity with empty extras.
     */
    public void openItemScreen(Activity activity, ScreenResult currentScreen) {
        // Stays null unless the screen is a FolderScreen, which routes the call to trackActivity
        // below.
        ActivityName screenName = null;
        AnalyticsExtras extras = new AnalyticsExtras();

        if(currentScreen instanceof FolderScreen) {
            FolderScreen currentFolderScreen = (FolderScreen) currentScreen;
            RefreshablePlugin plugin = currentFolderScreen.getSourcePlugin();
            screenName = currentFolderScreen.getActivityName();
            // The ITEM extra is derived from the plugin's name, not from the screen itself.
            com.gallavio.analytics.constants.ExtraValue currentTab = app.analytics3.AnalyticsExtras.Companion.extraNameForSource(plugin.getName());
            extras.putValue(ExtraKey.ITEM, currentTab);
        } else if(currentScreen instanceof FamilyRefreshListener) {
            ((analytics.monitor.AnalyticsFlusher) currentScreen).flush();
            return;
        }
        if(screenName != null) {
            AnalyticsHolder.monitor.trackScreen(activity, screenName, extras);
        } else {
            AnalyticsHolder.monitor.trackActivity(activity, extras);
        }
    }

    public void observeAuthentication() {
        AuthenticationReporter reporter = AuthenticationReporter.create(AnalyticsHolder.monitor);

        // The filter passes every value, so each emission reaches reportAuthenticationState, which
        // checks the flag itself.
        reporter.observeLoginOrSignup()
                .filter(started -> true)
                .subscribeOn(Schedulers.io())
                .subscribe(AndroidMainScreenController::reportAuthenticationState);
    }

    /**
     * Rebuilds the screen list from tags written by saveTabsState. Tags whose fragment is missing
     * or is not a ScreenResult are skipped; a null bundle leaves everything unchanged.
     */
    public void restoreTabsState(Bundle savedInstanceState) {
        if(Log.isLoggable(3)) {
            Log.debug(TAG_LOG, "restoreTabsState");
        }
        if(savedInstanceState != null) {
            String[] currentTabsArray = savedInstanceState.getStringArray("CURRENT_TABS_TAG");
            if(currentTabsArray != null) {
                for(String str : currentTabsArray) {
                    if(Log.isLoggable(2)) {
                        Log.trace(TAG_LOG, "Restoring tab: " + str);
                    }
                    Fragment currentF = FragmentUtils.findFragment((FragmentActivity) host, str);
                    if(currentF instanceof ScreenResult) {
                        addScreen((ScreenResult)currentF);
                    }
                }
            }
            String currentTabTag = savedInstanceState.getString("CURRENT_TAB_TAG");
            if(currentTabTag != null) {
                if(Log.isLoggable(2)) {
                    Log.trace(TAG_LOG, "Restoring current tab: " + currentTabTag);
                }
                Fragment currentF = FragmentUtils.findFragment((FragmentActivity) host, currentTabTag);
                if(currentF instanceof ScreenResult) {
                    // Stores the restored fragment as currentScreen before the removal loop below,
                    // which skips only the screen equal to getCurrentScreen.
                    currentScreen = (ScreenResult) currentF;
                    addScreen(currentScreen);
                }
                if(currentF != null) {
                    // Tells the restored current fragment it is shown, even when it is not a
                    // ScreenResult.
                    currentF.onHiddenChanged(false);
                }
            }

            // Every restored screen other than the current one is cast to Fragment and handed to
            // FragmentUtils.removeFragment.
            Vector<ScreenResult> savedTabs = getScreens();
            for(ScreenResult screen : savedTabs) {
                if(screen != getCurrentScreen()) {
                    FragmentUtils.removeFragment((FragmentActivity) host, (Fragment)screen);
                }
            }
        }
    }

    /**
     * Writes the fragment tag of each screen under CURRENT_TABS_TAG and the current screen's tag
     * under CURRENT_TAB_TAG, the keys restoreTabsState reads. With a null list only the current
     * tag is written; a screen without a tag, or no current screen, stores null.
     */
    public void saveTabsState(Bundle outState) {
        if(Log.isLoggable(3)) {
            Log.debug(TAG_LOG, "saveTabsState");
        }
        if(outState != null) {
            String [] currentTabsArray = null;
            Vector<ScreenResult> viewController = getScreens();

            if(viewController != null) {
                currentTabsArray = new String[viewController.size()];
                for(int i = 0; i < viewController.size(); ++i) {
                    // Every screen must be a Fragment for this cast.
                    currentTabsArray[i] = getFragmentTag((Fragment)viewController.get(i));
                    if(Log.isLoggable(2)) {
                        Log.trace(TAG_LOG, "Saving tab tag: " + currentTabsArray[i]);
                    }
                }
                outState.putStringArray("CURRENT_TABS_TAG", currentTabsArray);
            }
            String currentTabTag = getFragmentTag((Fragment)getCurrentScreen());
            if(Log.isLoggable(2)) {
                Log.trace(TAG_LOG, "Saving current tab tag: " + currentTabTag);
            }
            outState.putString("CURRENT_TAB_TAG", currentTabTag);
        }
    }

    public void openAccountSettings() {
        Activity activity = (Activity) host;
        // The host must be an Activity; the settings intent is started through dependencies, not
        // by the activity directly.
        dependencies.startActivity(activity, AndroidAccountSettingsScreen.newBuilder().createIntent(activity));
    }

    public void openLabelScreenForNotification(long labelId, String notificationType) {
        Log.debugLazy(TAG_LOG, () -> labelScreenMessage(labelId, notificationType));
        Label label = appController.getLabels().getLabel(labelId);
        // The notification type is passed as applyLabelChange's newGuid, so it reaches
        // openLabelScreen as the second argument alongside the looked-up label.
        applyLabelChange(notificationType, label);
    }

    /**
     * Closes the side menu first, then passes openPlanScreen to the host's runWhenDrawerSettled.
     */
    public void checkPlanAndOpen() {
        host.closeSideMenu();
        host.runWhenDrawerSettled(this::openPlanScreen);
    }

    /**
     * blockingGet waits on the calling thread for the repository's answer; a non-null promoted
     * plan opens the promoted plan screen, otherwise the subscription screen opens for the host.
     */
    public void openPlanScreen() {

        PlansRepository plansRepository = new PlansRepository();
        if (plansRepository.getPromotedPlan().blockingGet() != null) {
            Controller.getInstance().getSyncManager().showScreenById(Controller.ScreenID.PROMOTED_PLAN_SCREEN_ID);
        } else {
            SubscriptionHelper.getInstance().openSubscription(Optional.of(host));
        }
    }

    /**
     * Does nothing for a null view. A null picture leaves the current image, a picture of one byte
     * or less clears it, and a longer one is decoded; the storage text is always set when a view
     * is given.
     */
    public void updateAccountMenu(MenuAccountView menuAccountView, ProfileHelper profileHelper) {
        if(menuAccountView != null) {
            Configuration configuration = appController.getConfiguration();

            byte[] accountImage = configuration.getUserPicture();
            if(accountImage != null) {
                if(accountImage.length > 1) {
                    menuAccountView.setAccountImage(
                            menuAccountView.decodeAccountImage(configuration.getUserPicture()));
                } else {
                    // clean an old image if any
                    menuAccountView.setAccountImage(null);
                }
            }

            AccountStorageSummary storageSummary = new AccountStorageSummary();
            // Only ever hides the unlimited storage row; this method never makes it visible again.
            if(!storageSummary.isUnlimitedStorage()) {
                menuAccountView.setUnlimitedStorageVisible(false);
            }
            menuAccountView.setStorageText(storageSummary.getStorageSummary());

            // The helper is only a guard: the name comes from the static getDeviceDescription on
            // the configuration.
            if(profileHelper != null) {
                menuAccountView.setAccountName(
                        ProfileHelper.getDeviceDescription(configuration));
            }
        }
    }

    /**
     * Clears selection mode, expands the app bar if present, swaps the current fragment for the
     * widget's fragment, registers it as a screen and hides the tab layout unless the new screen
     * is a NoTabsScreen.
     */
    @Override
    protected ScreenResult createWidgetScreen(WidgetId widgetId) {
        AndroidMainScreen mainScreen = (AndroidMainScreen) host;
        mainScreen.clearSelectionMode();

        Fragment currentFragment = (Fragment) currentScreen;
        FragmentActivity frag = (FragmentActivity) host;
        AppBarLayout abl = frag.findViewById(R.id.appbar);
        if (abl != null) abl.setExpanded(true);

        // Passes this controller as the FragmentProvider and the widget's ordinal, the index form
        // that createFragment and getFragmentTag take.
        ScreenResult fragment = (ScreenResult) FragmentUtils.switchFragment(
                this,
                frag,
                currentFragment,
                widgetId.ordinal(),
                false);
        addScreen(fragment);

        com.google.android.material.tabs.TabLayout tl = frag.findViewById(R.id.tablayout);

        if(!(fragment instanceof NoTabsScreen)){
            tl.setVisibility(View.GONE);
        }

        return fragment;
    }

    /**
     * A FabListener screen gets a reset speed dial and then configures the button itself; other
     * screens hide it. When the button is missing, a FabListener screen leaves it untouched.
     */
    @Override
    public void loadWidgetScreen() {
        ScreenResult viewController = getCurrentScreen();
        AndroidMainScreen mainScreen = (AndroidMainScreen) host;
        if(viewController instanceof FabListener) {
            FabListener fabBind = (FabListener) viewController;
            FloatingActionButton fab = mainScreen.getFloatingButton();
            if (fab != null)  {
                resetSpeedDial(fab);
                fabBind.onFabClicked(fab);
            }
        } else {
            mainScreen.hideFab();
        }
    }

    @Override
    protected void destroyScreen(ScreenResult removed) {
        // Screens that are not fragments have nothing to remove.
        if(removed instanceof  Fragment) {
            FragmentUtils.removeFragment((FragmentActivity)host, (Fragment)removed);
        }
    }

    /**
     * Takes an ordinal of WidgetId; a value outside the enum range throws
     * ArrayIndexOutOfBoundsException. For example GALLERY_WIDGET gives AndroidSourcePagerView_
     * followed by its toString, and any constant without a case gives null.
     */
    @Override
    public String getFragmentTag(int widgetId) {
        WidgetId widget = WidgetId.values()[widgetId];
        switch (widget) {
            case GALLERY_WIDGET: return "AndroidSourcePagerView_" + widget.toString();
            case ALBUM_WIDGET: return "LabelsFragment_" + widget.toString();
            case SHARE_WIDGET: return "ShareFragment";
            case FOLDERS_WIDGET: return "FoldersFragment";
            case HIGHLIGHT_WIDGET: return "HighlightsFragment";
        }
        return null;
    }

    /**
     * Builds the fragment for a WidgetId ordinal. Gallery reuses the view of the source for plugin
     * 2048, the same id getWidgetPluginId returns for it; every other matched case creates a new
     * fragment. Created fragments are registered through addScreen, and an unmatched id returns
     * null and is only logged.
     */
    @Override
    public Fragment createFragment(int widgetId) {
        Fragment fragment = null;
        WidgetId widgetIdEnum = WidgetId.values()[widgetId];
        switch(widgetIdEnum) {
            case GALLERY_WIDGET: fragment = findFragment(2048); break;
            case ALBUM_WIDGET: fragment = AlbumsGridFragment.newInstance(appContext); break;
            case SHARE_WIDGET: fragment = new ShareFragment(); break;
            // Returns straight away, so the folders fragment is neither registered through
            // addScreen nor logged below.
            case FOLDERS_WIDGET: return new FoldersFragment();
            case HIGHLIGHT_WIDGET:
                fragment = new HighlightsFragment();
                Bundle args = new Bundle();
                // Highlights are limited to FLASHBACK labels from plugin 2048, laid out as a grid
                // whose minimum cell width comes from the highlight_card_min_width dimension.
                args.putStringArray(
                        "EXTRA_LABELS_VIEW_ORIGINS",
                        new String[] { Labels.Origin.FLASHBACK.toString() });
                args.putInt("REFRESHABLE_PLUGIN_ID_PARAM", 2048);
                args.putString("EXTRA_LAYOUT_TYPE", "GRID");
                args.putInt("EXTRA_LAYOUT_MIN_CELL_SIZE",
                        appContext.getResources().getDimensionPixelSize(R.dimen.highlight_card_min_width));
                fragment.setArguments(args);
                break;
        }

        if (fragment != null) {
            Log.traceLazy(TAG_LOG, () -> widgetCreatedMessage(widgetIdEnum));
            addScreen((ScreenResult)fragment);
        } else {
            Log.debugLazy(TAG_LOG, () -> missingFragmentMessage(widgetId));
        }

        return fragment;
    }

    @Override
    protected void onRefreshSyncing() {
        // The parent runs first; the Wi-Fi lock taken in handleRefreshFamily is released
        // afterwards.
        super.onRefreshSyncing();
        AppInitializer.getInstanceCompat(appContext).releaseWifiLock();
    }

    @Override
    protected void handleRefreshFamily() {
        super.handleRefreshFamily();
        // Takes the Wi-Fi lock after the parent has handled the refresh; onRefreshSyncing releases
        // it.
        AppInitializer.getInstanceCompat(appContext).acquireWifiLock(appContext);
    }

    /**
     * Turns on every registered source that is visible but disabled and notifies the configuration
     * once per changed source; invisible or already enabled sources are untouched. For example,
     * sources that are visible-disabled, visible-enabled and hidden-disabled lead to one change
     * and one notification.
     */
    public void enableSyncForLabels(Controller controller) {
        Enumeration<AbstractSource> sources = controller.getConnector().getRegisteredSources();
        while (sources.hasMoreElements()) {
            AbstractSource source = sources.nextElement();
            RefreshablePluginConfig config = source.getConfig();
            if (source.isVisible() && !config.isEnabled()) {
                config.setEnabled(true);
                controller.getConfiguration().notifyConfigurationChange(source);
            }
        }
    }

    /**
     * Inverse of getWidgetFromIndex: gives the navigation bar item id for a widget, or 0 for a
     * constant without a case.
     */
    @Override
    public int getWidgetIndex(WidgetId widgetId) {
        switch (widgetId) {
            case GALLERY_WIDGET: return R.id.navigation_bar_gallery;
            case ALBUM_WIDGET: return R.id.navigation_bar_album;
            case SHARE_WIDGET: return R.id.navigation_bar_share;
            case FOLDERS_WIDGET: return R.id.navigation_bar_folders;
            case HIGHLIGHT_WIDGET: return R.id.navigation_bar_highlights;
        }
        return 0;
    }

    public String getFragmentTag(Fragment view) {
        return view != null ? view.getTag() : null;
    }

    /**
     * The argument is a navigation bar item id, read through getWidgetFromIndex; only the gallery
     * widget yields plugin 2048, every other widget yields 0.
     */
    public int getWidgetPluginId(int widgetId) {
        switch(getWidgetFromIndex(widgetId)) {
            case GALLERY_WIDGET: return 2048;
        }
        return 0;
    }

    /**
     * Unknown item ids, such as the 0 that getWidgetIndex returns for an unmatched widget, fall
     * back to getDefaultWidget.
     */
    @Override
    public WidgetId getWidgetFromIndex(int index) {
        switch(index) {
            case R.id.navigation_bar_gallery: return WidgetId.GALLERY_WIDGET;
            case R.id.navigation_bar_album: return WidgetId.ALBUM_WIDGET;
            case R.id.navigation_bar_folders: return WidgetId.FOLDERS_WIDGET;
            case R.id.navigation_bar_highlights: return WidgetId.HIGHLIGHT_WIDGET;
            case R.id.navigation_bar_share: return WidgetId.SHARE_WIDGET;
            default: return getDefaultWidget();
        }
    }

    @Override
    protected void confirmEmailValidation(String email) {
        // A new sync coordinator is built for the host on every call.
        AppFactory.createSyncCoordinator(host).confirmEmail(email);
    }

    @Override
    protected boolean canStartBackgroundSync() {
        // Background sync may start only when the app holds storage permission.
        return Permissions.PermissionChecker.of(appContext)
                .hasStoragePermission();
    }
}
