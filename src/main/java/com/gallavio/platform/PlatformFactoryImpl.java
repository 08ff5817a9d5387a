/*
 * Supplies the app's Android-specific services: HTTP clients, database tables, background work
 * schedulers, clipboard access, face counting and assorted helpers. Nearly every method builds a
 * new object on each call from the context and database name held by PlatformEnvironmentImpl. For
 * that to work, PlatformEnvironmentProvider must return that class and its init must have run;
 * otherwise getContext or getDbName throws. Only the Cast is cached, and the controller is fetched
 * from AppInitializer. Label, family, metadata and collage work is passed to worker classes
 * through listener objects or method references.
 */
package com.gallavio.platform;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.AsyncTask;

import app.family.AndroidUserDataDeleter;
import network.ConnectivityChecker;
import app.family.CursorPlayback;
import app.family.SpaceSaverDeleteStrategy;

import app.platform.AppServices;
import app.platform.ClientInfo;
import app.platform.FeatureFlags;
import app.family.FirebaseTokenProvider;
import app.platform.ItemFilter;
import app.platform.PlatformEnvironmentProvider;
import app.platform.FileSystemInfo;
import app.platform.TokenProvider;
import app.platform.UrlParser;

import app.screen.ScreenView;
import app.wiring.AppFactory;
import app.sync.refresh.RefreshablePlugin;
import cast.ui.CastFactory;
import refresh.RefreshScheduler;
import profile.repository.ProfileRepository;

import android.AndroidFileSystemInfo;
import android.AndroidMediaUtils;
import android.AndroidMimeTypes;
import androidimpl.ClientInfoImpl;

import storage.SqlCursor;
import storage.SqlTable;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.NonFatalError;
import com.gallavio.android.ViewUtils;
import com.gallavio.android.controller.AndroidAuthenticationController;
import com.gallavio.android.work.collage.CollageNotificationWorker;
import com.gallavio.android.work.family.ImportToMyAccountWorker;
import com.gallavio.android.work.family.PostToFamilyWorker;
import com.gallavio.android.work.family.RemoveFromFamilyWorker;
import com.gallavio.android.work.label.LabelAddItemsWorker;
import com.gallavio.android.work.label.LabelDeleteWorker;
import com.gallavio.android.work.label.LabelRemoveItemsWorker;
import com.gallavio.android.work.label.LabelRemoveShareWorker;
import com.gallavio.android.work.label.LabelRenameWorker;
import com.gallavio.android.work.label.LabelSetCoverWorker;
import com.gallavio.android.work.media.ContentValidationWorker;
import com.gallavio.android.work.media.SaveMetadataWorker;
import com.gallavio.android.work.media.autoimport.AutoImportScheduler;
import com.gallavio.client.controller.AuthenticationController;
import com.gallavio.client.controller.Cast;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ScreenCallbacks;
import com.gallavio.client.controller.Playback;
import com.gallavio.client.controller.SelectionListener;
import com.gallavio.client.controller.NonFatalErrorHandler;
import com.gallavio.client.controller.ItemResultListener;
import com.gallavio.client.controller.ActionCallback;
import com.gallavio.client.controller.LabelActionListener;
import com.gallavio.client.controller.FieldUpdater;
import com.gallavio.client.controller.SpaceSaverController;
import com.gallavio.client.controller.ItemIdsListener;
import com.gallavio.client.controller.ProgressListener;
import com.gallavio.client.controller.Refreshable;
import com.gallavio.client.source.Label;
import com.gallavio.client.storage.RecordCursor;
import com.gallavio.client.storage.Table;
import com.gallavio.collage.CollageNotificationSink;
import com.gallavio.dal.DatabaseHelper;
import com.gallavio.http.HttpRequest;
import com.gallavio.searchsuggestion.LabelSearchRepository;
import com.gallavio.searchsuggestion.SearchSuggestionRepository;
import com.gallavio.util.ExecutorWrapper;
import com.gallavio.util.Log;
import com.gallavio.util.MediaSourceHandler;
import com.gallavio.util.StringUtils;

import app.platform.AcceptAllFilter;
import network.OkHttp3ConnectionAdapter;

import java.util.List;

public class PlatformFactoryImpl implements AppServices {

    /**
     * The result sent to the listener when face counting throws.
     */
    public static final int DEFAULT_VALUE = 0;
    /**
     * Static, so every instance of the factory shares it. It wraps the AsyncTask thread pool and
     * runs the countFaces tasks.
     */
    private static final ExecutorWrapper executor = new ExecutorWrapper(AsyncTask.THREAD_POOL_EXECUTOR);
    /**
     * Created lazily by getCast and reused after that.
     */
    private Cast cast;

    @Override
    public DialogManager getDialogManager() {
        return new AndroidDialogManager();
    }

