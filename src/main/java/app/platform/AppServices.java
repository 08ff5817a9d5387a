/*
 * The platform service contract that ServiceLocator creates once, by reflection, and forwards its
 * static calls to. It covers device and file system info, HTTP clients, table storage and SQL,
 * background schedulers, controller and playback factories, and clipboard and face counting
 * helpers. Each ServiceLocator accessor calls one method here with its arguments unchanged, so
 * adding a service means changing both types.
 */
package app.platform;

import com.gallavio.client.controller.AuthenticationController;
import com.gallavio.client.controller.Cast;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ItemIdsListener;
import com.gallavio.client.controller.ItemResultListener;
import com.gallavio.client.controller.LabelActionListener;
import com.gallavio.client.controller.NonFatalErrorHandler;
import com.gallavio.client.controller.Playback;
import com.gallavio.client.controller.ProgressListener;
import com.gallavio.client.controller.Refreshable;
import com.gallavio.client.controller.ActionCallback;
import com.gallavio.client.controller.FieldUpdater;
import com.gallavio.client.controller.ScreenCallbacks;
import com.gallavio.client.controller.SelectionListener;
import com.gallavio.client.controller.SpaceSaverController;
import com.gallavio.client.controller.UserDataDeleter;
import com.gallavio.client.storage.RecordCursor;
import com.gallavio.client.storage.Table;
import com.gallavio.collage.CollageNotificationSink;
import com.gallavio.http.HttpRequest;
import com.gallavio.platform.DialogManager;
import com.gallavio.searchsuggestion.SearchSuggestionProvider;
import com.gallavio.util.MediaSourceHandler;

import app.screen.ScreenView;

import app.sync.refresh.RefreshablePlugin;

import profile.repository.ProfileRepository;

public interface AppServices {

    ClientInfo getClientInfo();

    ItemIdsListener getFamilyWorkScheduler();

    TokenProvider getTokenProvider();

    LabelActionListener getLabelWorkScheduler();

    ProgressListener getContentValidationScheduler();

    /**
     * Marked deprecated here and in the matching ServiceLocator.getLegacyStore.
     */
    @Deprecated
    ProfileRepository getLegacyStore();

    CollageNotificationSink getCollageNotificationSink();

    /**
     * Opens a table from column names and column types given as separate arrays. Keys are given as
     * column indexes, and an action code and a paging flag are also passed. openCachedTable and
     * openSortedTable take a count of key columns instead.
     */
    Table openTable(String tableName,
                    String[] columnNames,
                    int[] columnTypes,
                    int[] keyColumns,
                    int action,
                    boolean paged);

    FeatureFlags getFeatureFlags();

    ItemFilter getItemFilter();

    FileSystemInfo getFileSystemInfo();

    ScreenCallbacks getAutoImportScheduler();

    /**
     * Builds a handler from a tag and an error message; ServiceLocator passes both through
     * unchanged.
     */
    NonFatalErrorHandler createNonFatalError(String tag, String errorMessage);

    /**
     * getHttpClient, getDownloadClient and getNetworkClient are three separate HttpRequest
     * accessors. ServiceLocator exposes each one under the same name.
     */
    HttpRequest getHttpClient();

    /**
     * Builds playback over a record cursor together with a refreshable plugin.
     */
    Playback createPlayback(RecordCursor cursor, RefreshablePlugin plugin);

    DialogManager getDialogManager();

    HttpRequest getDownloadClient();

    SelectionListener getRefreshScheduler();

    /**
     * Unlike openTable, this takes a count of key columns rather than their indexes.
     */
    Table openCachedTable(String tableName, String[] columnNames, int[] columnTypes, int numKeyColumns);

    SearchSuggestionProvider getSearchSuggestions();

    SpaceSaverController getSpaceSaverController();

    /**
     * Implementations must accept a null actionCallback, because
     * ServiceLocator.createDefaultAppController passes null for it.
     */
    AuthenticationController createAppController(ScreenView screenView,
                                                 Controller controller,
                                                 Refreshable refreshable,
                                                 ActionCallback actionCallback,
                                                 DialogManager platform);

    /**
     * The app's cache directory path.
     */
    String getCacheDirPath();

    Controller getController();

    /**
     * Takes raw SQL text; ServiceLocator.executeSql forwards to it.
     */
    void execSql(String sql);

    Cast getCast();

    FieldUpdater getMetadataSaver();

    /**
     * ServiceLocator passes the controller through unchanged.
     */
    UserDataDeleter createUserDataDeleter(Controller controller);

    HttpRequest getNetworkClient();

    MediaSourceHandler getUtils();

    UrlParser getUrlParser();

    /**
     * Like openCachedTable, but with an extra autoCreate flag.
     */
    Table openSortedTable(String tableName, String[] columnNames, int[] columnTypes, int numKeyColumns, boolean autoCreate);

    /**
     * Counts the faces in an image in the background
     *
     * @param path     - the image path
     * @param itemId   - the item id reported with the count
     * @param listener - callback listener
     */
    void countFaces(String path, Long itemId, ItemResultListener listener);

    /**
     * Copies the text to the clipboard.
     */
    void copyToClipboard(Object text);
}
