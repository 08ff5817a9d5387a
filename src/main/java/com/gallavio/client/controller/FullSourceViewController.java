/*
 * Drives a thumbnail grid for one refreshable source: it keeps the active view filters, turns user
 * actions and bus events into selection-state intents, and turns those intents into view states
 * that carry a cursor of items. Intents pushed into intentSubject pass through createResultsStream
 * on an io thread and are split by type into load, reload and operation branches; the resulting
 * states land in resultsSubject on the main thread, where states holding a cursor refresh the
 * placeholder and action bar. Filter methods add a filter, emit an intent and call reloadItems,
 * which re-resolves the folder filter against the folder table and redraws folders from a lazily
 * built cached cursor. Bus listeners registered in subscribeToEvents, each wrapped in a
 * PeriodicRefresher, feed the same reload paths, and tearDown unregisters them, stops the
 * refreshers and completes resultsSubject.
 */
package com.gallavio.client.controller;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import app.analytics.AnalyticsHolder;
import analytics.monitor.AnalyticsExtras;
import app.mediametadata.MediaMetadataUtils;
import app.mediasource.MediaSourceQuery;
import app.screen.FileHandler;
import app.screen.ScreenNavigator;
import app.platform.ServiceLocator;
import app.screen.ScreenView;
import app.share.AlbumDialog;
import app.sync.refresh.RefreshablePlugin;
import app.titles.TitleProvider;
import app.titles.TitleProviderFactory;
import androidx.appcompat.view.ActionMode;

import com.gallavio.analytics.constants.Event;
import com.gallavio.analytics.constants.ExtraKey;
import com.gallavio.client.engine.DateRange;
import com.gallavio.client.engine.RefreshMessage;
import com.gallavio.client.engine.ServiceImportStatusChangedMessage;
import com.gallavio.client.source.FoldersBusMessage;
import com.gallavio.client.source.FoldersPlugin;
import com.gallavio.client.source.FolderInfo;
import com.gallavio.client.source.FolderTable;
import com.gallavio.client.source.IdList;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.LabelMembershipBusMessage;
import com.gallavio.client.source.Labels;
import com.gallavio.client.source.MetadataBusMessage;
import com.gallavio.client.source.MetadataMultipleOperationsBusMessage;
import com.gallavio.client.source.TableChangeListener;
import com.gallavio.client.source.ThumbnailsProvider;
import com.gallavio.client.source.filters.ViewFilter;
import com.gallavio.client.source.filters.ViewFilterFactory;
import com.gallavio.client.source.filters.ViewFilters;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.util.LogUtils;
import com.gallavio.util.RxLogUtils;
import com.gallavio.util.RxUtils;
import com.gallavio.util.StringUtils;
import com.gallavio.util.Size;
import com.gallavio.util.bus.BusMessage;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import ui.FolderBinder;
import ui.FolderItemView;
import ui.ItemViewProvider;
import ui.ThumbnailsScreen;

import viewstate.FullSourceViewState;
import viewstate.SelectionState;

import services.ExternalService;

import eventbus.BusListener;
import eventbus.GlobalEventBus;

/**
 * Subclasses supply the id list used by select-all, the cursor queries, the filter factory, the
 * operation run for submitted item ids, the preview request builder and the selection action
 * through the abstract methods below.
 */
