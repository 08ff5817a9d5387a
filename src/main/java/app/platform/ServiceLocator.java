/*
 * A static front for one AppServices implementation. getServices builds it by reflection on
 * PlatformFactoryImpl the first time it is called, and each static accessor forwards to it, so
 * whichever accessor runs first triggers creation. The singleton INSTANCE only exists to reach
 * isAvailable, which reports whether creation has happened without causing it. Most methods just
 * forward their arguments. The exceptions are createDefaultAppController, which fills in a null
 * action callback, and methods whose names differ from the ones they call: getDeviceInfo calls
 * getClientInfo, and executeSql calls execSql.
 */
package app.platform;

import com.gallavio.client.controller.ActionCallback;
import com.gallavio.client.controller.AuthenticationController;
import com.gallavio.client.controller.Cast;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FieldUpdater;
import com.gallavio.client.controller.ItemIdsListener;
import com.gallavio.client.controller.ItemResultListener;
import com.gallavio.client.controller.LabelActionListener;
import com.gallavio.client.controller.NonFatalErrorHandler;
import com.gallavio.client.controller.Playback;
import com.gallavio.client.controller.ProgressListener;
import com.gallavio.client.controller.Refreshable;
import com.gallavio.client.controller.ScreenCallbacks;
import com.gallavio.client.controller.SelectionListener;
import com.gallavio.client.controller.SpaceSaverController;
import com.gallavio.client.controller.UserDataDeleter;
import com.gallavio.client.storage.RecordCursor;
import com.gallavio.client.storage.Table;
import com.gallavio.collage.CollageNotificationSink;
import com.gallavio.http.HttpRequest;
import com.gallavio.platform.DialogManager;
import com.gallavio.platform.PlatformFactoryImpl;
import com.gallavio.searchsuggestion.SearchSuggestionProvider;
import com.gallavio.util.MediaSourceHandler;

import app.screen.ScreenView;

import app.sync.refresh.RefreshablePlugin;

import profile.repository.ProfileRepository;

public class ServiceLocator {

    /**
     * Shared by every caller of the static methods; it is null until the first getServices call
     * succeeds.
     */
    private static AppServices services;

    /**
     * Static methods cover every service, so this instance is needed only for isAvailable.
     */
    private static final ServiceLocator INSTANCE = new ServiceLocator();

    public static ServiceLocator getInstance() {
        return INSTANCE;
    }

    /** True once the services have been created. */
    public boolean isAvailable() {
        // Unlike the static accessors, this only reads the field and never triggers creation, so
        // it is false until some accessor has run.
        return services != null;
    }

    /**
     * Like each accessor below, the first call may create the services and throw
     * IllegalStateException if that fails.
     */
    public static ItemFilter getItemFilter() {
        return getServices().getItemFilter();
    }

    public static SearchSuggestionProvider getSearchSuggestions() {
        return getServices().getSearchSuggestions();
    }

    public static String getCacheDirPath() {
        return getServices().getCacheDirPath();
    }

    public static SpaceSaverController getSpaceSaverController() {
        return getServices().getSpaceSaverController();
    }

    /**
     * Counts the faces in an image in the background.
     *
     * @param path     - the image path
     * @param itemId   - the item id reported with the count
     * @param listener - the result listener
     */
    public static void countFaces(String path, Long itemId, ItemResultListener listener) {
        // The boxed item id is passed on as given; a null id reaches the implementation
        // unchanged.
        getServices().countFaces(path, itemId, listener);
    }

    public static void copyToClipboard(Object text) {
        getServices().copyToClipboard(text);
    }

    /**
     * Passes all five arguments, including a possibly null actionCallback, to the implementation.
     */
    public static AuthenticationController createAppController(ScreenView screenView,
                                                               Controller controller,
                                                               Refreshable refreshable,
                                                               ActionCallback actionCallback,
                                                               DialogManager platform) {
        return getServices().createAppController(screenView, controller, refreshable, actionCallback, platform);
    }

    public static AuthenticationController createDefaultAppController(ScreenView screenView,
                                                                     Controller controller,
                                                                     Refreshable refreshable,
                                                                     DialogManager platform) {
        // Uses null for the action callback, so every AppServices implementation must accept null
        // there.
        return createAppController(screenView, controller, refreshable, null, platform);
    }

    public static ScreenCallbacks getAutoImportScheduler() {
        return getServices().getAutoImportScheduler();
    }

    public static CollageNotificationSink getCollageNotificationSink() {
        return getServices().getCollageNotificationSink();
    }

