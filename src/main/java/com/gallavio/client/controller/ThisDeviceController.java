/*
 * Keeps a device view's per-source rows in line with stored item counts for sources 2048 and 512.
 * Source ids pushed into countSubject by publishCounts, scan results or metadata bus messages are
 * routed by bindCounts to one stream per source. There they are turned into SourceCounts off the
 * emitting thread, paired with an externally supplied Integer stream and rendered by updateView.
 * Bus listeners are added by registerBusListeners or openSelectiveUpload and removed only by
 * unregisterBusListeners, while Rx subscriptions live in disposables until onDestroy.
 */
package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.source.AbstractSource;
import com.gallavio.client.source.MetadataBusMessage;
import com.gallavio.client.source.MetadataMultipleOperationsBusMessage;
import com.gallavio.client.source.scanner.ScanMessage;
import com.gallavio.util.Pair;
import com.gallavio.util.RxUtils;
import com.gallavio.util.StringUtils;
import com.gallavio.util.bus.BusMessage;

import app.screen.ThisDeviceView;
import app.screen.ScreenNavigator;
import app.screen.ScreenView;
import app.sync.refresh.RefreshablePlugin;
import app.sync.refresh.SourceRegistry;

import counts.SourceCounts;

import eventbus.BusListener;
import eventbus.GlobalEventBus;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.subjects.PublishSubject;

import messages.MessageLookup;

public class ThisDeviceController implements ViewLifecycleListener, BusListener {

    private final ThisDeviceView view;
    private final Configuration configuration;

    private final MessageLookup strings;
    private final ScreenNavigator navigator;
    /**
     * Supplies both the protected and unprotected item counts and the background scan run by
     * refresh.
     */
    private final UnprotectedItemsNotifier metadataStore;
    private final SourceRegistry sourceRepository;
    private final RefreshablePlugin securedList;
    private final RefreshablePlugin unsecuredList;
    private final Controller controller;
    /**
     * Holds the count and scan subscriptions so onDestroy can dispose them together.
     */
    private CompositeDisposable disposables = new CompositeDisposable();
    /**
     * A PublishSubject keeps no past values, so only ids pushed after bindCounts subscribes in the
     * constructor are seen.
     */
    private final PublishSubject<Integer> countSubject;

    public ThisDeviceController(
            ThisDeviceView view,
            Controller controller,
            UnprotectedItemsNotifier metadataStore,
            Observable<Integer> securedSource,
            Observable<Integer> unsecuredSource
            ) {
        this.view = view;
        this.controller = controller;
        this.configuration = controller.getConfiguration();
        this.strings = controller.getSourceManager();
        this.navigator = controller.getSyncManager();
        this.metadataStore = metadataStore;
        this.sourceRepository = controller.getConnector();
        // Display names for getSecuredSummary and getUnsecuredSummary come from these two
        // registered sources.
        this.securedList = controller.getConnector().getSourceById(2048);
        this.unsecuredList = controller.getConnector().getSourceById(512);
        this.countSubject = PublishSubject.create();
        // bindCounts runs here, so constructing the controller already queries counts for both
        // sources on the calling thread through the startWith values.
        bindCounts(securedSource, unsecuredSource);
    }

    @Override
    public boolean isPersistent() {
        return true;
    }

    @Override
    public void onViewCreated(ScreenView view) {
    }

    @Override
    public void onDestroy() {
        RxUtils.disposeAndNull(disposables);
    }

    @Override
    public void onPause() {

    }

    public void setAutoUpload(boolean value) {
        // The side menu alert flag is set to value, and listeners are notified even when it did
        // not change.
        if (value) {
            configuration.setSideMenuAlert(true);

        } else {
            configuration.setSideMenuAlert(false);
        }
        configuration.notifyConfigurationChanged();

    }

    public void openSelectiveUpload(RefreshablePlugin source) {
        navigator.showScreenForItem(Controller.ScreenID.SELECTIVE_UPLOAD_SCREEN_ID, source);
        // Each call registers again; unregisterBusListeners is the only removal.
        registerBusListeners();
        view.trackUploadEvent(source.getName());
    }

    public void openWatchfolderSelection() {
        controller.getSyncManager().showScreenById(Controller.ScreenID.WATCHFOLDER_SELECTION_SCREEN_ID);
    }

    private void secureItem(AbstractSource source) {
        // A ScanMessage with count 0 only marks the row as scanning; no recount is requested.
        view.setItemScanning(source.getId(), true);
    }