    @Override
    public HttpRequest getHttpClient() {
        // Only this client is built with the context. The download and network clients are built
        // from the controller's configuration and customization alone.
        return OkHttp3ConnectionAdapter.createWithContext(getContext(), getController().getConfiguration(), getController().getCustomization());
    }

    @Override
    public HttpRequest getDownloadClient() {
        return OkHttp3ConnectionAdapter.createHttp(getController().getConfiguration(), getController().getCustomization());
    }

    @Override
    public HttpRequest getNetworkClient() {
        return OkHttp3ConnectionAdapter.createSapiHttp(getController().getConfiguration(),getController().getCustomization());
    }

    @Override
    public FeatureFlags getFeatureFlags() {
        return new ConnectivityChecker();
    }

    @Override
    public ClientInfo getClientInfo() {
        return new ClientInfoImpl(getContext());
    }

    @Override
    public MediaSourceHandler getUtils() {
        return new AndroidMediaUtils(getContext());
    }

    @Override
    public ProfileRepository getLegacyStore() {
        return AppFactory.createProfileRepository(getContext());
    }

    @Override
    public FileSystemInfo getFileSystemInfo() {
        return new AndroidFileSystemInfo(getContext());
    }

    @Override
    public AuthenticationController createAppController(ScreenView screenView, Controller controller, Refreshable refreshable, ActionCallback callbackListener, DialogManager dialogManager) {
        return new AndroidAuthenticationController(screenView, controller, refreshable, getContext(), callbackListener, dialogManager);
    }

    @Override
    public ProgressListener getContentValidationScheduler() {
        // Each call to the returned listener is forwarded to
        // ContentValidationWorker.scheduleValidation.
        return ContentValidationWorker::scheduleValidation;
    }

    @Override
    public com.gallavio.client.controller.UserDataDeleter createUserDataDeleter(Controller controller) {
        return new AndroidUserDataDeleter(controller, getContext());
    }

    @Override
    public NonFatalErrorHandler createNonFatalError(String tag, String errorMessage) {
        return NonFatalError.of(tag, errorMessage);
    }

    @Override
    public LabelActionListener getLabelWorkScheduler() {
        // Each callback passes its arguments, along with the current context, to the matching
        // label worker's enqueue or schedule method.
        return new LabelActionListener() {
            @Override
            public void addItemsToLabel(List<Long> itemIds, Label label, int type) {
                LabelAddItemsWorker.enqueueWork(getContext(), itemIds, label, type);
            }

            @Override
            public void removeItemsFromLabel(List<String> itemGuids, Label label, int type) {
                LabelRemoveItemsWorker.enqueue(getContext(), itemGuids, label, type);
            }

            @Override
            public void setLabelCover(Long fromId, Label toLabel, int type) {
                LabelSetCoverWorker.enqueueWork(getContext(), fromId, toLabel, type);
            }

            @Override
            public void renameLabel(Label label, int type) {
                LabelRenameWorker.schedule(getContext(), label, type);
            }

            @Override
            public void removeLabelShare(Label label, int action) {
                LabelRemoveShareWorker.schedule(getContext(), label, action);
            }

            @Override
            public void onLabelDeleted(Label label) {
                LabelDeleteWorker.enqueue(getContext(), label);
            }
        };
    }

    @Override
    public void countFaces(String url, Long taskId, ItemResultListener itemResultListener) {
        // A null or empty url returns here, and the listener is never called for that task.
        if (StringUtils.isNullOrEmpty(url)) return;

        AsyncTask task = new AsyncTask() {
            // Set in doInBackground and read in onPostExecute. It stays -1 only if reading the
            // parameters fails before it is assigned.
            public Long currentItemId = -1L;

            @Override
            protected Object doInBackground(Object[] params) {
                try {
                    // Parameters arrive in the order given to executeOnExecutor, so params[0] is
                    // the url and params[1] is the task id.
                    String path = (String) params[0];
                    currentItemId = (Long) params[1];
                    return AndroidMediaUtils.countFaces(path);
                } catch (Exception e) {
                    Log.error("PlatformFactoryImpl", () -> errorMessage(), e);
                }
                // Any exception lands here, so the listener receives 0, just as it would for an
                // image with no faces.
                return DEFAULT_VALUE;
            }

            @Override
            protected void onPostExecute(Object o) {
                // onPostExecute runs on the main thread, so the listener gets the id and count
                // there.
                itemResultListener.onItemResult(currentItemId, (int) o);
            }

            private String errorMessage() {
                return "Exception while counting faces.";
            }
        };
        if (executor == null) return;
        executor.prepare();
        task.executeOnExecutor(executor, url, taskId);
    }

    @Override
    public UrlParser getUrlParser() {
        return new AndroidMimeTypes();
    }

    @Override
    public String getCacheDirPath() {
        // Returns the same cache directory path as PlatformEnvironment.getCacheDirPath.
        return ViewUtils.getCacheDirPath(getContext());
    }