public abstract class FullSourceViewController
        extends ThumbnailsGridViewController
        implements ItemViewProvider, FolderBinder
{

    /**
     * Ids that were selected although their metadata passes isUploadStatusSix; they stay selected
     * and are tracked here as well, and removeSelectedItem and deselectAll take them out again.
     */
    private final Vector<Long> disabledIds = new Vector<>();

    /**
     * Non-null exactly while a selection action mode is shown; isSelectionMode and getDataSource
     * read it.
     */
    protected ActionMode selectionMode = null;
    /**
     * Ids that rebuildSelectability found it cannot select because of the size or count limit;
     * isAllSelected counts them as if selected.
     */
    private final List<Long> unselectableIds = new ArrayList<>();
    /**
     * Guards subscribeToEvents so bus listeners are registered once; tearDown resets it so a later
     * subscribeToEvents registers them again.
     */
    private boolean initialized = false;

    /**
     * Holds the latest view state so getItemCount, isLoading and late subscribers of
     * getResultsStream see the current result without waiting for the next intent.
     */
    BehaviorSubject<FullSourceViewState> resultsSubject =
            BehaviorSubject.create();

    /**
     * Input of the results pipeline; filter changes, searches, bus events and submitted operations
     * all become SelectionState values pushed here.
     */
    private final PublishSubject<SelectionState> intentSubject = PublishSubject.create();

    /**
     * Splits the intent stream by intent type; see composeIntents.
     */
    private final ObservableTransformer<SelectionState, FullSourceViewState> intentTransformer
            = this::publishIntents;


    /**
     * Runs submitted item operations; see applyOperations.
     */
    private final ObservableTransformer<SelectionState.ItemsSelected, FullSourceViewState> filterTransformer
            = this::applyOperations;

    /**
     * Loads concurrently for each intent, starting every load with a loading state; see
     * flatMapLoad.
     */
    private final ObservableTransformer<SelectionState, FullSourceViewState> folderTransformer
            = this::flatMapLoad;

    /**
     * Loads on each intent but drops the previous load when a newer one arrives; see
     * switchMapLoad.
     */
    private final ObservableTransformer<SelectionState, FullSourceViewState> labelTransformer
            = this::switchMapLoad;

    // Lets only the first EmptyState intent through, all other intents pass unchanged.
    private final ObservableTransformer<SelectionState, SelectionState> dispatchTransformer =
            FullSourceViewController::publishMerge;

    /**
     * The screen this controller fills; its getResult value is cast to ScreenView wherever a
     * dialog, toast target or handler needs one.
     */
    protected ThumbnailsScreen view;
    /**
     * The source plugin whose table, configuration and read-only flag decide the query, the
     * selection limits and which actions are offered.
     */
    protected RefreshablePlugin account;
    private final AddToLabelHandler folderActions;
    private final RemoveFromLabelHandler labelActions;
    private final FamilyHubActionHandler deleteActions;
    private final SaveItemsHandler sharingActions;
    private final ViewFilters viewFilters;
    private final ViewFilterFactory filterFactory;

    /**
     * Each PeriodicRefresher wraps one reload callback and is handed to its listener; tearDown
     * stops all three and drops the references.
     */
    private PeriodicRefresher metadataSubscription;
    private PeriodicRefresher foldersSubscription;
    private PeriodicRefresher labelSubscription;

    private PlayerStatusListener playerStatusListener;

    private FoldersMessageListener foldersListener;

    private MetadataChangeListener metadataListener;

    private LabelMembershipListener labelMembershipListener;

    /**
     * Built lazily by getCachedCursor and reused by refreshView and notifyDataChanged until
     * clearCachedCursor or tearDown drops it.
     */
    private Cursor cachedCursor;

    private final TitleProvider analyticsTracker;

    /**
     * Order matters: account must be set before subscribeToEvents because the metadata listener is
     * built from getActiveTable, and viewFilters and filterFactory must exist before the results
     * stream starts, since its first EmptyState intent already runs a query.
     */
    public FullSourceViewController(ThumbnailsScreen screen, Controller controller) {
        super(screen, controller);
        this.view = screen;
        this.controller = controller;
        this.strings = controller.getSourceManager();
        this.customization = controller.getCustomization();
        this.account = this.view.getRefreshPlugin();
        this.folderActions = new AddToLabelHandler(this.account, controller);
        this.labelActions = new RemoveFromLabelHandler(this.account);
        this.deleteActions = new FamilyHubActionHandler(controller);
        this.sharingActions = new SaveItemsHandler(this.account, controller);
        setCallbacks(controller.getSyncManager());

        subscribeToEvents();

        this.viewFilters = new ViewFilters();
        this.filterFactory = createFilterFactory();

        // The stream connects as soon as it is built (autoConnect(0)), so the initial EmptyState
        // load starts here; subscribing resultsSubject as the observer means a terminal event of
        // the stream also terminates resultsSubject.
        createResultsStream()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(resultsSubject);

        // Only states that carry a cursor reach refreshAfterChange, so loading, searching and
        // empty states do not touch the placeholder or action bar.
        resultsSubject
                .filter(FullSourceViewController::hasResult)
                .doOnNext(this::onResultRefresh)
                .subscribe(RxUtils.ignoringConsumer(),
                RxUtils.LOG_ERROR);
        this.analyticsTracker = TitleProviderFactory.create(this, this.strings);
    }

    protected abstract IdList getThumbnailsSource();

    /**
     * Reloads the items when an item player reports a status change for this controller's own
     * account, compared by reference; messages for other plugins are ignored.
     */
    private class PlayerStatusListener implements BusListener {

        @Override
        public void onBusMessage(BusMessage message) {
            if(message instanceof ItemPlayer.ItemPlayerStatusChangeMessage){
                LogUtils.debug("FullSourceViewController",
                () -> "ItemPlayerStatusChangeMessage - Full source view got item player status change message");
                ItemPlayer.ItemPlayerStatusChangeMessage msg =
                        (ItemPlayer.ItemPlayerStatusChangeMessage) message;

                if(FullSourceViewController.this.account == msg.getPlugin()){
                    notifyChanged();
                }
            } else {
                LogUtils.debug("FullSourceViewController",
                () -> "ItemPlayerStatusChangeMessage - Full source view got "
                                        + "message, but is not an item player"
                                        + " status change message!");
            }
        }

        @Override
        public boolean isPersistent() {
            return true;
        }
    }


    /**
     * Undoes subscribeToEvents and ends the results stream; the listener and refresher fields are
     * dereferenced without null checks, so this runs after subscribeToEvents and at most once for
     * each time it registers them.
     */
    @Override
    public void tearDown() {
        super.tearDown();

        GlobalEventBus.unregister(MetadataBusMessage.class, metadataListener);
        GlobalEventBus.unregister(MetadataMultipleOperationsBusMessage.class, metadataListener);
        GlobalEventBus.unregister(FoldersBusMessage.class, foldersListener);
        GlobalEventBus.unregister(LabelMembershipBusMessage.class,
                labelMembershipListener);
        GlobalEventBus.unregister(ServiceImportStatusChangedMessage.class, this);
        GlobalEventBus.unregister(RefreshMessage.class, this);
        // Mirrors subscribeToEvents, which never registers the player listener for
        // TransferJobControl instances.
        if (!(this instanceof TransferJobControl)) {
            GlobalEventBus.unregister(ItemPlayer.ItemPlayerStatusChangeMessage.class, playerStatusListener);
        }

        this.initialized = false;

        // Detaching the refresher first means a bus message still in flight cannot call back into
        // this controller after it is torn down.
        metadataListener.setListener(null);
        metadataListener = null;

        metadataSubscription.stop();
        metadataSubscription = null;

        foldersListener.setListener(null);
        foldersListener = null;

        labelMembershipListener.setListener(null);
        labelMembershipListener = null;

        foldersSubscription.stop();
        foldersSubscription = null;

        labelSubscription.stop();
        labelSubscription = null;

        // Completing the subject delivers onComplete to getResultsStream subscribers.
        resultsSubject.onComplete();

        // The cached cursor is closed here; clearCachedCursor only drops the reference.
        if (cachedCursor != null) {
            cachedCursor.close();
            cachedCursor = null;
        }
    }

    /**
     * Moves the folder filter one level up using the FOLDER_TREE ancestor map, returning true only
     * when a parent was found and filterByFolder applied it. For a magic folder, or when no
     * FOLDER_TREE filter is set, it returns false and leaves the filters as they are.
     */
    private boolean filterByParentFolder(FolderInfo folder) {
        LogUtils.debug(
                "FullSourceViewController",
                () -> "Filtering on first parent of folder " + folder.getName()
        );
        if (folder.isMagic()) {
            // The magic folder has no parent to go back to
            return false;
        }

        if (hasFilter(ViewFilter.ID.FOLDER_TREE)) {
            // The FOLDER_TREE value is always a FolderAncestors, since every place that builds
            // that filter passes one.
            FolderInfo parent = ((FolderAncestors) getFilterValue(ViewFilter.ID.FOLDER_TREE))
                    .getParentFolder(folder.getFolderId());

            LogUtils.info("FullSourceViewController", () -> "Found parent of of folder " +
                            folder.getName() + ": parent is " +
                            (parent == null ? " null" : parent.getName())
            );

            if (parent != null) {
                filterByFolder(parent);
                return true;
            }
        }
        return false;
    }


    protected abstract Cursor queryCursor();

    /**
     * Used to let only states with a cursor trigger the refresh of placeholder and action bar.
     */
    private static boolean hasResult(FullSourceViewState p) throws Exception {
        return p.getItemsCursor() != null;
    }

    private void onResultRefresh(FullSourceViewState startWith) throws Exception {
        refreshAfterChange();
    }

    private void onFolderClicked(FolderItemView folder) {
        openFolder(folder);
    }

    private void onThumbnailLoaded(ThumbnailView v, ThumbnailView.ThumbnailHandle h, ThumbnailsProvider.ThumbnailInfo t) throws Exception {
        bindThumbnailImage(v, h, t);
    }

    /**
     * Posts the loaded cursor straight into resultsSubject on the main thread, bypassing the
     * intent pipeline, so the blocking getCursor path also updates the shown result.
     */
    private void onCursorLoaded(Cursor cursor) throws Exception {
        AndroidSchedulers.mainThread().scheduleDirect(
                () -> resultsSubject.onNext(FullSourceViewState.withCursor(cursor)));
    }


    /**
     * Runs inside publish, so the four ofType branches share one subscription to the intent
     * stream. LoadingState and EmptyState go to folderTransformer, ErrorState to labelTransformer,
     * ItemsSelected to filterTransformer, and their outputs are merged into one state stream.
     */
    private ObservableSource<FullSourceViewState> composeIntents(Observable<SelectionState> r) throws Exception {
        ArrayList<ObservableSource<FullSourceViewState>> merges = new ArrayList<>();
        ObservableSource<FullSourceViewState> loading = r.ofType(SelectionState.LoadingState.class).compose(folderTransformer);
        ObservableSource<FullSourceViewState> searching = r.ofType(SelectionState.EmptyState.class).compose(folderTransformer);
        ObservableSource<FullSourceViewState> completedSearch = r.ofType(SelectionState.ErrorState.class).compose(labelTransformer);
        ObservableSource<FullSourceViewState> filtered = r.ofType(SelectionState.ItemsSelected.class).compose(filterTransformer);
        merges.add(loading);
        merges.add(searching);
        merges.add(completedSearch);
        merges.add(filtered);
        return Observable.merge(merges);
    }

    /**
     * publish prevents each ofType branch in composeIntents from subscribing to the upstream
     * separately, which would make every intent travel the chain once per branch.
     */
    private ObservableSource<FullSourceViewState> publishIntents(Observable<SelectionState> s) {
        return s.publish(this::composeIntents);
    }

    /**
     * Hands the selected ids and timestamp to the subclass's createOperation.
     */
    private CompletableSource runOperation(SelectionState.ItemsSelected p) throws Exception {
        return createOperation(p.getItemIds(), p.getTimestamp());
    }

    protected abstract Completable createOperation(List<Long> itemIds, Long timestamp);

    /**
     * Operations run on the main thread one after another as they arrive; no state is emitted per
     * operation, and the empty state from toSingleDefault appears only once the whole
     * ItemsSelected stream completes.
     */
    private ObservableSource<FullSourceViewState> applyOperations(Observable<SelectionState.ItemsSelected> s) {
        return s
                .observeOn(AndroidSchedulers.mainThread())
                .flatMapCompletable(this::runOperation)
                .toSingleDefault(FullSourceViewState.empty())
                .toObservable();
    }

    private Object getFilterValue(ViewFilter.ID id) {
        return this.viewFilters.getValue(id);
    }

    /**
     * Maybe.fromCallable completes empty when queryCursor returns null, so a null cursor becomes
     * FullSourceViewState.empty() instead of an error; the loading state is emitted before the
     * query runs.
     */
    private ObservableSource<FullSourceViewState> loadItems(SelectionState p) throws Exception {
        return Maybe.fromCallable(this::queryCursor)
                .map(FullSourceViewState::withCursor)
                .switchIfEmpty(Single.just(FullSourceViewState.empty())).toObservable()
                .startWith(FullSourceViewState.loading());
    }

    /**
     * flatMap lets several loads run at once, so a burst of LoadingState intents runs one query
     * for each and their results arrive in completion order.
     */
    private ObservableSource<FullSourceViewState> flatMapLoad(Observable<SelectionState> s) {
        return s.flatMap(this::loadItems);
    }

    /**
     * Same query as loadItems, but subscribed on the io scheduler and preceded by a searching
     * state rather than a loading one.
     */
    private ObservableSource<FullSourceViewState> loadItemsLatest(SelectionState p) throws Exception {
        return Maybe.fromCallable(this::queryCursor)
                .subscribeOn(Schedulers.io())
                .map(FullSourceViewState::withCursor)
                .switchIfEmpty(Single.just(FullSourceViewState.empty())).toObservable()
                .startWith(FullSourceViewState.searching());
    }

    /**
     * switchMap unsubscribes from the running load when a newer intent arrives, so after two quick
     * filter changes only the second query's cursor reaches resultsSubject.
     */
    private ObservableSource<FullSourceViewState> switchMapLoad(Observable<SelectionState> s) {
        return s.switchMap(this::loadItemsLatest);
    }


    /**
     * Maps each folder id on the path from a folder to the top to the value of its getRevision,
     * which serves as the next id to look up in the folder table. The constructor walks upward
     * while the table still finds a folder.
     */
    public class FolderAncestors {
        Map<Long, Long> ancestors = new HashMap<Long, Long>();

        public FolderAncestors(FolderInfo folder) {
            while (folder != null) {
                long folderId = folder.getFolderId();
                long parentId = folder.getRevision();
                ancestors.put(folderId, parentId);
                folder = FullSourceViewController.this.
                        getFolderTable().findFolderById(parentId);
            }
        }

        /**
         * Follows the map from folderId until it reaches an id that resolves to a folder, skipping
         * ids the table no longer knows; -1 resolves to the root folder. With entries 5→3 and
         * 3→-1, asking for 5 returns folder 3 if the table has it, otherwise the root folder; an
         * id missing from the map returns null.
         */
        public FolderInfo getParentFolder(long folderId) {
            FolderInfo folder = null;
            while (ancestors.containsKey(folderId)) {
                folderId = ancestors.get(folderId);
                folder = folderId == -1 ?
                        FolderTable.getRootFolder() :
                        FullSourceViewController.this.getFolderTable().findFolderById(folderId);

                if (folder != null) {
                    return folder;
                }
            }

            return null;
        }

        @Override
        public String toString() {
            return ancestors.toString();
        }
    }

    /**
     * Only switches the screen to its loading look; the reload itself comes from the listeners and
     * intents elsewhere.
     */
    @Override
    public void onBusMessage(BusMessage message) {
        super.onBusMessage(message);
        if (message instanceof ServiceImportStatusChangedMessage) {
            ServiceImportStatusChangedMessage statusChangeMessage =
                    (ServiceImportStatusChangedMessage) message;
            // Applies only when the importing service is one of the account's pending origins.
            if (this.account.getPendingOrigins().contains(statusChangeMessage.getServiceName())) {
                if (this.view != null) {
                    this.view.setLoading(true);
                }
            }

        } else if (message instanceof RefreshMessage) {
            RefreshMessage refreshMessage = (RefreshMessage) message;
            int refreshMode = refreshMessage.getRefreshMode();
            if (refreshMode == 3 ||
                    refreshMode == 4) {
                if (this.view != null) {
                    this.view.setLoading(true);
                }
            }
        }
    }

    /**
     * Lets every intent except EmptyState through the second branch of mergeIntents.
     */
    private static boolean isNotPlayerIntent(SelectionState p) throws Exception {
        return !(p instanceof SelectionState.EmptyState);
    }

    /**
     * Merges two views of the same stream: the first EmptyState only, and every other intent type,
     * so only the startWith EmptyState from createResultsStream triggers an empty-state load.
     */
    private static ObservableSource<SelectionState> mergeIntents(Observable<SelectionState> r) throws Exception {
        return Observable.merge(
                r.ofType(SelectionState.EmptyState.class).take(1L),
                r.filter(FullSourceViewController::isNotPlayerIntent)
        );
    }

    private static ObservableSource<SelectionState> publishMerge(Observable<SelectionState> s) {
        return s.publish(FullSourceViewController::mergeIntents);
    }

    private static String folderClickMessage(FolderItemView folder) {
        return "onFolderClicked: " + folder.getFolder();
    }

    /**
     * Steps back in order: leave multi-select, else clear a non-empty search text, else move a
     * folder filter to its parent. It returns false when none of these applied, including a folder
     * with no reachable parent, so the caller can handle the back press itself.
     */
    @Override
    public boolean handleBackPressed() {
        LogUtils.info("FullSourceViewController", () -> "Back Pressed");

        boolean backPressHandled = true;

        if (isMultiSelectMode()) {
            setMultiSelectEnabled(false);
        } else if (isSearching() || isSearchFilterApplied()) {
            if (StringUtils.isNotEmpty(getSearchFilter())) {
                clearSearchFilter();
                // Returns before updateActionBar, since clearSearchFilter already emits a reload
                // intent.
                return true;
            }
            if (hasFolderFilter()) {
                LogUtils.info("FullSourceViewController", () ->
                        "Filtered by folder, let's filter from first available folder"
                );
                backPressHandled = filterByParentFolder(getFolderFilter());
            } else {
                backPressHandled = false;
            }
        } else {
            backPressHandled = false;
        }

        updateActionBar();

        return backPressHandled;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Label membership changes only affect the shown items when a label filter is active.
     */
    private void onLabelMembershipChanged() {
        if (hasLabelFilter()) {
            notifyChanged();
        }
    }

    private static String folderNotFoundMessage(FolderInfo folder) {
        return "Unable to find folder with id " + folder.getFolderId() + ", search first parent";
    }

    /**
     * Called after each result with a cursor: with a label filter and no items, the result is
     * shown as a ScreenView.
     */
    private void showPlaceholderIfEmpty() {
        if (hasLabelFilter() && getItemCount() == 0) {
            if (this.view != null && this.view.getResult() instanceof ui.ScreenView) {
                ((ui.ScreenView) this.view.getResult()).show();
            }
        }
    }

    /**
     * With an artist filter and no items, the result is hidden; it runs before
     * showPlaceholderIfEmpty, so the label case can still show it afterwards.
     */
    private void updatePlaceholderVisible() {
        if (hasArtistFilter() && getItemCount() == 0) {
            if (this.view != null && this.view.getResult() instanceof ui.ScreenView) {
                ((ui.ScreenView) this.view.getResult()).hide();
            }
        }
    }

    private void refreshAfterChange() {
        updatePlaceholderVisible();
        showPlaceholderIfEmpty();
        updateActionBar();
    }


    public FileHandler getFileHandler() {
        return this.sharingActions;
    }

    /**
     * Counts the cursor of the latest state; before the first state, for states without a cursor,
     * or when getCount throws, it returns 0.
     */
    public int getItemCount() {
        if ((resultsSubject.getValue() == null) ||
                (resultsSubject.getValue().getItemsCursor() == null)) {
            return 0;
        }

        try {
            return resultsSubject.getValue().getItemsCursor().getCount();
        } catch (Exception e) {
            LogUtils.error("FullSourceViewController", () ->
                    "Exception in computing data size", e);
        }

        // if error occurred, we don't know items size
        return 0;
    }

    /**
     * Blocks the calling thread until queryCursor finishes on the io scheduler; the same cursor is
     * also pushed into resultsSubject through onCursorLoaded.
     */
    @Deprecated
    public Cursor getCursor() {
        LogUtils.info("FullSourceViewController", () -> "blocking compute metadata");
        return loadCursorObservable().blockingGet();
    }

    /**
     * Builds the cursor through the subclass's createCursor on first use and reuses it afterwards.
     */
    public Cursor getCachedCursor() {
        if (cachedCursor == null) {
            cachedCursor = createCursor();
        }
        return cachedCursor;
    }

    /**
     * Drops the reference only, so the next getCachedCursor builds a new cursor;
     * refreshFolderFilter calls this before refreshView.
     */
    protected void clearCachedCursor() {
        this.cachedCursor = null;
    }

    @Deprecated
    protected void reloadCursor() {
        getCursor();
    }

    public ViewFilter getCurrentFilter() {
        return viewFilters.getCurrent();
    }

    public boolean isFilterActive() {
        return getCurrentFilter() != null;
    }

    /**
     * False before the first state arrives.
     */
    public boolean isLoading() {
        FullSourceViewState state = resultsSubject.getValue();
        return state != null && state.getLoading();
    }

    public boolean isSelectionMode() {
        return selectionMode != null;
    }

    private ViewFilter buildFilter(ViewFilter.ID id, Object arguments) {
        return filterFactory.createFilter(id, arguments);
    }

    /**
     * Every addFilter emits an ErrorState, which reloads through switchMapLoad; filterByFolder
     * adds two filters, so the first reload is cancelled by the second.
     */
    private void addFilter(ViewFilter filter) {
        this.viewFilters.add(filter);
        intentSubject.onNext(new SelectionState.ErrorState());
    }

    /**
     * Deactivates every existing filter before building the new one, so only the newest filter
     * from this path is active; filters built with buildFilter alone, such as FOLDER_TREE, are
     * added without being activated.
     */
    private ViewFilter createFilter(ViewFilter.ID id, Object arguments) {
        this.viewFilters.deactivateAll();
        ViewFilter filter = buildFilter(id, arguments);
        if (filter != null) {
            filter.setActive(true);
        }
        return filter;
    }

    private void removeFilter(ViewFilter.ID id) {
        this.viewFilters.remove(id);
        intentSubject.onNext(new SelectionState.ErrorState());
    }

    /**
     * A filter counts as present only when its value is non-null.
     */
    private boolean hasFilter(ViewFilter.ID id) {
        return getFilterValue(id) != null;
    }

    public boolean isAlreadyUploaded() {
        // The stored value is a Boolean and is unboxed here, so a filter set to false reports
        // false.
        return hasFilter(ViewFilter.ID.ALREADY_UPLOADED)
                && (boolean) getFilterValue(ViewFilter.ID.ALREADY_UPLOADED);
    }

    public boolean hasAlreadyUploadedFilter() {
        return hasFilter(ViewFilter.ID.ALREADY_UPLOADED)
                && ((boolean) getFilterValue(ViewFilter.ID.ALREADY_UPLOADED));
    }

    /**
     * True only when the folder filter equals the root folder.
     */
    public boolean isOwnerFilter() {
        return FolderTable.getRootFolder().equals(getFolderFilter());
    }

    /**
     * Compares with the root folder by reference, so the root folder instance set by
     * refreshFolderFilter does not count as a folder filter.
     */
    public boolean hasFolderFilter() {
        return getFolderFilter() != null && getFolderFilter() != FolderTable
                .getRootFolder();
    }

    /**
     * True for a label whose origin Labels.isDeletableOrigin accepts.
     */
    public boolean isServiceLabel() {
        Label label = this.getLabelFilter();
        return label != null && Labels.isDeletableOrigin(label.getOrigin());
    }

    public boolean hasService() {
        return getService() != null;
    }

    public boolean hasLabelFilter() {
        return getLabelFilter() != null;
    }

    /**
     * A default or service label makes createAdapter use the unsorted buildQuery.
     */
    public boolean hasSpecialLabel() {
        return isDefaultLabel() || isServiceLabel();
    }


    public boolean hasLocalOnlyFilter() {
        return hasFilter(ViewFilter.ID.LOCAL_ONLY) &&
                (boolean) getFilterValue(ViewFilter.ID.LOCAL_ONLY);
    }


    public boolean hasSharedFilter() {
        return hasFilter(ViewFilter.ID.SHARED) &&
                (boolean) getFilterValue(ViewFilter.ID.SHARED);
    }

    public boolean hasExtensionFilter() {
        return (getExtensionFilter() != null);
    }

    public boolean hasDateRangeFilter() {
        return (getDateRangeFilter() != null);
    }

    public boolean hasFavoriteFilter() {
        return hasFilter(ViewFilter.ID.FAVORITE) &&
                (boolean) getFilterValue(ViewFilter.ID.FAVORITE);
    }

    public boolean hasArtistFilter() {
        return (getArtistFilter() != null);
    }

    public boolean hasMediaTypeFilter() {
        return (getMediaTypeFilter() != null);
    }

    /** True when this view shows the device's own (local) source. */
    public boolean isDeviceSource() {
        return account.isLocalSource();
    }

    public boolean isLocalOnly() {
        return hasFilter(ViewFilter.ID.LOCAL_ONLY) &&
                (boolean) getFilterValue(ViewFilter.ID.LOCAL_ONLY);
    }

    /**
     * Compares the label's origin text with the DEFAULT origin's toString value.
     */
    public boolean isDefaultLabel() {
        Label label = this.getLabelFilter();
        return ((label != null)
                && label.getOrigin().equals(Labels.Origin.DEFAULT.toString()));
    }

    public FolderInfo getFolderFilter() {
        return (FolderInfo) getFilterValue(ViewFilter.ID.FOLDER);
    }

    public ExternalService getService() {
        return (ExternalService) getFilterValue(ViewFilter.ID.SERVICE);
    }

    public Label getLabelFilter() {
        return (Label) getFilterValue(ViewFilter.ID.LABEL);
    }

    public ExtensionsFilter getExtensionFilter() {
        return (ExtensionsFilter) getFilterValue(ViewFilter.ID.FILE_EXTENSION);
    }

    public DateRange getDateRangeFilter() {
        return (DateRange) getFilterValue(ViewFilter.ID.DATE_RANGE);
    }

    public String getArtistFilter() {
        return (String) getFilterValue(ViewFilter.ID.ARTISTS);
    }

    public String getMediaTypeFilter() {
        return (String) getFilterValue(ViewFilter.ID.MEDIA_TYPE);
    }

    protected abstract ViewFilterFactory createFilterFactory();

    /**
     * Emits a LoadingState, which reloads through flatMapLoad and so shows a loading state first.
     */
    private void notifyChanged() {
        intentSubject.onNext(new SelectionState.LoadingState());
    }

    /**
     * Runs queryCursor on the io scheduler and publishes a non-null result to resultsSubject
     * through onCursorLoaded.
     */
    private Maybe<Cursor> loadCursorObservable() {
        return Maybe.fromCallable(this::queryCursor)
                .subscribeOn(Schedulers.io())
                .doOnSuccess(this::onCursorLoaded);
    }

    /**
     * Special labels get the account's plain query; every other view gets a view sorted by the
     * current view order.
     */
    public MediaSourceQuery createAdapter() {
        if (hasSpecialLabel()) {
            return account.buildQuery(getActiveTable());
        } else {
            return account.createSortedView(getActiveTable(), getViewOrder());
        }
    }

    /**
     * Copies the selection so later selection changes do not alter the list handed to a dialog.
     */
    private List<Long> getSelectedIds() {
        return new ArrayList<>(getSelectedItemIds());
    }

    public abstract Cursor createCursor();

    private ScreenView getActivity3() {
        return (ScreenView) this.view.getResult();
    }

    /**
     * Extra save options are offered only when the account is not read-only.
     */
    protected void shareSelected(Vector<Long> selectedArtworks) {
        ScreenView activity = (ScreenView) this.view.getResult();
        boolean showAdditionalOptions = !account.isReadOnly();
        sharingActions.saveItemsSimple(
                selectedArtworks,
                showAdditionalOptions,
                activity,
                false
        );
    }

    public void filterByService(ExternalService srv) {
        addFilter(
                createFilter(
                        ViewFilter.ID.SERVICE,
                        srv
                )
        );
        reloadItems();
    }

    /**
     * Sets the folder as the active filter, then stores its ancestor chain as FOLDER_TREE so a
     * later back press or missing folder can step up; reloadItems then re-resolves the folder
     * against the table.
     */
    public void filterByFolder(FolderInfo folder) {
        addFilter(
                createFilter(
                        ViewFilter.ID.FOLDER,
                        folder
                )
        );
        addFilter(buildFilter(
                ViewFilter.ID.FOLDER_TREE,
                new FolderAncestors(folder)
        ));
        reloadItems();
    }

    public void filterByLabel(Label label) {
        addFilter(createFilter(
                ViewFilter.ID.LABEL,
                label
        ));
        reloadItems();
    }

    /**
     * Uses the folder table's magic folder, which filterByParentFolder treats as having no parent.
     */
    public void filterByCurrentFolder() {
        filterByFolder(getFolderTable().getMagicFolder());
    }

    public void filterByExtension(ExtensionsFilter filter) {
        addFilter(createFilter(
                ViewFilter.ID.FILE_EXTENSION,
                filter
        ));
        reloadItems();
    }

    public void filterByLocalOnly(boolean local) {
        addFilter(
                createFilter(
                        ViewFilter.ID.LOCAL_ONLY,
                        local
                )
        );
        reloadItems();
    }

    public void filterByShared(boolean shared) {
        addFilter(createFilter(
                ViewFilter.ID.SHARED,
                shared
        ));
        reloadItems();
    }


    public void filterAlreadyUploaded() {
        addFilter(createFilter(
                ViewFilter.ID.ALREADY_UPLOADED,
                Boolean.TRUE
        ));
        reloadItems();
    }

    public void filterByFavorite(boolean favorite) {
        addFilter(createFilter(
                ViewFilter.ID.FAVORITE,
                favorite
        ));
        reloadItems();
    }

    public void filterByDateRange(DateRange range) {
        addFilter(createFilter(
                ViewFilter.ID.DATE_RANGE,
                range
        ));
        reloadItems();
    }

    public void filterByArtist(String artist) {
        addFilter(createFilter(
                ViewFilter.ID.ARTISTS,
                artist
        ));
        reloadItems();
    }

    public void filterByMediaType(String mediaType) {
        addFilter(createFilter(
                ViewFilter.ID.MEDIA_TYPE,
                mediaType
        ));
        reloadItems();
    }

    public void setSelectionMode(ActionMode m) {
        this.selectionMode = m;
    }

    /**
     * Records one SHARE event for each distinct origin among the selected items before opening the
     * dialog for them.
     */
    protected void showShareDialog() {
        sendAnalytics(Event.SHARE);
        AlbumDialog.create((Context) getActivity3(), controller)
                .withItems(getSelectedIds(), this.account)
                .show();
    }

    protected void showShareDialogLegacy() {
        sendAnalytics(Event.SHARE);
        AlbumDialog.create(getActivity3().getScreenActivity(), controller)
                .forLinks(getSelectedIds(), this.account)
                .show();
    }


    /**
     * Collects the distinct non-null origin values of the selected items, then tracks one event
     * per origin. With three items whose origins are A, A and B, two events are sent, both
     * carrying the account's source name.
     */
    private void sendAnalytics(Event event) {
        List<String> origins = new LinkedList<String>();
        for (Long id : getSelectedItemIds()) {
            final StorageRecord item = getItemMetadata(id);
            String origin = item.getStringField(item.getFieldIndex("origin"));
            if (origin != null && !origins.contains(origin)) {
                origins.add(origin);
            }
        }
        for (String origin : origins) {
            AnalyticsExtras e = new AnalyticsExtras();
            e.putValue(ExtraKey.ITEM, app.analytics3.AnalyticsExtras.Companion.extraNameForSource(this.account.getName()));
            e.putString(ExtraKey.CLOUD, app.analytics3.AnalyticsExtras.Companion.normalizeSource(origin));
            AnalyticsHolder.monitor.trackEvent(event, e);
        }

    }

    protected abstract ListRequestBuilder createDataProvider();

    protected abstract void performSelection(List<Long> selectedIds);


    public void setCallbacks(ScreenNavigator messageDialogs) {
        this.messageDisplay = messageDialogs;
    }

    @Override
    public ActionMode getDataSource() {
        return this.selectionMode;
    }

    protected boolean useThumbnails() {
        return true;
    }

    @Override
    public boolean isPersistent() {
        return false;
    }

    /**
     * Items matching isUploadStatusSix are still selectable but are recorded in disabledIds by
     * addSelectedItem.
     */
    private boolean isUnselectable(StorageRecord item) {
        return MediaMetadataUtils.isUploadStatusSix(item);
    }

    protected void setRefreshingFlag(boolean refresh) {
        this.view.onFoldersActive(refresh);
    }

    @Override
    public RefreshablePlugin getPlugin() {
        return this.account;
    }

    private com.gallavio.client.ui.ThumbnailsGridView.LayoutType layoutType;

    /** The layout chosen from the menu; the grid's own layout until one is chosen. */
    public com.gallavio.client.ui.ThumbnailsGridView.LayoutType getLayoutType() {
        return layoutType != null ? layoutType : view.getLayoutType();
    }

    /**
     * The grid's sections depend on the layout, so the section factory is rebuilt when it changes.
     */
    public void setLayoutType(com.gallavio.client.ui.ThumbnailsGridView.LayoutType layoutType) {
        this.layoutType = layoutType;
        this.view.refreshSectionFactory();
    }

    protected FolderTable getFolderTable() {
        return getFoldersPlugin().getFolderTable();
    }

    protected FoldersPlugin getFoldersPlugin() {
        return controller.getConnector().getFileSource();
    }

    protected void setSyncEnabled(boolean enabled) {
        this.view.onMetadataActive(enabled);
    }

    /**
     * Removes the folder filter and resets the ancestor map to start from the root folder; items
     * are reloaded only if a non-root folder filter was set, because otherwise the shown items do
     * not change.
     */
    public void resetFolderFilter() {
        boolean wasFiltered = hasFolderFilter();
        removeFilter(ViewFilter.ID.FOLDER);
        addFilter(buildFilter(
                ViewFilter.ID.FOLDER_TREE,
                new FolderAncestors(FolderTable.getRootFolder())
        ));
        if (wasFiltered) {
            reloadItems();
        }
    }

    /**
     * Folder views are disabled during multi-select, and a click opens the folder, which
     * openFolder also ignores in multi-select.
     */
    @Override
    public void bind(FolderItemView view, StorageRecord item) {
        view.setFolder(FolderTable.fromRecord(item));
        view.setViewEnabled(!isMultiSelectMode());
        view.setOnClickListener(() -> onFolderClicked(view));
    }

    protected void onDataChanged() {
        // up to implementing class to decide how to handle this event
        notifyChanged();
    }

    /**
     * Updates the loading flags, then re-resolves the folder filter, which ends in refreshView
     * unless the folder has to be replaced.
     */
    @Override
    public void reloadItems() {
        this.updateEmptyState();
        refreshFolderFilter();
    }

    /**
     * When something is selected, passes a copy of the selected ids to addItemsToAlbum together
     * with the label filter's id, or -1 without a label filter, and returns true; with nothing
     * selected it returns false.
     */
    public boolean deleteSelected() {
        if (this.getSelectedCount() > 0) {
            Vector<Long> selectedIds = new Vector<Long>(this.getSelectedItemIds());
            folderActions.addItemsToAlbum(selectedIds, (ScreenView) (this.view.getResult()), hasLabelFilter() ? this.getLabelFilter().getId(): -1L);
            return true;
        }
        return false;

    }

    /**
     * Hands a copy of the selected ids to postItemsToFamilyHub; nothing happens with an empty
     * selection.
     */
    protected void deleteItems() {
        if (this.getSelectedCount() > 0) {
            Vector<Long> selectedIds = new Vector<Long>(this.getSelectedItemIds());
            deleteActions.postItemsToFamilyHub(selectedIds, this.account, (ScreenView) this.view.getResult());
        }
    }

    /**
     * Needs both a selection and a label filter, since the items are removed from that label.
     */
    protected void deleteLabelItems() {
        if (this.getSelectedCount() > 0 && hasLabelFilter()) {
            Vector<Long> selectedIds = new Vector<Long>(this.getSelectedItemIds());
            labelActions.removeFromLabel(selectedIds, this.getLabelFilter(), (ScreenView) (this.view.getResult()));
        }
    }

    /**
     * Unselectable items count as selected, so with 10 items, 8 selected and 2 unselectable this
     * returns true.
     */
    public boolean isAllSelected() {
        return this.getSelectedCount() + unselectableIds.size() == this.getItemCount();
    }

    @Override
    protected void onMultiSelectEntered() {
        super.onMultiSelectEntered();
        refreshView();
    }

    /**
     * Fills ${MAX_SIZE} in the account's message with the account's maximum item size formatted
     * with the KB, MB and GB unit strings.
     */
    @Override
    protected String getMaxSizeMessage() {
        long maxSize = this.account.getConfig().getMaxItemSize();
        return StringUtils.replaceAll(this.strings.getMessageWithFallback("multiselect_cannot_select_for_size", this.account.getName()),
                "${MAX_SIZE}", StringUtils.formatSize(maxSize,
                        this.strings.getString("accountsettings_unitsKB"),
                        this.strings.getString("accountsettings_unitsMB"),
                        this.strings.getString("accountsettings_unitsGB")));
    }

    /**
     * After the base class selects the item, the account's source provider, when both exist, is
     * told the item changed so its view can be redrawn.
     */
    @Override
    protected void selectItem(ThumbnailView v) {
        super.selectItem(v);
        if (account != null) {
            TableChangeListener cpro = account.getSourceProvider();
            if (cpro != null) {
                cpro.notifyTupleChanged(v.getItem(), getActiveTable());
            }
        }
    }

    /**
     * The ErrorState intent reloads the items without the search text.
     */
    @Override
    public void clearSearchFilter() {
        super.clearSearchFilter();
        intentSubject.onNext(new SelectionState.ErrorState());
    }

    /**
     * Clears every view filter as well as the search text.
     */
    @Override
    protected void resetSearchFilter() {
        super.resetSearchFilter();
        this.viewFilters.clear();
    }

    /**
     * Any active filter counts as searching, which changes the back press handling and the open
     * mode in openItem.
     */
    @Override
    public boolean isSearching() {
        return super.isSearching() ||
                hasLabelFilter() ||
                hasFolderFilter() ||
                hasService() ||
                hasExtensionFilter() ||
                hasFavoriteFilter() ||
                hasSharedFilter() ||
                hasArtistFilter() ||
                hasMediaTypeFilter() ||
                isDefaultLabel() ||
                hasLocalOnlyFilter() ||
                hasAlreadyUploadedFilter();
    }

    protected String getSelectionTitle() {
        return analyticsTracker.getTitle();
    }

    /**
     * The search type handed to the media query with the search text: the search box matches
     * item names.
     */
    protected String getSearchScope() {
        return "NAME";
    }

    /**
     * Adding to folders is not offered for read-only sources.
     */
    protected boolean isAddToFoldersRestricted() {
        return account.isReadOnly();
    }

    /**
     * Select-all rebuilds the selection from the subclass's id list and always reports success,
     * even when some items could not be selected.
     */
    public boolean selectAll() {
        rebuildSelectability();
        return true;
    }

    /**
     * Clears both id lists before deselecting, so items can be selected again.
     */
    @Override
    public void deselectAll() {
        // Both id lists are cleared before the base class clears the selection.
        unselectableIds.clear();
        disabledIds.clear();
        super.deselectAll();
    }

    /**
     * Listeners and their refreshers are created only when missing, so calling this again after
     * tearDown builds fresh ones, while repeated calls before tearDown do nothing.
     */
    protected void subscribeToEvents() {
        if (!initialized) {
            if (metadataListener == null) {
                metadataListener = new MetadataChangeListener(getActiveTable(), account);
                metadataSubscription = new PeriodicRefresher(this::notifyChanged);
                metadataListener.setListener(metadataSubscription);
            }
            GlobalEventBus.register(MetadataBusMessage.class, metadataListener);
            GlobalEventBus.register(MetadataMultipleOperationsBusMessage.class, metadataListener);

            if (foldersListener == null) {
                foldersListener = new FoldersMessageListener();
                foldersSubscription = new PeriodicRefresher(FullSourceViewController.this::refreshFolderFilter);
                foldersListener.setListener(foldersSubscription);
            }
            GlobalEventBus.register(FoldersBusMessage.class, foldersListener);

            if (labelMembershipListener == null) {
                labelMembershipListener = new LabelMembershipListener();
                labelSubscription = new PeriodicRefresher(this::onLabelMembershipChanged);
                labelMembershipListener.setListener(labelSubscription);
            }
            GlobalEventBus.register(LabelMembershipBusMessage.class, labelMembershipListener);

            if (playerStatusListener == null) {
                playerStatusListener = new PlayerStatusListener();
            }

            // TransferJobControl instances do not get item player status reloads; tearDown skips
            // the matching unregister.
            if (!(this instanceof TransferJobControl)) {
                GlobalEventBus.register(
                        ItemPlayer.ItemPlayerStatusChangeMessage.class,
                        playerStatusListener);
            }
            GlobalEventBus.register(ServiceImportStatusChangedMessage.class, this);
            GlobalEventBus.register(RefreshMessage.class, this);
            initialized = true;
        }
    }


    /**
     * Replaces the folder filter's value with the current folder record from the table, or the
     * root folder for id -1 with an empty device name. If the folder is gone it moves to the
     * parent, whose filterByFolder calls back into this method, or clears the folder filter when
     * no parent exists.
     */
    public void refreshFolderFilter() {
        FolderInfo folder = getFolderFilter();
        if (folder != null) {
            ViewFilter filter = viewFilters.getFilter(ViewFilter.ID.FOLDER);

            if (folder.getFolderId() == -1 &&
                    folder.getDeviceName().isEmpty()) {
                filter.setFilterValue(FolderTable.getRootFolder());
            } else {
                filter.setFilterValue(getFolderTable().findFolderById(folder.getFolderId()));
            }

            if (filter.getFilterValue() == null) {
                LogUtils.info("FullSourceViewController", () ->
                        folderNotFoundMessage(folder));
                if (!filterByParentFolder(folder)) {
                    LogUtils.info("FullSourceViewController", () ->
                            "Unable to find a parent for this folder, cancelling filter ");
                    resetFolderFilter();
                }
                // Returns early because the parent or reset path already reloads and refreshes the
                // view.
                return;
            } else {
                // A found folder gets a fresh ancestor map, so later parent lookups follow the
                // current folder tree.
                addFilter(buildFilter(
                        ViewFilter.ID.FOLDER_TREE,
                        new FolderAncestors((FolderInfo) filter.getFilterValue())
                ));
            }
        }
        // The cursor is rebuilt so the redrawn folders reflect the filter just resolved.
        clearCachedCursor();
        refreshView();
    }

    public void refreshView() {
        if (this.view != null) {
            this.view.showFolders(getCachedCursor());
        }
        updateActionBar();
    }

    public void openFolder(FolderItemView folder) {
        LogUtils.debug("FullSourceViewController", () -> FullSourceViewController.folderClickMessage(folder));
        if (!isMultiSelectMode()) {
            filterByFolder(folder.getFolder());
        }
    }

    public void openServiceConnection() {
        if (getService() != null) {
            Map<String, Object> args = new HashMap<String, Object>();
            args.put("SERVICE_NAME_PARAM", getService().getName());
            args.put("PARENT_VIEW_PARAM", Controller.ScreenID.HOME_SCREEN_ID.ordinal());
            messageDisplay.showScreenWithArgs(Controller.ScreenID.SERVICE_VIEW_CONNECTION_SCREEN_ID,
                    (ScreenView)view.getResult(), args);
        }
    }

    /**
     * The dialog has two options; index 1 is preselected when the order is DEFAULT or
     * BY_CREATION_DATE, index 0 otherwise.
     */
    public void showViewOrderDialog() {
        ScreenView activity = (ScreenView) this.view.getResult();
        CharSequence[] options = {
                this.strings.getString("main_screen_view_order_by_date_modified"),
                this.strings.getString("main_screen_view_order_by_date_taken")
        };
        int checkedIndex = getViewOrder() != ThumbnailsGridViewController.ViewOrder.DEFAULT
                && getViewOrder() != ThumbnailsGridViewController.ViewOrder.BY_CREATION_DATE ? 0 : 1;
        ServiceLocator.getDialogManager().showRadioDialog(
                activity,
                this.strings.getString("main_screen_view_order_by_date"),
                options,
                checkedIndex,
                this.strings.getString("dialog_ok"),
                which -> onViewOrderSelected((int) which));
    }

    /**
     * Maps the chosen index to a view order, with any index other than 0 or 1 giving DEFAULT, then
     * reloads the items and rebuilds the sections for the new order.
     */
    private void onViewOrderSelected(int which) {
        // 0: by upload date, 1: by creation date
        setViewOrder(which != 0
                ? which != 1 ? ThumbnailsGridViewController.ViewOrder.DEFAULT
                : ThumbnailsGridViewController.ViewOrder.BY_CREATION_DATE
                : ThumbnailsGridViewController.ViewOrder.BY_UPLOAD_DATE);
        notifyChanged();
        this.view.refreshSectionFactory();
    }

    /**
     * The ItemsSelected intent is routed to applyOperations, which calls the subclass's
     * createOperation.
     */
    public void submitOperation(List<Long> itemIds, Long timestamp) {
        Single.just(new SelectionState.ItemsSelected(itemIds, timestamp))
                .subscribe(intentSubject::onNext, RxUtils.LOG_ERROR);
    }

    /**
     * The ErrorState intent reloads with the new search text through switchMapLoad, dropping any
     * load still running.
     */
    @Override
    public void onSearchQuery(String token) {
        super.onSearchQuery(token);
        intentSubject.onNext(new SelectionState.ErrorState());

    }


    /**
     * A new ThumbnailsProvider is made per bind; disposing the returned subscription stops further
     * thumbnails from reaching this view.
     */
    @Override
    public Disposable bindThumbnail(ThumbnailView thumbnailView, StorageRecord item, ThumbnailView.ThumbnailHandle thumbnailHandle) {
        super.bindThumbnail(thumbnailView, item, thumbnailHandle);

        ThumbnailsProvider thumbnailsProvider = new ThumbnailsProvider(
                this.account.getSyncHandler(),
                this.account.getSource(),
                controller
        );

        Size size = new Size(thumbnailView.getThumbWidth(), thumbnailView.getThumbHeight());

        return thumbnailsProvider
                .observeThumbnailsBySize(item, this.account, useThumbnails(), size)
                .subscribe(p -> onThumbnailLoaded(thumbnailView, thumbnailHandle, p), RxUtils.LOG_ERROR);
    }

    public Observable<FullSourceViewState> getResultsStream() {
        return resultsSubject;
    }

    /**
     * Observes intents on the io scheduler, starts with one EmptyState so the first load needs no
     * outside intent, logs each intent, removes later EmptyState intents and maps the rest to
     * states. replay(1) with autoConnect(0) connects immediately and keeps the last state for any
     * later subscriber.
     */
    private Observable<FullSourceViewState> createResultsStream() {
        return intentSubject.observeOn(Schedulers.io())
                .startWith(new SelectionState.EmptyState())
                .compose(RxLogUtils.logObservable("FSV-Intents"))
                .compose(dispatchTransformer)
                .compose(intentTransformer)
                .replay(1).autoConnect(0);
    }

    protected StorageRecord getItemMetadata(Long item) {
        return MediaMetadataUtils.getItemByKey(item, getActiveTable());
    }

    /**
     * An item matching isUploadStatusSix is also recorded in disabledIds, but is selected either
     * way.
     */
    @Override
    protected void addSelectedItem(Long id) {
        StorageRecord item = getItemMetadata(id);
        if (isUnselectable(item)) {
            this.disabledIds.add(id);
        }
        super.addSelectedItem(id);
    }

    @Override
    protected void removeSelectedItem(Long id) {
        // The Long argument selects Vector.remove(Object), so the id is removed by value rather
        // than by index.
        disabledIds.remove(id);
        super.removeSelectedItem(id);
    }

    /**
     * Builds a list request from every active filter and the search text so the preview can page
     * through the same items the grid shows. The open mode is 1 when nothing is filtered, 2 with a
     * label filter, 3 with a folder filter and -1 for any other search.
     */
    @Override
    protected void openItem(Long itemId) {
        if (itemId == null) {
            LogUtils.error("FullSourceViewController", () -> "Trying to open an item with null id");
            return;
        }
        PreviewHandler opener = new PreviewHandler(this.account, controller);
        ExtensionsFilter extensionsFilter = getExtensionFilter();
        String extensions = extensionsFilter != null ? extensionsFilter.getExtensionsString() : null;
        ListRequestBuilder request = createDataProvider()
                .withSource(getFolderFilter())
                .withLabel(getLabelFilter())
                .withSortType(getService())
                .withFilterText(getMediaTypeFilter())
                .withGroupId(extensions)
                .withIncludeHidden(hasFavoriteFilter())
                .withReversed(hasSharedFilter())
                .withOwnerAndSort(getSearchFilter(), getSearchScope())
                .withSearch(getArtistFilter());
        request.setCurrentItemId(itemId);
        int openMode = -1;
        if (!isSearching()) {
            openMode = 1;
        } else if (hasLabelFilter()) {
            openMode = 2;
        } else if (hasFolderFilter()) {
            openMode = 3;
        }
        opener.showPreview(request, openMode, this.view);
    }

    /**
     * After a refresh the metadata view is active again and the folder refresh indicator is off,
     * then the items reload.
     */
    public void onRefreshFinished() {
        this.view.onMetadataActive(true);
        this.view.onFoldersActive(false);
        notifyDataChanged();
    }

    /**
     * Rebuilds the selection from scratch: every selectable id of the thumbnails source is
     * selected and every id blocked by the size or count limit goes to unselectableIds. Each limit
     * produces at most one toast, however many items it blocked, and other selectability values
     * are skipped.
     */
    public void rebuildSelectability() {
        this.selectedItemIds.clear();
        this.unselectableIds.clear();
        boolean makeUnselectableHackvailable = false;
        boolean makeUnselectableHackMem = false;
        IdList ids = this.getThumbnailsSource();
        for (int i = 0; i < ids.getCount(); ++i) {
            Long itemId = ids.getIdAt(i);
            ItemSelectability selectability = this.getItemSelectability(itemId);
            switch (selectability) {
                case SELECTABLE: {
                    this.selectedItemIds.add(itemId);
                    continue;
                }
                case NOT_SELECTABLE_DUE_TO_MAX_SIZE: {
                    this.unselectableIds.add(itemId);
                    makeUnselectableHackvailable = true;
                    continue;
                }
                case NOT_SELECTABLE_DUE_TO_MAX_ITEMS_COUNT: {
                    this.unselectableIds.add(itemId);
                    makeUnselectableHackMem = true;
                    continue;
                }
                default:
                    break;
            }
        }
        if (makeUnselectableHackvailable) {
            long maxSize = this.account.getConfig().getMaxItemSize();
            String message = StringUtils.replaceAll(this.strings.getMessageWithFallback("multiselect_all_cannot_select_for_size", this.account.getName()),
                    "${MAX_SIZE}", StringUtils.formatSize(maxSize,
                            this.strings.getString("accountsettings_unitsKB"),
                            this.strings.getString("accountsettings_unitsMB"),
                            this.strings.getString("accountsettings_unitsGB")));
            this.messageDisplay.postToast(message);
        }
        if (makeUnselectableHackMem) {
            // The toast reports the customization's maximum selectable item count.
            int maxCount = this.customization.getMaxSelectableItemsCount();
            String message = this.strings.getIndexedMessage("multiselect_max_selectable_items_count_message", maxCount);
            this.messageDisplay.postToast(message);
        }
        this.updateSelectionUi();
        this.notifyChanged();
    }

    /**
     * Unselectable ids are cleared with the selection so isAllSelected starts from zero.
     */
    @Override
    protected void clearSelectedItems() {
        super.clearSelectedItems();
        this.unselectableIds.clear();
    }

    public Table getActiveTable() {
        return account.getActiveTable();
    }

    /**
     * The folder refresh indicator is on only while a folder filter is set; the metadata view is
     * always turned on.
     */
    protected void updateEmptyState() {
        setRefreshingFlag(this.getFolderFilter() != null);
        setSyncEnabled(true);
    }

    /**
     * Reloads the items, then redraws folders from the cached cursor, which is reused unless
     * something cleared it.
     */
    @Override
    protected void notifyDataChanged() {
        notifyChanged();
        if (this.view != null)
            this.view.showFolders(this.getCachedCursor());
        updateActionBar();
    }


}
