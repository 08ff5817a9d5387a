/*
 * Drives a label list screen. It queries the source for labels on an I/O thread, hands the cursor
 * to the view on the main thread and keeps an empty-state placeholder in step with the row count.
 * It forwards label actions to a LabelActionsHandler presenter. The constructor sets up three
 * reload paths that all end in loadLabels: label table changes, label-membership bus messages and
 * metadata bus messages, each passing through a PeriodicRefresher. It also subscribes itself for
 * label-change, label and refresh messages. Query parameters are fields read on every load, so
 * setters and the with/as builders take effect on the next loadLabels. dispose must be called to
 * unsubscribe from the global bus and the shared label table and to stop the refreshers.
 */
package com.gallavio.client.controller;

import android.content.Intent;

import app.platform.ServiceLocator;
import app.screen.ScreenView;

import com.gallavio.client.engine.RefreshMessage;
import com.gallavio.client.services.ExternalServiceHandler;
import com.gallavio.client.services.ExternalServicesStore;
import com.gallavio.client.source.AbstractSource;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.LabelMembershipBusMessage;
import com.gallavio.client.source.Labels;
import com.gallavio.client.source.LabelsBusMessage;
import com.gallavio.client.source.MetadataBusMessage;
import com.gallavio.client.source.MetadataMultipleOperationsBusMessage;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.client.storage.TableListener;
import com.gallavio.client.ui.view.LabelActionsView;
import com.gallavio.util.LogUtils;
import com.gallavio.util.StringUtils;
import com.gallavio.util.bus.BusMessage;

import callbacks.Callback;
import common.Optional;

import io.reactivex.Observable;

import schedulers.MainThreadScheduler;

import messages.MessageLookup;

import ui.SelectionMode;

import schedulers.AppSchedulers;

import eventbus.BusListener;
import eventbus.GlobalEventBus;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;

public class LabelsViewController implements BusListener, LabelMenuListener {

    private static final String TAG_LOG = "LabelsViewController";

    /**
     * Row count of the last loaded cursor, 0 before the first load or after a null cursor;
     * isEmptyStateVisible reads it.
     */
    protected int itemCount;

    protected SelectionMode view;
    protected ScreenView host;
    private LabelsStorageListener storageListener;
    private MetadataChangeListener labelsLoader;
    protected AbstractSource source;
    protected LabelActionsHandler presenter;
    private Controller controller;
    protected MessageLookup strings;
    private String[] columns;
    private String searchText;
    private LinkedHashMap<String, Boolean> sortFields;
    private boolean pickerMode = false;
    /**
     * Wrapped so that picker results and activity results are skipped when no callback was given.
     */
    private final Optional<LabelCallback> activityResults;
    /**
     * Each refresher wraps one reload path and is stopped and nulled in dispose.
     */
    private PeriodicRefresher stateSubscription;
    private PeriodicRefresher reloadTask;
    private PeriodicRefresher refreshSubscription;
    private LabelMembershipListener subscriptions;
    private LabelSelectionListener listener;
    /**
     * -1 until setParentId is called; the value is passed unchanged to source.query.
     */
    private long parentId = -1;

    public interface LabelSelectionListener {
        void onLabelSelected(Label label, boolean checked);

        boolean startMultiselect(Label label);
    }

    /**
     * The single sort field replaces the default ordering by name.
     */
    public LabelsViewController(SelectionMode view, AbstractSource source,
            Controller controller, Object host, String[] columns, String sortField, boolean sortAscending, LabelCallback activityResults) {
        this(view, source, controller, host, columns, activityResults);
        LinkedHashMap<String, Boolean> sortFields = new LinkedHashMap<>();
        sortFields.put(sortField, sortAscending);
        withSortFields(sortFields);
    }

