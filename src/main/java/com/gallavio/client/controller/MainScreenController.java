/*
 * Drives the tabbed main screen: subclasses create a screen for each WidgetId, and this class
 * tracks the current screen and the list of created screens, switches tabs, updates the title and
 * handles back presses. Bus messages for refreshes, errors and new highlights are turned into hook
 * calls, croutons and snackbars. The constructor starts two Rx pipelines: upload activity can
 * trigger the server-full or grace-period dialogs, and each onViewCreated triggers a delayed
 * re-check of enabled sources. resume rebuilds state and starts side work; onDestroy destroys the
 * screens, unregisters from the bus and disposes the subscriptions.
 */
package com.gallavio.client.controller;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import analytics.monitor.AnalyticsFlusher;

import common.Optional;

import com.gallavio.client.account.SubscriptionHandler;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.engine.DownloadTaskMessage;
import com.gallavio.client.engine.RefreshMessage;
import com.gallavio.client.engine.UploadTaskMessage;
import com.gallavio.client.notification.ErrorNotification;
import com.gallavio.client.services.ServiceFilters;
import com.gallavio.client.source.AbstractSource;
import com.gallavio.client.source.Label;
import com.gallavio.client.ui.CroutonContent;
import com.gallavio.client.ui.ThumbnailsGridView;
import com.gallavio.dal.PlansRepository;
import org.json.JSONException;
import org.json.JSONObject;
import com.gallavio.platform.DialogManager;
import com.gallavio.sapi.network.interceptor.AuthenticatorInterceptorInterfaces;
import com.gallavio.sync.LogoutTrigger;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.LogUtils;
import com.gallavio.util.RxUtils;
import com.gallavio.util.StringUtils;

import eventbus.BusListener;
import eventbus.EventBus;
import eventbus.GlobalEventBus;

import services.ExternalService;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.subjects.PublishSubject;

import schedulers.MainThreadScheduler;

import messages.MessageLookup;

import app.analytics.AnalyticsHolder;

import app.ui.ActivityLauncher;

import app.platform.FeatureFlags;
import app.platform.ServiceLocator;

import schedulers.AppSchedulers;

import app.screen.ErrorView;
import app.screen.FileHandler;
import app.screen.MainView;
import app.screen.ProgressView;
import app.screen.ScreenNavigator;
import app.screen.ScreenResult;
import app.screen.ScreenView;

import app.sync.refresh.RefreshablePlugin;
import app.sync.refresh.SourceRegistry;

import ui.BackPressListener;
import ui.FolderScreen;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

public abstract class MainScreenController implements ViewLifecycleListener, BusListener {

    /**
     * Set by a field initializer, so getWidgetIndex runs before the subclass constructor body;
     * implementations must not depend on subclass fields, and Controller.getInstance() must
     * already exist.
     */
    private int widgetIndex = getWidgetIndex(getDefaultWidget());

    protected final MessageLookup strings;
    protected final Customization customization;
    /**
     * Receives true on every onViewCreated; the second constructor pipeline turns these into
     * delayed, throttled source re-checks.
     */
    private final PublishSubject<Boolean> resumeSubject;
    private final CompositeDisposable disposables;
    /**
     * Decides when the family new-items snackbar is needed and records that it was shown.
     */
    private SnackbarTimestampStore syncManager;

    protected final Controller appController;
    protected FeatureFlags dataStore;
    protected final MainView host;

    protected final Configuration configuration;
    protected final ScreenNavigator navigator;
    protected final SourceRegistry itemSource;
    protected final NotificationController sessionManager;
    protected final ActivityLauncher dependencies;
    /**
     * Screens this controller owns; onPause, onViewCreated and onDestroy iterate it, and
     * resume(true) and onDestroy replace it with an empty vector.
     */
    protected Vector<ScreenResult> screens = new Vector<ScreenResult>();
    /**
     * Null until showWidget assigns it, and again after onDestroy or resume(true); the grid, title
     * and back-press lookups all read it.
     */
    protected ScreenResult currentScreen = null;