    private void unsecureItem(AbstractSource source) {
        view.setItemScanning(source.getId(), false);
        // Pushing the id triggers a recount of that source's row once scanning stops.
        countSubject.onNext(source.getId());
    }

    /**
     * Both update handlers pass the pair straight to updateView, so the pairing order in
     * bindCounts does not change rendering.
     */
    private void onSecuredUpdate(Pair<Integer, SourceCounts> pair) throws Exception {
        updateView(pair.getFirst(), pair.getSecond());
    }

    private void onUnsecuredUpdate(Pair<Integer, SourceCounts> pair) throws Exception {
        updateView(pair.getFirst(), pair.getSecond());
    }

    private SourceCounts toCountState(Integer id) {
        // Makes two metadata store queries per call, countPendingUploads then countUnsecured, both
        // looked up by the same source id.
        SourceCounts counts = SourceCounts.of(id , countPendingUploads(id), countUnsecured(id));
        return counts;
    }

    private static boolean isSecuredCount(Integer id) throws Exception {
        return id == 2048;
    }

    private static boolean isUnsecuredCount(Integer source) throws Exception {
        return source == 512;
    }

    private void bindCounts(Observable<Integer> securedSource, Observable<Integer> unsecuredSource) {
        // Both streams subscribe to one shared upstream and each keeps only its own id.
        Observable<Integer> counts = countSubject.share();
        // observeOn moves the map, which queries storage, onto the io scheduler. startWith gives
        // an initial state so combineLatest can emit as soon as the external stream does, and
        // distinctUntilChanged drops a state equal to the previous one.
        Observable<SourceCounts> securedCounts = counts.observeOn(io.reactivex.schedulers.Schedulers.io())
                .filter(ThisDeviceController::isSecuredCount)
                .map(this::toCountState)
                .startWith(toCountState(2048))
                .distinctUntilChanged();
        Observable<SourceCounts> unsecuredCounts = counts.observeOn(io.reactivex.schedulers.Schedulers.io())
                .filter(ThisDeviceController::isUnsecuredCount)
                .map(this::toCountState)
                .startWith(toCountState(512))
                .distinctUntilChanged();
        // combineLatest emits a Pair of the latest external Integer and latest SourceCounts
        // whenever either side changes; errors are logged and end that subscription.
        disposables.add(Observable.combineLatest(
                unsecuredSource,
                unsecuredCounts,
                Pair::new)
                .subscribe(
                this::onSecuredUpdate,
                RxUtils.LOG_ERROR
        ));
        disposables.add(Observable.combineLatest(securedSource,
                securedCounts,
                Pair::new)
                .subscribe(
                this::onUnsecuredUpdate,
                RxUtils.LOG_ERROR
        ));
    }


    public void refresh() {
        // Runs the unprotected-item scan on the io scheduler and ignores its result; errors are
        // only logged.
        disposables.add(metadataStore.scanUnprotectedItems()
                .subscribeOn(
                        io.reactivex.schedulers.Schedulers.io()
                )
                .subscribe(
                        RxUtils.EMPTY_ACTION,
                        RxUtils.LOG_ERROR
                )
        );
    }

    public String getUnsecuredTitle() {
        return strings.getString("thisDevice_header_title_unsecured");
    }

    public void registerBusListeners() {
        GlobalEventBus.register(ScanMessage.class, this);
        GlobalEventBus.register(MetadataBusMessage.class, this);
        GlobalEventBus.register(MetadataMultipleOperationsBusMessage.class, this);

    }

    /**
     * count is the external Integer from the pair and is unboxed, so it must not be null. Example:
     * count 3 shows the pending-uploads message with 3, while count 0 with secured 5 and unsecured
     * 0 shows the fully secured summary with the source name and 5.
     */
    protected void updateView(Integer count, SourceCounts state) {
        int id = state.getSourceId();
        int secured = state.getSecuredCount();
        int unsecured = state.getUnsecuredCount();
        String itemDescription;
        if (count > 0) {
            itemDescription = strings.getIndexedMessage("thisDevice_body_source_pending_uploads", count);
        } else {
            itemDescription = buildSourceSummary(id, secured, unsecured);
        }

        view.setItemText(id, itemDescription);
        // The row count, unsecured flag and state all use the unsecured count; the state also
        // takes whether anything is secured.
        view.setItemCount(id, unsecured);
        view.setItemUnsecured(id, unsecured > 0);
        view.setItemState(id, secured > 0, unsecured > 0);
    }