    public LabelsViewController(SelectionMode view, AbstractSource source,
            Controller controller, Object host, String[] columns, LinkedHashMap<String, Boolean> sortFields, LabelCallback labelPickCallback) {
        this(view, source, controller, host, columns, labelPickCallback);
        withSortFields(sortFields);
    }
    public LabelsViewController(SelectionMode view, AbstractSource source,
                                Controller controller, Object host, String[] columns, LabelCallback activityResults) {
        this.view = view;
        this.source = source;
        this.controller = controller;
        strings = controller.getSourceManager();
        this.host = (ScreenView) host;
        this.activityResults = Optional.ofNullable(activityResults);
        // createPresenter runs here, after host is set but before columns and sortFields are
        // assigned, so an override must not rely on those fields.
        presenter = createPresenter(source, controller);
        this.columns = columns;
        this.sortFields = new LinkedHashMap<>();
        // Default ordering is by name ascending; the other two constructors replace it through
        // withSortFields.
        this.sortFields.put("name", true);
        subscriptions = new LabelMembershipListener();
        refreshSubscription = new PeriodicRefresher(() -> loadLabels());
        subscriptions.setListener(refreshSubscription);
        reloadTask = new PeriodicRefresher(this::onStorageChanged);
        storageListener = new LabelsStorageListener();
        // Registers on the shared labels table through the Controller singleton rather than the
        // passed controller; dispose removes the same listener the same way.
        Controller.getInstance().getLabels().getLabelsTable().addListener(storageListener);
        labelsLoader = new MetadataChangeListener(source.getActiveTable(), source);
        stateSubscription = new PeriodicRefresher(this::onSourceChanged);
        labelsLoader.setListener(stateSubscription);
        registerBusListeners();
    }

    private void onSourceChanged() {
        loadLabels();
    }

    private void onStorageChanged() {
        loadLabels();
    }

    private void notifyMergeConfirmed(Callback<Boolean> onResult, List labels, Long keepLabel) {
        if (onResult != null) {
            // The caller is told true before the presenter removes the merged labels, keeping the
            // one with keepLabel's GUID.
            onResult.accept(true);
        }
        presenter.removeItems(labels, keepLabel);

    }

    private static void notifyMergeCancelled(Callback<Boolean> onResult) {
        if (onResult != null) {
            onResult.accept(false);
        }
    }

    private static void deliverActivityResult(int requestCode, int resultCode, Intent data, LabelCallback callback) {
        callback.onActivityResult(requestCode, resultCode, data);
    }

    private static void deliverLabelSelected(Label label, LabelCallback callback) {
        callback.onLabelSelected(label);
    }

    private com.gallavio.client.storage.RecordCursor queryLabels() throws Exception {
        // Runs on the I/O scheduler from loadLabels and reads the current query fields at that
        // moment.
        return source.query(columns, sortFields, searchText, pickerMode, parentId);
    }

    private void onLabelsLoaded(com.gallavio.client.storage.RecordCursor cursor) throws Exception {
        // Runs on the main thread; the count is stored before updateEmptyState so the placeholder
        // reflects the new result.
        itemCount = cursor != null ? cursor.getCount() : 0;
        view.setStorage(cursor);
        updateEmptyState();
    }

    private static void onLoadError(Throwable ex) throws Exception {
        LogUtils.error(TAG_LOG, () -> updateErrorMessage(), ex);
    }
    private void registerBusListeners() {
        GlobalEventBus.subscribe(ExternalServiceHandler.LabelChangeMessage.class, this);
        GlobalEventBus.subscribe(LabelsBusMessage.class, this);
        GlobalEventBus.subscribe(LabelMembershipBusMessage.class, subscriptions);
        GlobalEventBus.subscribe(MetadataBusMessage.class, labelsLoader);
        GlobalEventBus.subscribe(MetadataMultipleOperationsBusMessage.class, labelsLoader);
        GlobalEventBus.subscribe(RefreshMessage.class, this);
    }

    private void setPickerMode(boolean mode) {
        pickerMode = mode;
    }