    public MainScreenController(Controller controller, MainView host, FeatureFlags flags, ActivityLauncher activityLauncher) {
        this.host = host;
        configuration = controller.getConfiguration();
        navigator = controller.getSyncManager();
        itemSource = controller.getConnector();
        strings = controller.getSourceManager();
        customization = controller.getCustomization();
        sessionManager = controller.getSourceState();
        dependencies = activityLauncher;
        appController = controller;
        dataStore = flags;
        resumeSubject = PublishSubject.create();
        syncManager = new SnackbarTimestampStore();

        // Bus registration happens here and is undone only in onDestroy, so every constructed
        // controller must eventually be destroyed to leave the bus.
        registerBusListeners();

        disposables = new CompositeDisposable();
        // Upload activity pipeline: only true values pass, and throttleFirst lets the first
        // through and drops the rest for ten minutes; getInvitesObservable then yields one boolean
        // and the server-full check runs on the main thread only when it is false.
        disposables.add(UploadActivityMonitor.getInstance()
                .observeActive()
                .takeUntil((active) -> host == null)
                .filter(isActive -> isActive)
                .throttleFirst(10L, TimeUnit.MINUTES)
                .flatMap(canShowInvite -> getInvitesObservable())
                .filter(canShowInvite -> !canShowInvite)
                .subscribeOn(AppSchedulers.io())
                .observeOn(MainThreadScheduler.mainThread())
                .subscribe(this::onCheckServerFull, RxUtils.LOG_ERROR));
        // Two seconds after a view is created, the enabled sources are re-checked; throttleFirst
        // drops triggers for a minute after one passes, so views created at 0 s and 30 s yield one
        // call at about 2 s. delay emits on RxJava's computation scheduler, so clearSelectedItems
        // runs off the main thread.
        disposables.add(resumeSubject
                .delay(2L, TimeUnit.SECONDS)
                .throttleFirst(1L, TimeUnit.MINUTES)
                .subscribeOn(AppSchedulers.io())
                .subscribe(this::onDelayedTrigger, RxUtils.LOG_ERROR));
    }

    public ScreenResult getCurrentScreen() {
        return currentScreen;
    }

    /**
     * Returns the grid view of the current folder screen.
     * @return the grid view or null
     */
    public ThumbnailsGridView getThumbnailsGridView() {
        // Uses the FolderScreen's current grid view, while getThumbnailsView uses the current screen
        // itself.
        FolderScreen thumbnails = getGridWidget();
        return thumbnails != null ? thumbnails.getCurrentGridView() : null;
    }

    /**
     * Returns the current screen when it is a thumbnails grid view.
     *
     * @return the grid view or null
     */
    public ThumbnailsGridView getThumbnailsView() {
        if(currentScreen instanceof ThumbnailsGridView)
        {
            return (ThumbnailsGridView)currentScreen;
        }
        return null;
    }

    /**
     * Both grid lookups rely on this: it returns the current screen only when it is a
     * FolderScreen, otherwise null.
     */
    protected FolderScreen getGridWidget() {
        if(currentScreen instanceof FolderScreen)
        {
            return (FolderScreen)currentScreen;
        }
        return null;
    }

    /**
     * Sets up widget based on its Id
     */
    protected abstract ScreenResult createWidgetScreen(final WidgetId widget);

    /**
     * Used for tab selection, isCurrentWidget and the widgetIndex initializer; it must work before
     * the subclass is fully constructed.
     */
    public abstract int getWidgetIndex(final WidgetId widget);

    /**
     * Membership is tested with equals, so adding a screen twice keeps one entry and onDestroy
     * destroys it once.
     */
    protected void addScreen(ScreenResult screen) {
        if (!getScreens().contains(screen)) {
            getScreens().add(screen);
        }
    }

    public Controller getController() {
        return appController;
    }

    /**
     * Returns the file handler of the currently displayed widget, if available.
     */
    public FileHandler getSelectionState() {
        ThumbnailsGridView view = getThumbnailsGridView();
        if (view != null) {
            // The presenter is cast to FullSourceViewController, so this lookup requires that
            // presenter type on the current folder grid.
            FullSourceViewController presenter = (FullSourceViewController) view.getPresenter();
            if(presenter != null) {
                return presenter.getFileHandler();
            }
        }

        return null;
    }

    /**
     * Refreshes what is needed on screen.
     */
    public void refreshCurrentScreen() {
        // Only an ErrorView current screen reacts, by scrolling to its top; other screens are left
        // as they are.
        if(currentScreen instanceof ErrorView) {
            ((ErrorView) currentScreen).goToTop();
        }
    }

    /* Manage Screens */
    public Vector<ScreenResult> getScreens() {
        return screens;
    }

    public void setWidgetIndex(int widgetIndex) {
        // Selecting the index already stored does nothing, so reselecting the same tab does not
        // rebuild its screen.
        if (this.widgetIndex != widgetIndex) {
            this.widgetIndex = widgetIndex;
            switchWidget(getWidgetFromIndex(widgetIndex));
        }
    }

    public static WidgetId getDefaultWidget() {
        // Reads the customization through the Controller singleton rather than this instance's
        // field, which is what lets it be static and usable in the field initializer.
        return Controller.getInstance().getCustomization().getWidgetId();
    }

    public abstract WidgetId getWidgetFromIndex(final int widgetIndex);