    @Override
    public void copyToClipboard(Object text) {
        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        // The clip label is fixed and the text comes from toString. A null argument throws a
        // NullPointerException at this point.
        ClipData clip = android.content.ClipData.newPlainText("simple text", text.toString());
        clipboard.setPrimaryClip(clip);
    }

    @Override
    public ScreenCallbacks getAutoImportScheduler() {
        return AutoImportScheduler.create(getContext());
    }

    @Override
    public Playback createPlayback(RecordCursor cursor, RefreshablePlugin refresher) {
        // Only SqlCursor instances are played back. Any other RecordCursor yields null, and
        // callers must handle that.
        return cursor instanceof SqlCursor ? new CursorPlayback(((SqlCursor)cursor).getCursor(), refresher) : null;
    }

    private Context getContext() {
        return getEnvironment().getContext();
    }

    private PlatformEnvironmentImpl getEnvironment() {
        // Throws ClassCastException if the provider holds a different PlatformEnvironment
        // implementation.
        return (PlatformEnvironmentImpl) PlatformEnvironmentProvider.getPlatformEnvironment();
    }

    @Override
    public Table openTable(String tableName, String[] columns, int[] types, int[] flags, int accessMode, boolean withApproximateCount) {
        // Each table method opens a new SqlTable on the environment's database. The overloads
        // differ only in the flag, count and preload arguments they pass on.
        return new SqlTable(getContext(), getDbName(), tableName, columns, types, flags, accessMode, withApproximateCount);
    }

    private String getDbName() {
        return getEnvironment().getDbName();
    }

    @Override
    public Table openSortedTable(String tableName, String[] columns, int[] types, int accessMode, boolean preloadable) {
        return new SqlTable(getContext(), getDbName(), tableName, columns, types, accessMode, preloadable);
    }

    @Override
    public Table openCachedTable(String tableName, String[] columns, int[] types, int preloadable) {
        return new SqlTable(getContext(), getDbName(), tableName, columns, types, preloadable);
    }

    @Override
    public SearchSuggestionRepository getSearchSuggestions() {
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(getContext(), getDbName());
        return new LabelSearchRepository(dbHelper);
    }

    @Override
    public ItemFilter getItemFilter() {
        return new AcceptAllFilter();
    }

    @Override
    public void execSql(String sql) {
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(getContext(), getDbName());
        // Runs the statement as given on the writable database. An invalid statement makes execSQL
        // throw, and the exception reaches the caller.
        dbHelper.getWritableDatabase().execSQL(sql);
    }

    @Override
    public Cast getCast() {
        if (cast == null) {
            // Built with the context on the first call and returned unchanged on later calls.
            cast = CastFactory.getInstance().createCast(getContext());
        }
        return cast;
    }

    /**
     * Reached only through getMetadataSaver as a FieldUpdater.
     */
    private void saveMetadata(Long itemId, String[] url, int taskId) {
        SaveMetadataWorker.enqueue(getContext(), itemId, url, taskId);
    }

    @Override
    public Controller getController() {
        // Fetched again on every call, so the HTTP client methods always use the current
        // controller's configuration.
        return AppInitializer.getInstance().getController();
    }

    @Override
    public SpaceSaverController getSpaceSaverController() {
        // Each call returns a new controller with a new delete strategy.
        return new SpaceSaverController(new SpaceSaverDeleteStrategy(getContext()));
    }

    @Override
    public TokenProvider getTokenProvider() {
        return new FirebaseTokenProvider();
    }

    @Override
    public SelectionListener getRefreshScheduler() {
        return RefreshScheduler.create(getContext());
    }

    /**
     * Reached only through getCollageNotificationSink.
     */
    private void showCollageNotification(long collageId) {
        CollageNotificationWorker.enqueue(collageId, getContext());
    }

    @Override
    public ItemIdsListener getFamilyWorkScheduler() {
        // Each callback passes the item ids, plus the type where one is given, to the matching
        // family worker along with the current context.
        return new ItemIdsListener() {
            @Override
            public void postItemsToFamily(List<Long> itemIds, int type) {
                PostToFamilyWorker.enqueue(getContext(), itemIds, type);
            }

            @Override
            public void removeItemsFromFamily(List<Long> itemIds) {
                RemoveFromFamilyWorker.enqueue(getContext(), itemIds);
            }

            @Override
            public void importItemsToMyAccount(List<Long> itemIds) {
                ImportToMyAccountWorker.enqueue(getContext(), itemIds);
            }
        };
    }

    @Override
    public CollageNotificationSink getCollageNotificationSink() {
        // Each notification goes to showCollageNotification, which enqueues a worker with the
        // collage id.
        return this::showCollageNotification;
    }

    @Override
    public FieldUpdater getMetadataSaver() {
        // Method reference that adapts saveMetadata to FieldUpdater. The interface's parameters
        // must line up with (item id, urls, task id).
        return this::saveMetadata;
    }
}