    private void unregisterBusListeners() {
        GlobalEventBus.unsubscribe(ExternalServiceHandler.LabelChangeMessage.class, this);
        GlobalEventBus.unsubscribe(LabelsBusMessage.class, this);
        GlobalEventBus.unsubscribe(LabelMembershipBusMessage.class, subscriptions);
        GlobalEventBus.unsubscribe(MetadataBusMessage.class, labelsLoader);
        GlobalEventBus.unsubscribe(MetadataMultipleOperationsBusMessage.class, labelsLoader);
        GlobalEventBus.unsubscribe(RefreshMessage.class, this);
    }

    public String getEmptyTitle() {
        // The picker variant of the title is used while the view is in selection mode.
        return view.isSelectionMode() ?
                strings.getPairMessage("label_picker_empty_title", source.getName()) :
                strings.getPairMessage("labels_empty_title", source.getName());
    }

    /** The empty-state text, shown under the empty title. */
    public String getEmptyText() {
        return strings.getPairMessage("labels_empty_description", source.getName());
    }

    /** Icon of a selected label; none unless a subclass gives one. */
    public int getIconResId() {
        return 0;
    }

    /** Icon of an empty label; none unless a subclass gives one. */
    public int getEmptyIconResId() {
        return 0;
    }

    public String getSearchText() {
        return searchText;
    }

    public int getLabelCount() {
        // The placeholder value is cast to Integer, so it must hold one for this source's id.
        return (Integer) Controller.getInstance().getCustomization()
                .getLabelsPlaceholderFor(source.getId()).getValue();
    }

    public String getLoadingText() {
        return strings.getMessage("loading_string");
    }

    public void refresh() {
        updateEmptyState();
        loadLabels();
    }

    public boolean isEmptyStateVisible() {
        // The placeholder needs both conditions: no loaded rows and label refresh supported by the
        // refresh trigger.
        boolean isEmpty = itemCount == 0;
        boolean refreshSupported = controller.getRefreshTrigger().isLabelsSupported();
        return isEmpty && refreshSupported;
    }

    public boolean canSelect(AbstractSource source,
                             ExternalServicesStore store,
                             boolean userAction) {
        return MailServiceChecker.isMailAvailable(source.getId(), store, userAction);
    }

    @Override
    public void onMessage(BusMessage message) {
        // A label-change message reloads only when it reports a change. A labels message updates
        // the placeholder and reloads, so the placeholder is set again once the load finishes. A
        // refresh message only updates the placeholder, and other types are ignored.
        if (message instanceof ExternalServiceHandler.LabelChangeMessage) {
            ExternalServiceHandler.LabelChangeMessage labelChange = (ExternalServiceHandler.LabelChangeMessage) message;
            if (labelChange.isChanged()) {
                loadLabels();
            }
        } else if (message instanceof LabelsBusMessage) {
            updateEmptyState();
            loadLabels();
        } else if (message instanceof RefreshMessage) {
            updateEmptyState();
        }
    }

    public String getTitle() {
        return view.isSelectionMode() ?
                strings.getPairMessage("label_picker_empty_text",
                        source.getName()) :
                strings.getPairMessage("labels_empty_text",
                        source.getName());
    }