    /*
     * Handles pending family invites, shared label invites and
     * email validation tokens.
     */
    public void checkPendingActions() {

        String inviteToken = FamilyHelper.getInstance().getPendingInviteToken();
        // A family invite token only triggers navigation here; the token itself is not cleared by
        // this method.
        if (StringUtils.hasText(inviteToken)) {
            LogUtils.verbose("MainScreenController", () -> "invite found for family, going to family widget");
            navigator.showScreenById(Controller.ScreenID.FAMILY_SCREEN);
        }

        Map<Controller.GlobalProperty, String> globalsProperties = Controller.getGlobalProperties();
        // handleJoinLabel removes JOIN_LABEL only after the JSON parses, so a malformed value
        // stays and is retried on the next call.
        if (globalsProperties.containsKey(Controller.GlobalProperty.JOIN_LABEL)) {
            LogUtils.verbose("MainScreenController", () -> "invite found for label, going to shared screen");
            handleJoinLabel();
        }
        globalsProperties = Controller.getGlobalProperties();
        if (globalsProperties.containsKey(Controller.GlobalProperty.PENDING_EMAIL_VALIDATION_TOKEN)) {
            try {
                String pendingToken = Controller.getGlobalProperties().get(Controller.GlobalProperty.PENDING_EMAIL_VALIDATION_TOKEN);
                if (StringUtils.hasText(pendingToken)) {
                    LogUtils.verbose("MainScreenController", () -> "Pending validate email token found, proceeding with confirm action");
                    confirmEmailValidation(pendingToken);
                }
            } finally {
                // In a finally block so the email token is consumed once, even when it is blank or
                // confirmEmailValidation throws.
                Controller.getGlobalProperties().remove(Controller.GlobalProperty.PENDING_EMAIL_VALIDATION_TOKEN);
            }
        }
    }

    /*********************************  ACTIONS ON MENU ********************************************/

    /**
     * Shows the configuration screen.
     */
    public void showConfigurationScreen() {
        // Menu actions go through openScreen, which closes the side menu and navigates only after
        // the drawer settles.
        openScreen(Controller.ScreenID.CONFIGURATION_SCREEN_ID);
    }

    public void showDocsScreen() {
        LogUtils.info("MainScreenController", () -> "showDocsScreen");
        openScreen(Controller.ScreenID.DOCS_SCREEN);
    }

    /**
     * Returns the content of the screen to the default content
     *
     */
    public void showDefaultWidget() {
        switchWidget(getDefaultWidget());
    }

    public void showMyConnections() {
        LogUtils.info("MainScreenController", () -> "showMyConnectionsScreen");
        Hashtable<String, String> params = new Hashtable<>();
        // Tells the connections screen it was opened from the side menu; the pair is passed on as
        // the screen's parameter table.
        params.put("MY_CONNECTIONS", "FROM_SIDEMENU");
        openScreenWithParams(Controller.ScreenID.MY_CONNECTIONS_SCREEN_ID, params);
    }

    public void showMusicScreen(){
        LogUtils.info("MainScreenController", () -> "showMusicScreen");
        openScreen(Controller.ScreenID.MUSIC_SCREEN);
    }

    public void showWelleZa() {
        LogUtils.info("MainScreenController", () -> "showWelleZaScreen");
        openScreen(Controller.ScreenID.EXPAND_PHONE_SCREEN_ID);
    }

    /**
     * Show secure stuff
     */
    public void showSecureStuff() {
        LogUtils.info("MainScreenController", () -> "showSecureStuffScreen");
        openScreen(Controller.ScreenID.SECURE_STUFF_SCREEN_ID);
    }

    public void showSelectiveUpload(int sourceId) {
        // Unlike openScreen, this navigates at once and closes the side menu afterwards, without
        // waiting for the drawer.
        AbstractSource source = itemSource.getSyncSource(sourceId);
        navigator.showScreenForItem(Controller.ScreenID.SELECTIVE_UPLOAD_SCREEN_ID, source);
        host.closeSideMenu();
    }

    /*
     * Confirms the pending email validation token
     * */
    protected abstract void confirmEmailValidation(String emailToken);

    @Override
    public void onBusMessage(final BusMessage busMessage) {
        // Download and upload task messages are registered too but match no branch below, so they
        // reach only this log line.
        LogUtils.info("MainScreenController", () -> "receiveMessage " + busMessage);
        if (busMessage instanceof RefreshMessage) {
            // Refresh state
            final RefreshMessage refreshMessage = (RefreshMessage) busMessage;
            LogUtils.debug("MainScreenController", () -> "Received RefreshMessage " + refreshMessage.getRefreshMode());

            // Mode 0 goes to the success hook, 1 resets the source config, 2 inspects its status,
            // 3 runs the family hook and 4 the syncing hook; any other mode is ignored.
            switch (refreshMessage.getRefreshMode()) {
                case 0:
                    onRefreshSuccess(refreshMessage.getSource());
                    break;
                case 1:
                    onRefreshConfig(refreshMessage.getSource());
                    break;
                case 2:
                    handleConfigResult(refreshMessage.getSource());
                    break;
                case 3:
                    handleRefreshFamily();
                    break;
                case 4:
                    onRefreshSyncing();
                    break;
            }

        } else if (busMessage instanceof ErrorNotification) {
            ErrorNotification errorNotification = (ErrorNotification) busMessage;
            CroutonContent crouton = errorNotification.toCroutonContent(strings);
            // The crouton is shown on the host's activity, then the rate-launch counter is set
            // back to 0 and configuration listeners are notified of the change.
            navigator.showCrouton(crouton, host.getScreenActivity());
            configuration.setRateLaunchesSincePrompt(0);
            configuration.notifyConfigurationChanged();
        } else if (busMessage instanceof NewHighlightsBusMessage) {
            NewHighlightsBusMessage newHighlightsBusMessage = (NewHighlightsBusMessage) busMessage;
            final List<Label> newHighlights = newHighlightsBusMessage.getNewHighlights();
            showNewHighlightSnackbar(newHighlights);
        }
    }