    public static ProgressListener getContentValidationScheduler() {
        return getServices().getContentValidationScheduler();
    }

    /**
     * Named differently from the method it calls: it returns AppServices.getClientInfo.
     */
    public static ClientInfo getDeviceInfo() {
        return getServices().getClientInfo();
    }

    public static ItemIdsListener getFamilyWorkScheduler() {
        return getServices().getFamilyWorkScheduler();
    }

    public static FileSystemInfo getFileSystemInfo() {
        return getServices().getFileSystemInfo();
    }

    public static HttpRequest getHttpClient() {
        return getServices().getHttpClient();
    }

    /**
     * getHttpClient, getDownloadClient and getNetworkClient return three separate clients from the
     * implementation, not one shared client.
     */
    public static HttpRequest getDownloadClient() {
        return getServices().getDownloadClient();
    }

    public static Cast getCast() {
        return getServices().getCast();
    }

    public static Controller getController() {
        return getServices().getController();
    }

    public static DialogManager getDialogManager() {
        return getServices().getDialogManager();
    }

    public static TokenProvider getTokenProvider() {
        return getServices().getTokenProvider();
    }

    /**
     * The only place that assigns services, and callers that skip creation check isAvailable
     * instead.
     */
    public static AppServices getServices() {
        if (services == null) {
            services = createServices();
        }

        return services;
    }

    /**
     * Instantiates the platform specific services implementation
     */
    private static AppServices createServices() {
        try {
            // Requires a no-arg constructor that can be reached. Any exception, including a failed
            // cast, becomes an IllegalStateException with a fixed message. Because the exception
            // leaves services null, the next getServices call tries to create it again.
            return (AppServices) PlatformFactoryImpl.class.newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("Can't find com.gallavio.platform.PlatformFactoryImpl class");
        }
    }

    public static LabelActionListener getLabelWorkScheduler() {
        return getServices().getLabelWorkScheduler();
    }

    public static MediaSourceHandler getUtils() {
        return getServices().getUtils();
    }

    public static FieldUpdater getMetadataSaver() {
        return getServices().getMetadataSaver();
    }

    public static UrlParser getUrlParser() {
        return getServices().getUrlParser();
    }

    public static FeatureFlags getFeatureFlags() {
        return getServices().getFeatureFlags();
    }

    public static NonFatalErrorHandler createNonFatalError(String tag, String errorMessage) {
        return getServices().createNonFatalError(tag, errorMessage);
    }

    public static HttpRequest getNetworkClient() {
        return getServices().getNetworkClient();
    }

    /**
     * The cursor2 parameter is passed on as the cursor argument.
     */
    public static Playback createPlayback(RecordCursor cursor2, RefreshablePlugin plugin) {
        return getServices().createPlayback(cursor2, plugin);
    }

    @Deprecated
    public static ProfileRepository getLegacyStore() {
        return getServices().getLegacyStore();
    }

    public static SelectionListener getRefreshScheduler() {
        return getServices().getRefreshScheduler();
    }

    /**
     * Key columns are given as a count here, while openTable takes their indexes.
     */
    public static Table openCachedTable(String tableName, String[] columnNames, int[] columnTypes, int numKeyColumns) {
        return getServices().openCachedTable(tableName, columnNames, columnTypes, numKeyColumns);
    }

    /**
     * Like openCachedTable, plus an autoCreate flag that is passed through unchanged.
     */
    public static Table openSortedTable(String tableName, String[] columnNames, int[] columnTypes, int numKeyColumns, boolean autoCreate) {
        return getServices().openSortedTable(tableName, columnNames, columnTypes, numKeyColumns, autoCreate);
    }

    /**
     * Passes the key column indexes, the action code and the paging flag unchanged.
     */
    public static Table openTable(String tableName, String[] columnNames, int[] columnTypes, int[] keyColumns, int action, boolean paged) {
        return getServices().openTable(tableName, columnNames, columnTypes, keyColumns, action, paged);
    }

    /**
     * Calls AppServices.createUserDataDeleter on each call.
     */
    public static UserDataDeleter createUserDataDeleter(Controller controller) {
        return getServices().createUserDataDeleter(controller);
    }

    /**
     * Runs the SQL statement on the app database of the shared services instance, creating that
     * instance first if needed.
     */
    public static void executeSql(String sql) {
        // Forwards to AppServices.execSql; the names differ but the SQL text is passed as given.
        getServices().execSql(sql);
    }

}