    @Override
    public void onMessage(BusMessage busMessage) {
        if (busMessage instanceof ScanMessage) {
            ScanMessage scanMessage = (ScanMessage) busMessage;
            // Only counts 0 and 1 are acted on; any other ScanMessage count is ignored.
            if (scanMessage.getCount() == 0) {
                secureItem(scanMessage.getResult());
            } else if (scanMessage.getCount() == 1) {
                unsecureItem(scanMessage.getResult());
            }
        } else if (busMessage instanceof MetadataBusMessage) {
            MetadataBusMessage metadataMessage = (MetadataBusMessage) busMessage;
            if(metadataMessage.getSource() instanceof AbstractSource) {
                // Reference comparison: only messages for the source's own metadata table object
                // trigger a recount, and other sources or tables are ignored.
                if(((AbstractSource)metadataMessage.getSource()).getMetadataTable() == metadataMessage.getTable()){
                    countSubject.onNext(metadataMessage.getSource().getId());
                }
            }
        }  else if (busMessage instanceof MetadataMultipleOperationsBusMessage) {
            MetadataMultipleOperationsBusMessage metadataMessage = (MetadataMultipleOperationsBusMessage) busMessage;
            // Only the first contained message is dispatched, recursively; an empty list is
            // ignored.
            if(!metadataMessage.getMessages().isEmpty()){
                this.onMessage(metadataMessage.getMessages().get(0));
            }
        }


    }

    public String getSecuredMessage() {
        return strings.getString("thisDevice_header_message_secured");
    }

    public String getUnsecuredMessage() {
        return strings.getString("thisDevice_header_message_unsecured");
    }

    public String getSecuredTitle() {
        return strings.getString("thisDevice_header_title_secured");
    }

    public String getSecureTitle() {
        return controller.getSourceManager().getString("thisdevice_secure_title");
    }

    public int countPendingUploads(int source) {
        AbstractSource sourceById = controller.getConnector().getSyncSource(source);
        int itemsToUpload = metadataStore.countUnprotectedItems(sourceById);
        return itemsToUpload;
    }

    /**
     * Each check assigns independently and the last matching one wins. Example: secured 0 and
     * unsecured 4 gives the none-secured advice, and secured 3 with unsecured 2 gives the secure
     * advice with 3. Negative counts match no check and null is returned.
     */
    protected String buildSourceSummary(int source, int secured, int unsecured) {
        String summary = null;
        if (secured == 0 && unsecured == 0) {
            summary = strings.getString("thisDevice_body_source_advice_none_found_to_secured");
        }
        if (secured == 0 && unsecured > 0) {
            summary = strings.getString("thisDevice_body_source_advice_none_secured");
        }
        if (secured == 1 && unsecured == 0) {
            summary = strings.getIndexedMessage("thisDevice_body_source_full_secured"
                    , sourceRepository.getSyncSource(source).getName(), 1);
            summary = StringUtils.replace(summary, "${N}", String.valueOf(secured));
        }
        if (secured > 0 && unsecured == 0) {
            summary = strings.getIndexedMessage(
                    "thisDevice_body_source_full_secured"
                    , sourceRepository.getSyncSource(source).getName(), secured);
        }
        if (secured > 0 && unsecured > 0) {
            summary = strings.getIndexedMessage("thisDevice_body_source_advice_secure", secured);
        }
        return summary;
    }

    public String getSecuredSummary() {
        return securedList.getDisplayName();
    }

    public String getUnsecuredSummary() {
        return unsecuredList.getDisplayName();
    }

    /**
     * Returns the localised advice for the given number of unsecured items.
     */
    public String getUnsecureAdvice(int howMany) {
        return strings.getIndexedMessage("thisDevice_body_source_advice_unsecure", howMany);
    }

    /**
     * Returns the metadata store's protected-item count for the sync source with id i.
     */
    public int countUnsecured(int i) {
        AbstractSource source = controller.getConnector().getSyncSource(i);
        return metadataStore.countProtectedItems(source);
    }

    public boolean isAutoUploadEnabled() {
        // Reports the configuration's unprotected-items flag, not the side menu alert written by
        // setAutoUpload.
        return configuration.isUnprotectedItemsPresent();
    }


    public   void publishCounts(){
        // Pushes both ids so each stream recomputes; distinctUntilChanged suppresses a repaint
        // when nothing changed.
        for (int i :new int[]{2048, 512}) {
            countSubject.onNext(i);
        }
    }

    public void unregisterBusListeners() {
        GlobalEventBus.unregister(ScanMessage.class, this);
        GlobalEventBus.unregister(MetadataBusMessage.class, this);
        GlobalEventBus.unregister(MetadataMultipleOperationsBusMessage.class, this);
    }
}