    /**
     * Empty hooks a subclass can override; the bus dispatch calls them on the thread that
     * delivered the message.
     */
    protected void onRefreshSuccess(RefreshablePlugin source) {}
    protected void onRefreshConfig(RefreshablePlugin source) {
        resetConfig(source);
    }

    protected void onRefreshSyncing() {}
    public void onFamilyRefresh() {}
    protected void handleRefreshFamily() {
        onFamilyRefresh();
    }

    /**
     * Handles the config messages to get the most significant server messages to the user
     */
    protected void handleConfigResult(RefreshablePlugin source) {
        LogUtils.info("MainScreenController", () -> "sourceFailed");
        // Only two statuses act: 157 calls onAccountUpdate and 130 posts a logout with the
        // UserDisabled cause; 131, 143, 144 and every other status fall through with no effect.
        switch (source.getConfig().getStatus()) {
            case 143:
            case 144:
            case 131: {
                break;
            }
            case 157: {
                onAccountUpdate();
                break;
            }
            case 130: {
                EventBus.getInstance().post(new LogoutTrigger(AuthenticatorInterceptorInterfaces.LogoutHandler.Cause.UserDisabled));
                break;
            }
            default:
                break;
        }
    }

    protected void onAccountUpdate() {}

    private void resetConfig(RefreshablePlugin source) {
        // Reset is followed by save so the cleared config is also persisted.
        source.getConfig().reset();
        source.getConfig().save();
    }

    /**
     * The five tabs; their order on screen and their indexes come from the subclass's
     * getWidgetIndex and getWidgetFromIndex.
     */
    public enum WidgetId {
        GALLERY_WIDGET,
        HIGHLIGHT_WIDGET,
        ALBUM_WIDGET,
        FOLDERS_WIDGET,
        SHARE_WIDGET
    }