    /**
     * Returns false without a dialog when fewer than two ids are given, with an error passed to
     * onError, or when offline, which shows a toast. Otherwise it returns true once the
     * confirmation dialog is shown, before the user answers.
     */
    public boolean mergeLabels(List<Long> labelIds, Callback<Boolean> onResult,
            Callback<String> onError) {
        if (labelIds.size() < 2) {
            onError.accept(Controller.getInstance().getSourceManager().getMessage("dialog_merge_error_please_select_multiple"));
            return false;
        }
        if (!Controller.getInstance().getSyncManager().isConnectedOrToast()) {
            return false;
        }

        Labels labels = new Labels();
        List guids = new ArrayList(labelIds.size());
        Long firstLabelGUID = null;
        String firstLabelName = null;
        // Label GUIDs are parsed as longs, and ids whose GUID is not numeric are skipped with a
        // warning. The first label with a non-empty name becomes the one kept. For ids [7, 9]
        // where 7 is unnamed with GUID "100" and 9 is "Trips" with GUID "200", guids is [100,
        // 200], 200 is kept and the warning names "Trips".
        for (long id : labelIds) {
            try {
                Label label = labels.getLabel(id);
                long labelGuid = Long.valueOf(label.getGuid());
                if (firstLabelGUID == null && StringUtils.isNotEmpty(label.getName())) {
                    firstLabelGUID = labelGuid;
                    firstLabelName = label.getName();
                }
                guids.add(labelGuid);
            } catch (NumberFormatException e) {
                LogUtils.warn(TAG_LOG, "unable to convert guid to long");
            }
        }
        // A one-element array lets the dialog lambda capture a value that is still reassigned on
        // the next lines, which a plain local could not.
        Long[] mergeLabel = new Long[]{firstLabelGUID};

        if (mergeLabel[0] == null) {
            // When no label has a name, the first parsed GUID is kept and the unnamed warning is
            // shown.
            mergeLabel[0] = (Long) guids.get(0);
        }

        MessageLookup sourceManager = Controller.getInstance().getSourceManager();
        String warningText = firstLabelName == null ?
                sourceManager.getMessage("dialog_confirm_merge_all_unnamed") :
                sourceManager.getMessage("dialog_confirm_merge_with_name").replace("${NAME}", firstLabelName);
        String yesText = sourceManager.getMessage("dialog_confirm_merge_yes");
        String noText = sourceManager.getMessage("dialog_confirm_merge_no");
        ServiceLocator.getDialogManager().showTwoButtonDialog(host, null, warningText, yesText,
                () -> notifyMergeConfirmed(onResult, guids, mergeLabel[0]), noText,
                () -> notifyMergeCancelled(onResult));

        return true;
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        activityResults.ifPresent(callback -> deliverActivityResult(requestCode, resultCode, data, callback));
    }

    public void dispose() {
        // Unsubscribes first so no new bus messages arrive. The refreshers are then stopped and
        // nulled, so storage callbacks that still arrive reach the null checks in
        // LabelsStorageListener and do nothing.
        unregisterBusListeners();
        subscriptions.setListener(null);
        if (refreshSubscription != null) {
            refreshSubscription.stop();
            refreshSubscription = null;
        }
        Controller.getInstance().getLabels().getLabelsTable().removeListener(storageListener);
        if (reloadTask != null) {
            reloadTask.stop();
            reloadTask = null;
        }
        labelsLoader.setListener(null);
        if (stateSubscription != null) {
            stateSubscription.stop();
            stateSubscription = null;
        }
    }

    public void selectLabel(Label label) {
        // Selecting a single label reports it to the listener as unchecked.
        setLabelSelected(label, false);
    }

    public void setLabelSelected(Label label, boolean checked) {
        if (listener != null) {
            listener.onLabelSelected(label, checked);
        }
    }

    public boolean isLabelSelected(Label label) {
        // Asks the listener whether to start multi-select for the label; without a listener the
        // answer is false.
        return listener != null ? listener.startMultiselect(label) : false;
    }

    public void editLabel(Label label) {
        presenter.publishLabelWithAccount(label);
    }

    public void moveLabel(Long itemId, Label label) {
        presenter.moveItemToLabel(itemId, label);
    }

    public void setListener(LabelSelectionListener listener) {
        this.listener = listener;
    }

    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

    @Override
    public boolean isPersistent() {
        return true;
    }

    @Override
    public void onRenameLabel(Label label) {
        // Offline the action is silently skipped. The view must be a LabelActionsView here and in
        // the other connection-gated actions, or the cast fails.
        if (LabelActionsHandler.hasConnection()) {
            ((LabelActionsView) view).promptLabelName(label);
        }
    }