    /**
     * Passing 0 makes showWidgetAt call setCurrentPage(0). The position is applied in a later
     * main-looper post, after the widget screen has been created and loaded.
     */
    private void showGalleryAndUpdate(final long savedPosition) {
        showWidgetAt(WidgetId.GALLERY_WIDGET, 0);
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> setCurrentPosition(savedPosition));
    }

    private void setCurrentPosition(long currentPosition) {
        // Only a ProgressView scrolls to the saved item; any other current screen ignores the
        // position.
        if(currentScreen instanceof ProgressView) {
            ((ProgressView) currentScreen).scrollToItem(currentPosition);
        }
    }

    public void postGalleryUpdate(final long savedPosition) {
        // Posts to the main looper, so it can be called from any thread; showGalleryAndUpdate
        // posts again, so the scroll happens two main-loop turns after this call.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> showGalleryAndUpdate(savedPosition));
    }

    public abstract void loadWidgetScreen();

    public void trackSideMenuOpen() {
        // send event
        final String tagGA = appController.getSourceManager().getString("monitor_tag_activity_androidsidemenu");
        // Casts the host to Activity, so the MainView implementation must be an Activity for
        // tracking to work.
        AnalyticsHolder.monitor.trackScreenName((Activity) host, tagGA, null);
    }

    public void resume(final boolean startPage) {
        // A start page drops the current screen and the tracked list before the default widget is
        // shown, so the new default screen becomes current.
        if (startPage) {
            currentScreen = null;
            screens = new Vector<>();
        }

        if (startPage) showDefaultWidget();
        // These three steps run on every resume: reopen a pending item, load service statuses,
        // then start background sync if the subclass allows it.
        reopenPendingItem();
        loadServiceStatuses();
        startBackgroundSync();
    }

    public void switchWidget(WidgetId widget) {
        // Page -1 tells showWidgetAt to keep the folder screen's current page.
        showWidgetAt(widget, -1);
    }

    public boolean isCurrentWidget() {
        // True when the stored index is the default widget's index; back press uses this to choose
        // between closing and going home.
        return widgetIndex == getWidgetIndex(getDefaultWidget());
    }

    /**
     * A page value of -1 keeps the current page. Any selection in the grid is cleared
     * before the screen is confirmed and the tab is selected.
     */
    public void showWidgetAt(final WidgetId widget, final int page) {
        if (host == null) {
            return;
        }
        // showWidget builds a fresh screen with createWidgetScreen on each call and makes it
        // current.
        ScreenResult widgetScreen = showWidget(widget);
        if (widgetScreen instanceof FolderScreen) {
            FolderScreen folderScreen = (FolderScreen) widgetScreen;
            ThumbnailsGridView grid = folderScreen.getFirstGridView();
            if (grid != null) {
                ThumbnailsGridViewController gridController = grid.getPresenter();
                if (gridController != null) {
                    // Any active search on the first grid is cleared so the switched-to widget
                    // starts from its plain view.
                    gridController.exitSearch();
                }
            }
            if (page != -1) folderScreen.setCurrentPage(page);
        }
        if (widgetScreen instanceof AnalyticsFlusher)
            ((AnalyticsFlusher) widgetScreen).flush();
        // The screen is confirmed after the page, search and analytics steps, and the tab is
        // selected last.
        widgetScreen.onConfirm();
        host.selectTab(getWidgetIndex(widget));
    }

    private ScreenResult showWidget(final WidgetId widget) {
        LogUtils.debug("MainScreenController", () -> "showing widget platform " + widget);
        // currentScreen is set before updateTitle because the title lookups read it to find a grid
        // presenter.
        currentScreen = createWidgetScreen(widget);
        updateTitle();
        loadWidgetScreen();
        return currentScreen;
    }

    public boolean hasHost () {
        return host != null;
    }

    protected void updateTitle() {
        // Get the window title from the current screen using the following precedence:
        // 1. From the current list view (if it exists)
        // 2. From the current ThumbnailsView (if it exists)
        // 3. The application name (default)
        ThumbnailsGridView listView = getThumbnailsGridView();
        if (listView != null && listView.getPresenter() != null) {
            listView.getPresenter().updateActionBar();
            return;
        }
        ThumbnailsGridView thumbnailsView = getThumbnailsView();
        if (thumbnailsView != null && thumbnailsView.getPresenter() != null) {
            thumbnailsView.getPresenter().updateActionBar();
            return;
        }

        String title = strings.getString("app_name");
        host.setMainTitle(title);
    }

    public void onBackPressed2() {
        if (currentScreen == null) {
            return;
        }

        // Leave only when the screen does not handle the back press itself
        boolean exit = !(currentScreen instanceof BackPressListener) || !((BackPressListener)currentScreen).onBackPressed();
        if (exit) {
            // When the screen does not consume the press, the default widget closes everything and
            // any other widget returns to the default.
            if (isCurrentWidget()) {
                closeAllScreens();
            } else {
                showDefaultWidget();
            }
        }

        // Reached whether or not the press was consumed, but not when there is no current screen.
        host.refreshMain();
    }

    /**
     * Destroys all screens and releases listeners and subscriptions.
     */
    @Override
    public void onDestroy() {
        for (ScreenResult s : getScreens()) {
            // Each tracked screen is destroyed, then the list and current screen are reset, the
            // bus listeners removed and the constructor and view subscriptions disposed.
            s.destroy();
        }
        screens = new Vector<>();
        currentScreen = null;

        unregisterBusListeners();
        RxUtils.disposeAndNull(disposables);
    }

    @Override
    public void onPause() {
        for (ScreenResult s : getScreens()) {
            // Every tracked screen is cancelled on pause; nothing is removed from the list.
            s.onCancel2();
        }
    }

    @Override
    public boolean isPersistent() {
        return false;
    }

    private void closeAllScreens() {
        // Subclass teardown of each screen runs before the host closes; the screens list itself is
        // left as is.
        detachAllScreens();
        closeHost();
    }

    private void detachAllScreens() {
        if (getScreens() != null) {
            for (ScreenResult s : getScreens()) {
                destroyScreen(s);
            }
        }
    }

    protected abstract void destroyScreen(ScreenResult s);

    protected void closeHost() {
        if (host != null) {
            host.close();
        }
    }

    @Override
    public void onViewCreated(ScreenView screenView) {
        for (ScreenResult s : getScreens()) {
            // Every tracked screen is confirmed, then the delayed source re-check is triggered and
            // notifications are cleared before being re-enabled.
            s.onConfirm();
        }
        resumeSubject.onNext(true);
        sessionManager.clearListenerNotifications();
        sessionManager.enableNotifications();

        // Each onViewCreated adds another subscription; the family snackbar is shown on the main
        // thread only when the store reports it is needed.
        disposables.add(syncManager.isSnackbarNeeded()
                .filter(needed -> needed)
                .observeOn(MainThreadScheduler.mainThread())
                .subscribe(this::onNewItemsInFamily, RxUtils.LOG_ERROR));
    }

    private void openScreen(Controller.ScreenID screenId) {
        host.closeSideMenu();

        // Navigation waits for the drawer to settle after the side menu closes; navigateTo uses
        // the Controller singleton rather than the navigator field.
        host.runWhenDrawerSettled(() -> {
            navigateTo(screenId);
        });
    }

    private static void navigateTo(Controller.ScreenID screenId) {
        Controller.getInstance().getSyncManager().showScreenById(screenId);
    }

    private void openScreenWithParams(Controller.ScreenID screenId, Hashtable<String, String> hashtable){
        host.closeSideMenu();

        host.runWhenDrawerSettled(() -> {
            navigateToWithParams(screenId, hashtable);
        });
    }

    private static void navigateToWithParams(Controller.ScreenID screenId, Hashtable hashtable) {
        Controller.getInstance().getSyncManager().showScreenWithTable(screenId, hashtable);
    }

    private void registerBusListeners() {
        // The same five message types are removed in unregisterBusListeners; keep both lists in
        // step.
        GlobalEventBus.register(RefreshMessage.class, this);
        GlobalEventBus.register(ErrorNotification.class, this);
        GlobalEventBus.register(DownloadTaskMessage.class, this);
        GlobalEventBus.register(UploadTaskMessage.class, this);
        GlobalEventBus.register(NewHighlightsBusMessage.class, this);
    }

    private void unregisterBusListeners() {
        GlobalEventBus.unregister(RefreshMessage.class, this);
        GlobalEventBus.unregister(ErrorNotification.class, this);
        GlobalEventBus.unregister(DownloadTaskMessage.class, this);
        GlobalEventBus.unregister(UploadTaskMessage.class, this);
        GlobalEventBus.unregister(NewHighlightsBusMessage.class, this);
    }

    private void startBackgroundSync() {
        if (!canStartBackgroundSync()) return;
        // A new thread is started each time sync is allowed, so attaching the sources never blocks
        // the caller.
        new Thread(this::syncSources).start();
    }

    protected abstract boolean canStartBackgroundSync();

    private void syncSources() {
        appController.getSourceRegistry().attach(appController.getConnector(), appController);
    }

    /**
     * Refreshes the currently enabled sources (a one-time refresh of those that changed) and
     * commits the sync settings.
     */
    private void clearSelectedItems() {
        ArrayList<Integer> mediaSources = itemSource.getEnabledSourceIds();
        ServiceLocator.getRefreshScheduler().onItemsChecked(mediaSources);
        // After the enabled source ids are passed to the refresh scheduler, periodic imports are
        // scheduled again.
        ServiceLocator.getAutoImportScheduler().schedulePeriodicImports();
    }

    private ObservableSource<? extends Boolean> getInvitesObservable() throws Exception{
        // The active flag of the current subscription is emitted only when subscriptions are
        // enabled and the customization is secure; otherwise false is emitted, which lets the
        // server-full check run.
        if (configuration.isSubscriptionsEnabled() && appController.getCustomization().isSecure()) {
            SubscriptionHandler subscriptionHandler = new SubscriptionHandler(configuration);
            return Observable.just(subscriptionHandler.getCurrentSubscription().isActive());
        } else {
            return Observable.just(false);
        }
    }

    private void handleJoinLabel() {

        String labelJson = Controller.getGlobalProperties().get(Controller.GlobalProperty.JOIN_LABEL);
        try {
            JSONObject json = new JSONObject(labelJson);
            // Each of the three keys is copied into the global properties only when present; for
            // example {"joinLabelToken":"t","sourceName":"n"} stores the token and name but no
            // source types.
            String token = json.optString("joinLabelToken", null);
            if (token != null) {
                Controller.getGlobalProperties().put(Controller.GlobalProperty.JOIN_LABEL_TOKEN, token);
            }

            String name = json.optString("sourceName", null);
            if (name != null) {
                Controller.getGlobalProperties().put(Controller.GlobalProperty.JOIN_LABEL_NAME, name);
            }

            String types = json.optString("sourceTypes", null);
            if (types != null) {
                Controller.getGlobalProperties().put(Controller.GlobalProperty.JOIN_LABEL_SOURCE_TYPES, types);
            }

            // Removed only after parsing succeeds; a JSONException skips removal and navigation
            // and only logs the raw value.
            Controller.getGlobalProperties().remove(Controller.GlobalProperty.JOIN_LABEL);

            navigator.showScreenById(Controller.ScreenID.SHARED_LABEL_SCREEN_ID);
        }  catch (JSONException jsonEx) {
            LogUtils.error("MainScreenController", () -> "Error while parsing JOIN_LABEL token: " + labelJson, jsonEx);
        }
    }

    private void showNewHighlightSnackbar(final List<Label> newHighlights) {
        // The message is chosen by the number of new labels; the action opens the first one.
        String text = strings.getIndexedMessage("new_highlight_snackbar", newHighlights.size());
        String actionText = strings.getString("new_highlight_snackbar_action_text");
        appController.getSyncManager().showSnackbarOnScreen(host, text, actionText, ()-> showHighlightLabel(newHighlights),() -> {});
    }

    private void showHighlightLabel(final List<Label> newHighlights) {
        // Takes element 0, so the highlight list must not be empty when the snackbar action runs.
        navigator.openLabel(newHighlights.get(0));
    }

    private void reopenPendingItem() {
        // Looks up the source registered under id 512 and reopens its item screen when playback is
        // pending or the player is active.
        AbstractSource localSource = itemSource.getSyncSource(512);
        if (localSource != null) {
            ItemPlayer itemPlayer = localSource.getItemPlayer();
            if (itemPlayer != null && itemPlayer.getPlayback() != null
                    && (itemPlayer.getPlayback().getMode() == Playback.PlaybackMode.PENDING || itemPlayer.isActive()))
                navigator.showScreenForItem(Controller.ScreenID.OPEN_ITEM_SCREEN_ID, localSource);
        }
    }

    private void loadServiceStatuses() {
        // Services are fetched on the io scheduler and shown on the main thread; a failure is only
        // logged.
        Observable.fromCallable(this::fetchServices)
                .subscribeOn(AppSchedulers.io())
                .observeOn(MainThreadScheduler.mainThread())
                .subscribe(this::onServicesLoaded, MainScreenController::onServicesError);
    }

    private void showServiceErrors(List<ExternalService> services) {
        showUnavailableServices(services);
        showConnectionErrorCroutons(services);
    }

    private void showUnavailableServices(List<ExternalService> services) {
        List<ExternalService> unavailableServices = new ArrayList<ExternalService>();
        for (ExternalService service : services) {
            // Collects the services for which ServiceFilters.isAvailableWithSources returns true;
            // with none, no crouton is shown.
            if (ServiceFilters.isAvailableWithSources(service)) {
                unavailableServices.add(service);
            }
        }
        if(unavailableServices.size() > 0) {

            String text;
            // One such service gets a message naming it through ${SERVICE_NAME}; two or more get a
            // single generic message, and tapping either opens the connections screen.
            if (unavailableServices.size() == 1) {
                String message = strings.getString("service_not_available_crouton_text_single");
                text = StringUtils.replace(message, "${SERVICE_NAME}", unavailableServices.get(0).getName());
            } else {
                text = strings.getString("service_not_available_crouton_text_multiple");
            }

            CroutonContent crouton = new CroutonContent(text, CroutonContent.CroutonCategory.ERROR_NOTIFICATION);
            crouton.setFilter(this::openConnectionsScreen);
            navigator.showCrouton(crouton, host.getScreenActivity());
        }
    }

    private void showConnectionErrorCroutons(List<ExternalService> services) {
        for (ExternalService service : services) {
            // Each syncable service gets its own crouton, so three syncable services produce three
            // croutons, each opening its own reconnect dialog.
            if (ServiceFilters.isSyncable(service)) {
                String message = strings.getString("service_connection_error_crouton_text");
                String text = StringUtils.replace(message, "${SERVICE_NAME}", service.getName());
                CroutonContent croutonContent = new CroutonContent(text, CroutonContent.CroutonCategory.ERROR_NOTIFICATION);
                croutonContent.setFilter(t -> reconnectDialog(service, t));
                navigator.showCrouton(croutonContent, host.getScreenActivity());
            }
        }
    }

    /**
     * Used as the crouton's tap filter; it navigates and then returns true.
     */
    private boolean openConnectionsScreen(final ScreenView screen) {
        navigator.showScreenById(Controller.ScreenID.MY_CONNECTIONS_SCREEN_ID);
        return true;
    }

    private boolean reconnectDialog(final ExternalService service, final ScreenView screenView) {
        Runnable yesCallback = () -> reconnectService(service);
        String message = strings.getString("service_connection_error_dialog_text_message");
        message = StringUtils.replace(message, "${SERVICE_NAME}", service.getName());
        // Both placeholders are filled before showing the dialog; the reconnect button starts the
        // service authenticator and the middle button has no label.
        message = StringUtils.replace(message, "${APP_NAME}", strings.getString("app_name"));

        String yesText = strings.getString("service_connection_error_dialog_button_text_reconnect");
        String noText = strings.getString("service_connection_error_dialog_button_text_cancel");

        navigator.showThreeButtonDialog(host, message, yesCallback, yesText, null, noText, 0L);
        return true;
    }

    private void reconnectService(ExternalService service) {
        ServiceAuthenticatorLauncher serviceAuthenticatorLauncher =
                new ServiceAuthenticatorLauncher(host, service, appController);
        serviceAuthenticatorLauncher.showServiceAuthenticator();
    }

    private void onNewItemsInFamily(Boolean aBoolean) throws Exception { showFamilySnackbar(); }

    private void showFamilySnackbar() {
        String text = strings.getString("new_items_in_your_family_snackbar_text");
        String action = strings.getString("new_items_in_your_family_snackbar_action");
        navigator.showSnackbarOnScreen(host, text, action, this::openFamilyScreen, RxUtils.EMPTY_RUNNABLE);
        // Marks the items as read asynchronously after showing the snackbar; the completion is
        // ignored and errors are only logged.
        syncManager.markReadAsync().subscribe(RxUtils.EMPTY_ACTION, RxUtils.LOG_ERROR);
    }

    private void openFamilyScreen() {
        openScreen(Controller.ScreenID.FAMILY_SCREEN);
    }

    private void checkServerFullState() {
        if (hasHost()) {
            boolean isSubscriptionLinkAvailable = new SubscriptionHelper().isSubscriptionLinkAvailable();
            if (isSubscriptionLinkAvailable) {
                // With a subscription link, a set grace-period delete date shows the grace dialog
                // and otherwise the upgrade dialog; without a link, a plain OK dialog says the
                // server is full.
                if (configuration.getGracePeriodDeleteDate() != null) {
                    //Show grace period dialog upon accessing the app
                    try {
                        // toDays truncates, so 129,600,000 ms (one and a half days) is shown as 1;
                        // any failure while reading it is logged and no dialog appears.
                        long remainingDays = TimeUnit.MILLISECONDS.toDays(configuration.getGracePeriodRemainingMillis());
                        showGracePeriodMessage(remainingDays);
                        configuration.notifyConfigurationChanged();
                    } catch (Exception e) {
                        LogUtils.error("MainScreenController", () -> "Failed to retrieve the remaining days of the grace period", e);
                    }
                } else {
                    //Show full server message
                    String message = strings.getString("dialog_server_full_subscriptions_enabled");
                    String positiveButtonCaption = strings.getString("dialog_server_full_upgrade_option");
                    String negativeButtonCaption = strings.getString("dialog_cancel");

                    // Upgrade opens the promoted plan or the subscription page; cancel does
                    // nothing.
                    ServiceLocator.getDialogManager().showTwoButtonDialog(host,
                            "", message,
                            positiveButtonCaption, this::openPromotedPlan,
                            negativeButtonCaption, MainScreenController::onServerFullCancel);
                }

            } else {
                String message = strings.getString("dialog_server_full");
                DialogManager dialogManager = ServiceLocator.getDialogManager();
                DialogManager.AlertConfig alertConfig = new DialogManager.AlertConfig();
                alertConfig.message = message;
                alertConfig.positiveLabel = strings.getString("dialog_ok");
                dialogManager.showDialog(host, alertConfig);
            }
        }
    }

    private void showGracePeriodMessage(long remainingDays) {
        LogUtils.debug("MainScreenController", () -> "showing grace period message");
        String message = strings.getString("grace_period_message_upon_access");
        message = StringUtils.replace(message, "${N}", Long.toString(remainingDays));
        message = StringUtils.replace(message, "${APP_NAME}", strings.getString("app_name"));
        // Without a subscription link the positive caption stays null and the other button reads
        // OK; with a link the buttons offer the plans or "not now".
        String positiveButtonCaption = null;
        String negativeButtonCaption = strings.getString("dialog_ok");
        if (SubscriptionHelper.getInstance().isSubscriptionLinkAvailable()) {
            positiveButtonCaption = strings.getString("grace_period_message_see_plans");
            negativeButtonCaption = strings.getString("grace_period_message_see_plans_not_now");
        }
        ServiceLocator.getDialogManager().showTwoButtonDialog(host,
                null, message,
                positiveButtonCaption, this::showLoginPrompt,
                negativeButtonCaption, MainScreenController::onGracePeriodCancel);
    }

    private static void onGracePeriodCancel() { }
    private void showLoginPrompt() {
        SubscriptionHelper.getInstance().openSubscription(Optional.of(host));
    }

    private void openPromotedPlan() {
        PlansRepository plansRepository = new PlansRepository();
        // blockingGet waits on the calling thread for the lookup; a promoted plan opens its
        // screen, otherwise the subscription page is opened.
        if (plansRepository.getPromotedPlan().blockingGet() != null)
            navigator.showScreenById(Controller.ScreenID.PROMOTED_PLAN_SCREEN_ID);
        else
            SubscriptionHelper.getInstance().openSubscription(Optional.of(host));
    }
    private static void onServerFullCancel() { }

    /**
     * The boolean is ignored; by the time it arrives the pipeline has already filtered for false.
     */
    private void onCheckServerFull(Boolean canShowInvite) throws Exception {
        checkServerFullState();
    }

    private Vector fetchServices() throws Exception { return ServiceFilters.getSourceServices(appController); }
    private void onServicesLoaded(List services) throws Exception { showServiceErrors(services); }
    private static void onServicesError(Throwable e) throws Exception {
        LogUtils.error("MainScreenController", () -> "error showing service crouton for services", e);
    }
    /**
     * Runs for each trigger that passes the delay and throttle in the constructor's second
     * pipeline.
     */
    private void onDelayedTrigger(Boolean ignored) throws Exception { clearSelectedItems(); }

}