    public void loadLabels() {
        // The query runs on the I/O scheduler and results are delivered on the main thread. Errors
        // are only logged, leaving the view and itemCount as they were.
        Observable.fromCallable(this::queryLabels)
                .subscribeOn(AppSchedulers.io())
                .observeOn(MainThreadScheduler.get())
                .subscribe(cursor -> onLabelsLoaded(cursor), ex -> onLoadError(ex));
    }

    @Override
    public void onAddToLabel(Label label) {
        if (LabelActionsHandler.hasConnection()) {
            ((LabelActionsView) view).launchPickItem(label, LabelActionsView.LaunchPickItemOptions.ADDTO);
        }
    }

    protected void updateEmptyState() {
        // The placeholder shows while the empty state is visible.
        view.setPlaceholderVisible(isEmptyStateVisible());
    }

    @Override
    public void onSetLabelCover(Label label) {
        if (LabelActionsHandler.hasConnection()) {
            ((LabelActionsView) view).launchPickItem(label, LabelActionsView.LaunchPickItemOptions.SETCOVER);
        }
    }

    public LabelsViewController asPicker() {
        // Picker mode is passed to every later query until the controller is discarded, since
        // nothing resets it.
        setPickerMode(true);
        return this;
    }

    @Override
    public void onLabelOptions(Label label) {
        presenter.showLabelOptions(label);
    }

    public LabelsViewController withSearchText(String searchText) {
        setSearchText(searchText);
        return this;
    }

    @Override
    public void onLabelPicked(Label label) {
        if (LabelActionsHandler.hasConnection()) {
            // A picked label reaches the callback only when online and when a callback was given.
            activityResults.ifPresent(callback -> deliverLabelSelected(label, callback));
        }
    }

    public LabelsViewController withSortFields(LinkedHashMap<String, Boolean> sortFields) {
        // Stores the caller's map itself, so later changes to it also apply to the next query.
        this.sortFields = sortFields;
        return this;
    }

    @Override
    public void onShareLabel(Label label) {
        presenter.shareLabel(label);
    }

    @Override
    public void onDeleteLabel(Label label) {
        presenter.confirmDeleteLabel(label, null);
    }

    @Override
    public void onRemoveShare(Label label) {
        presenter.removeSharedLabel(label);
    }

    public void applyLabels(Vector<Long> ids, Label label, boolean value) {
        presenter.addItems(ids, label, value);
    }

    protected LabelActionsHandler createPresenter(AbstractSource source, Controller controller) {
        // The presenter gets the host stored by the constructor; subclasses override this to
        // supply their own handler.
        return new LabelActionsHandler(controller, source, host);
    }

    public void setParentId(long id) {
        parentId = id;
    }

    public String getLabelItemsSummary(Label label) {
        return label.getLabelItemsAndState(strings);
    }

    public String getItemCountOfSourceText() {
        // Null unless a subclass supplies a text.
        return null;
    }

    public int getItemCountOfSource() {
        return (Integer) controller.getCustomization()
                .getItemsPlaceholderFor(source.getId()).getValue();
    }

    private static String updateErrorMessage() {
        return "error updating labels";
    }

    /**
     * Every kind of change to the labels table funnels into the same reloadTask signal, whose
     * refresher ends in loadLabels. The null checks make callbacks after dispose harmless.
     */
    class LabelsStorageListener implements TableListener {
        @Override
        public void onDeleted(Object id) {
            if (reloadTask != null) {
                reloadTask.onFoldersChanged();
            }
        }

        @Override
        public void onCleared() {
            if (reloadTask != null) {
                reloadTask.onFoldersChanged();
            }
        }

        @Override
        public void onBatchExecuted(List<Table.TableOperation> operations) {
            if (reloadTask != null) {
                reloadTask.onFoldersChanged();
            }
        }

        @Override
        public void onInserted(StorageRecord item) {
            if (reloadTask != null) {
                reloadTask.onFoldersChanged();
            }
        }

        @Override
        public void onUpdated(StorageRecord item) {
            if (reloadTask != null) {
                reloadTask.onFoldersChanged();
            }
        }
    }
}
