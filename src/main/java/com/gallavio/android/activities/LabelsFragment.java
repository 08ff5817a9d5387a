/*
 * Shows a source's labels in a RecyclerView, as a list or a grid, configured from fragment
 * arguments, and routes user actions through a LabelsViewController presenter. onCreate resolves
 * the controller, the source and the presenter. onCreateView then builds the list, the adapter and
 * the placeholders, after which the presenter pushes cursors back through setStorage and drives
 * loading visibility and label callbacks. Creating, renaming, cover setting and adding items go
 * through a name dialog or the AndroidPickItemsFromSource activity, with pendingLabel holding the
 * target label across that round trip and across state saving. A support action mode adds
 * multiselect and merging, and taps can be handed to a host activity or target fragment that
 * listens for picked labels instead of opening the label.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.family.ViewFactories;
import app.montage.MontagePlayer;
import app.platform.ServiceLocator;
import app.screen.ErrorView;
import app.screen.LabelListener;
import app.screen.MainView;
import app.screen.ProgressView;
import app.screen.ScreenView;

import adapter.BaseLabelsAdapter;

import cast.ui.CastMenuHelper;

import callbacks.Callback;

import com.gallavio.analytics.constants.Event;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.JITTipsController;
import com.gallavio.android.ViewUtils;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.LabelCallback;
import com.gallavio.client.controller.LabelsViewController;
import com.gallavio.client.services.ExternalServicesStore;
import com.gallavio.client.source.AbstractSource;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;
import com.gallavio.client.storage.RecordCursor;
import com.gallavio.client.ui.view.LabelActionsView;
import com.gallavio.util.Log;
import com.gallavio.zefiro.R;

import analytics.monitor.AnalyticsFlusher;

import android.AndroidDataUtils;

import storage.SqlCursor;

import messages.MessageLookup;

import app.analytics.AnalyticsHolder;

import ui.SelectionMode;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * A Fragment showing labels
 */
public class LabelsFragment extends BaseFragment implements SelectionMode, LabelActionsView, LabelsViewController.LabelSelectionListener, ErrorView, ProgressView, AnalyticsFlusher {

    /**
     * Also used as the prefix of the saved-state key for pendingLabel, so the full key is this tag
     * followed by the parameter name.
     */
    private static final String TAG_LOG = "LabelsFragment";
    private static final String STATE_PARAM_LABEL_ID_FOR_PICK_ACTION = "STATE_PARAM_LABEL_ID_FOR_PICK_ACTION";

    protected Controller controller;
    protected AbstractSource source;
    protected LabelsViewController presenter;
    protected RecyclerView list;
    protected ExternalServicesStore services;
    /**
     * Starts from the EXTRA_IS_LABEL_PICKER argument and is forced to true by notifyTargetPicked
     * once a listener receives a label. That makes isSelectionMode true, so onLabelSelected stops
     * opening labels itself; onDetach resets it.
     */
    protected boolean isLabelPicker = false;

    private ViewGroup loadingView;
    private ViewGroup emptyView;
    private BaseLabelsAdapter adapter;
    /**
     * Raw origin strings from the EXTRA_LABELS_VIEW_ORIGINS argument. They are passed to the
     * presenter and checked by hasDefaultOrigin to decide whether the create menu is offered.
     */
    private String[] labelOrigins;

    /**
     * Label targeted by the picker activity currently open. It is set in launchPickItem, read in
     * onActivityResult, cleared afterwards, and kept across recreation through onSaveInstanceState
     * and onViewStateRestored.
     */
    private Label pendingLabel = null;
    /**
     * Non-null only while the multiselect action mode is shown. The callback's onDestroyActionMode
     * resets it, and isActionModeActive relies on it.
     */
    private ActionMode actionMode;
    /**
     * Re-evaluates the empty placeholder whenever the adapter reports a full data change. It is
     * registered in setupList and unregistered in onDestroy.
     */
    private RecyclerView.AdapterDataObserver adapterObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            updateEmptyVisibility();
        }
    };
    /**
     * Pixel size of the search suggestion thumbnail dimension, read in onCreate. It is the
     * fallback minimum cell width when no EXTRA_LAYOUT_MIN_CELL_SIZE argument is given.
     */
    private int thumbnailSize;
    private View.OnLayoutChangeListener layoutChangeListener;

    /**
     * Recomputes the number of grid columns from the current width of the list.
     */
    private void adjustGridSpanCount() {
        // Only grid layouts have a span count; for LIST or a missing type this returns without
        // touching the layout manager.
        if (!"GRID".equals(getArguments().getString("EXTRA_LAYOUT_TYPE"))) {
            return;
        }
        final GridLayoutManager layoutManager = (GridLayoutManager) list.getLayoutManager();
        // Posted so the width is read after the current layout pass has given the manager its new
        // size.
        list.post(new Runnable() {
            @Override
            public void run() {
                layoutManager.setSpanCount(columnsFor(layoutManager.getWidth()));
            }
        });
    }

    private int columnsFor(int totalSizePx) {
        // Integer division gives the number of whole minimum-size cells that fit, with at least
        // one column. For example, a width of 1080 px with a 200 px minimum gives 5 columns, while
        // a width of 150 px gives 0, which is raised to 1.
        return Math.max(1, totalSizePx / getMinCellSize());
    }

    /**
     * Builds the action-mode callback for multiselect: it inflates the merge menu, asks the
     * presenter to merge the selected label ids when that item is clicked, and clears the
     * selection when the mode ends.
     */
    private ActionMode.Callback createMultiselectCallback() {
        return new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.labels_multiselect_menu, menu);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false tells the action mode that the menu was not changed on prepare.
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Runs on every exit from the mode, whether from a merge, the back button or an
                // empty selection, so the adapter never keeps a stale selection and actionMode
                // goes back to null.
                adapter.clearSelection();
                actionMode = null;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                if (item.getItemId() != R.id.menu_merge_labels) {
                    // Returning false for any other item lets it be handled elsewhere.
                    return false;
                }
                return onMergeRequested(mode);
            }

            protected boolean onMergeRequested(ActionMode mode) {
                Callback<String> onMessage = msg -> onMessage(msg);
                Callback<Boolean> onFinish = success -> onMergeFinished(success);
                // The return value of mergeLabels tells the action mode whether the click was
                // consumed. The result arrives later through onFinish, and any message through
                // onMessage.
                return presenter.mergeLabels(adapter.getSelectedIds(), onFinish, onMessage);
            }

            private void onMessage(String message) {
                showMessage(message);
            }

            private void onMergeFinished(Boolean success) {
                // Finishing the mode on success triggers onDestroyActionMode, which clears the
                // selection; on failure the mode stays open so the selection can be retried.
                if (success && actionMode != null) {
                    actionMode.finish();
                }
            }
        };
    }

    private int getMinCellSize() {
        // Reads the EXTRA_LAYOUT_MIN_CELL_SIZE argument, falling back to thumbnailSize when it is
        // absent.
        return getArguments().getInt("EXTRA_LAYOUT_MIN_CELL_SIZE", thumbnailSize);
    }

    /**
     * Returns true as soon as any entry parses to Labels.Origin.DEFAULT; entries that fail to
     * parse are ignored rather than aborting the scan.
     */
    private boolean hasDefaultOrigin(String[] origins) {
        boolean hasDefaultOrigin = false;
        for (String origin : origins) {
            try {
                Labels.Origin labelOrigin = Labels.Origin.from(origin);
                if (labelOrigin.equals(Labels.Origin.DEFAULT)) {
                    hasDefaultOrigin = true;
                    break;
                }
            } catch (Labels.Origin.InvalidOriginException e) {
                // unknown origins are skipped
            }
        }
        return hasDefaultOrigin;
    }

    private void showEmptyPlaceholder(ViewGroup emptyView) {
        // Inflates the large placeholder layout into the empty container, then fills its texts and
        // image from the presenter.
        View.inflate(getHostActivity(),
                R.layout.vwsourceviewplaceholderbig,
                emptyView);
        TextView title = (TextView) emptyView.findViewById(R.id.sourceviewplaceholder_lblTitle);
        TextView placeholder = (TextView) emptyView.findViewById(R.id.sourceviewplaceholder_lblPlaceholder);
        TextView placeholderExtra = (TextView) emptyView.findViewById(R.id.sourceviewplaceholder_lblPlaceholderExtra);

        ImageView imgPlaceholder = (ImageView) emptyView.findViewById(R.id.sourceviewplaceholder_imgPlaceholder);

        title.setText(presenter.getEmptyTitle());
        placeholder.setText(presenter.getEmptyText());
        String titleExtra = presenter.getTitle();
        // The extra line stays in its layout-defined visibility when the presenter has no title.
        if (titleExtra != null) {
            placeholderExtra.setVisibility(View.VISIBLE);
            placeholderExtra.setText(titleExtra);
        }
        imgPlaceholder.setImageResource(presenter.getItemCountOfSource());
    }

    protected BaseLabelsAdapter createLabelsAdapter() {
        // The provider type selects the view factory that builds the adapter, with LABELS_LIST
        // used when the argument is missing.
        String adapterType = getArguments().getString("EXTRA_LABELS_PROVIDER_TYPE", "LABELS_LIST");
        return ViewFactories.<BaseLabelsAdapter>createViewFactory(adapterType)
                .createItemView((ScreenView) getHostActivity(), presenter, source, canCreateLabels());
    }

    private void showLoadingPlaceholder() {
        TextView title = (TextView) loadingView.findViewById(R.id.sourceviewloadingplaceholder_lblTitle);
        // Both views are null-checked because the loading layout may omit either of them.
        if (title != null) {
            title.setText(presenter.getLoadingText());
        }
        ImageView imgPlaceholder = (ImageView) loadingView.findViewById(R.id.sourceviewloadingplaceholder_imgPlaceholder);
        if (imgPlaceholder != null) {
            imgPlaceholder.setImageResource(presenter.getLabelCount());
        }
    }

    protected boolean supportsMultiselect() {
        Bundle arguments = getArguments();
        // Multiselect is off unless the arguments explicitly enable it, including when there are
        // no arguments at all.
        return arguments != null && arguments.getBoolean("EXTRA_LABELS_SUPPORT_MULTISELECT", false);
    }

    private boolean isActionModeActive() {
        return actionMode != null;
    }

    /**
     * Builds the presenter from the source, the shared Controller, the host activity and the
     * origins, then applies the optional arguments: a flag that switches it into picker mode, an
     * id passed as its parent id, and a serialized map of sort fields.
     */
    protected LabelsViewController createPresenter() {
        LabelCallback labelCallback = MontagePlayer.forFragment(this);
        LabelsViewController labelsPresenter = new LabelsViewController(
                this,
                source,
                Controller.getInstance(),
                getHostActivity(),
                labelOrigins,
                labelCallback);

        Bundle arguments = getArguments();
        if (arguments != null) {
            if (arguments.getBoolean("EXTRA_LABELS_INCLUDE_JOINED_COLLABORATIVE", false)) {
                labelsPresenter.asPicker();
            }
            if (arguments.containsKey("EXTRA_EXCLUDED_LABEL_ID")) {
                long excludedId = arguments.getLong("EXTRA_EXCLUDED_LABEL_ID");
                labelsPresenter.setParentId(excludedId);
            }

            HashMap orderBy = (HashMap) arguments.getSerializable("EXTRA_ORDER_BY");
            if (orderBy != null) {
                // The map is copied into a LinkedHashMap before being handed over as sort fields.
                labelsPresenter.withSortFields(new LinkedHashMap<>(orderBy));
            }
        }

        return labelsPresenter;
    }

    /**
     * EXTRA_LAYOUT_TYPE GRID gives a grid manager; any other value, or none, gives a linear one.
     * Both managers report that they cannot scroll vertically, so the list does not scroll
     * vertically by itself.
     */
    protected RecyclerView.LayoutManager createLayoutManager() {
        String layoutType = getArguments().getString("EXTRA_LAYOUT_TYPE", "LIST");
        switch (layoutType) {
            case "GRID":
                // The initial span count of 3 holds only until adjustGridSpanCount replaces it
                // from the measured width.
                GridLayoutManager gridManager = new GridLayoutManager(getContext(), 3) {
                    @Override
                    public boolean canScrollVertically() {
                        return false;
                    }
                };
                gridManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        // Items whose view type matches either of the two listed codes take the
                        // whole row, while every other item takes one cell.
                        int itemType = getAdapter().getItemViewType(position);
                        switch (itemType) {
                            case 11111111:
                            case 22222222:
                                return gridManager.getSpanCount();
                        }
                        return 1;
                    }
                });
                return gridManager;

            default:
                return new LinearLayoutManager(getContext()) {
                    @Override
                    public boolean canScrollVertically() {
                        return false;
                    }
                };
        }
    }

    protected RecyclerView.Adapter getAdapter() {
        return adapter;
    }

    private void showMessage(String message) {
        // Messages go through the shared dialog manager, with the host activity as the screen to
        // show them on.
        ServiceLocator.getDialogManager().showMessage((ScreenView) getHostActivity(), message);
    }

    protected boolean isConnected() {
        // Returns the sync manager's connectivity answer and passes it the localized no-connection
        // text for the case where there is no connection.
        return controller.getSyncManager().isConnectedOrShowMessage(
                (ScreenView) getHostActivity(),
                controller.getSourceManager().getMessage("no_connection_toast")
        );
    }

    /**
     * Callers must have an active action mode, because actionMode is used without a null check.
     * Deselecting the last label ends the mode; otherwise the title shows the new count (for
     * example, 3 items selected) and the menu is invalidated.
     */
    private void toggleLabelSelection(Label label) {
        adapter.toggleSelection(label.getId());
        int count = adapter.getSelectedCount();
        if (count == 0) {
            actionMode.finish();
        } else {
            actionMode.setTitle(Controller.getInstance().getSourceManager().getIndexedMessage("actionbar_items_selected", count));
            actionMode.invalidate();
        }
    }

    protected boolean isAdapterEmpty() {
        return adapter.getItemCount() == 0;
    }

    private final void updateEmptyVisibility() {
        if (isAdapterEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the empty view's space in the layout while data is
            // shown.
            emptyView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Scans the adapter's current cursor from its first row and compares names without regard to
     * case. Returns false when there is no cursor or it has no rows, and leaves the cursor on the
     * matching row or after the last one.
     */
    public boolean labelNameExists(String name) {
        Cursor cursor = adapter.getCursor();
        if (cursor == null) {
            return false;
        }

        boolean found = false;
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Label label = AndroidDataUtils.readLabel(cursor);
            if (label.getName().equalsIgnoreCase(name)) {
                found = true;
                break;
            }
            cursor.moveToNext();
        }
        return found;
    }

    protected boolean canCreateLabels() {
        // Whether labels can be created is delegated to the presenter, based on the source, the
        // external services and picker mode.
        return presenter.canSelect(source, services, isLabelPicker);
    }

    protected void pickLabel(Label label, boolean fromLabelPicker) {
        Controller.getInstance()
                .getSyncManager()
                .openLabel(label, fromLabelPicker);
    }

    @Override
    public void flush() {
        // Records the album screen view event whenever the analytics flush is requested.
        AnalyticsHolder.monitor.logEvent(Event.SCREEN_ALBUM_VIEW);
    }

    /**
     * Runs after the name dialog is confirmed. Connectivity is checked both when the dialog opens
     * and here. The name is trimmed, then rejected with a toast if it is empty or matches an
     * existing label name, ignoring case.
     */
    private void saveLabel(String labelName, MessageLookup lookup, Label label) {
        if (!isConnected()) {
            return;
        }
        String name = labelName.trim();
        if (name.isEmpty()) {
            controller.getSyncManager().showToast(lookup.getPairMessage(
                    "add_to_label_picker_add_label_empty_name",
                    source.getName()));
            return;
        }

        if (labelNameExists(name)) {
            controller.getSyncManager().showToast(lookup.getPairMessage(
                    "add_to_label_picker_add_label_already_exists",
                    source.getName()));
            return;
        }
        label.setName(name);

        // An id of -1 marks a label built by onCreateLabelRequested that does not exist yet, so
        // the item picker opens in CREATE mode and the label is applied with the chosen items in
        // onActivityResult. Any other id is an existing label, which is renamed through the
        // presenter.
        if (label.getId() == -1L) {
            launchPickItem(label, LaunchPickItemOptions.CREATE);
        } else {
            presenter.editLabel(label);
        }
    }

    private void saveLabelFromDialog(MessageLookup msg, Label label, String name) {
        // The task runs at once on the calling thread; nothing is deferred.
        Runnable saveLabelTask = () -> saveLabel(name, msg, label);
        saveLabelTask.run();
    }

    @Override
    public void promptLabelName(Label label) {
        if (!isConnected()) {
            return;
        }

        MessageLookup msg = controller.getSourceManager();
        // The dialog is prefilled with the label's current name, which is empty for a new label,
        // and it has no cancel handler.
        ServiceLocator.getDialogManager().showActivityEditTextDialog(getActivity(),
                msg.getPairMessage("add_to_label_picker_add_label_dialog_title", source.getName()),
                label.getName(), false,
                msg.getMessage("dialog_ok"),
                (s) -> {
                    saveLabelFromDialog(msg, label, s);
                },
                msg.getMessage("dialog_cancel"),
                null);
    }

    protected void onCreateLabelRequested() {
        // -1 is the id saveLabel treats as a label that has not been created yet.
        Label label = new Label(-1L, "");

        // The label type is derived from the source's pending origins and left at its default when
        // none can be derived.
        String labelType = Labels.labelTypeFromSources(source.getPendingOrigins());
        if (labelType != null) {
            label.setLabelType(labelType);
        }
        promptLabelName(label);
    }

    protected void setupList(View v) {
        list = (RecyclerView) v.findViewById(R.id.actlabel_list);
        // The adapter is created before it is attached and before the presenter's listener is set
        // to this fragment.
        this.adapter = createLabelsAdapter();

        ViewCompat.setNestedScrollingEnabled(list, true);
        // setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size,
        // so it can skip relayouts of itself.
        list.setHasFixedSize(true);

        list.setAdapter(getAdapter());
        presenter.setListener(this);

        list.setLayoutManager(createLayoutManager());

        layoutChangeListener = this::onLayoutChanged;
        // Keeps a reference so onDestroy can remove the same listener instance.
        list.addOnLayoutChangeListener(layoutChangeListener);

        getAdapter().registerAdapterDataObserver(adapterObserver);
    }

    /**
     * Ignores the all-zero bounds reported before the view is placed, and recomputes grid columns
     * only when the left or right edge moves, since only width affects the span count.
     */
    private void onLayoutChanged(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (left == 0 && top == 0 && right == 0 && bottom == 0) {
            return;
        }
        if (left != oldLeft || right != oldRight) {
            adjustGridSpanCount();
        }
    }

    @Override
    public void setPlaceholderVisible(boolean visible) {
        // Calls made before onCreateView has found the loading view are dropped with a trace log.
        if (loadingView == null) {
            Log.trace(TAG_LOG, "no loading view found, unable to set visibility");
            return;
        }
        // Posting to the view applies the change on the UI thread, after work already queued for
        // it.
        loadingView.post(new Runnable() {
            @Override
            public void run() {
                loadingView.setVisibility(visible ? View.VISIBLE : View.GONE);
                Log.trace(TAG_LOG, "update loading view: loading is " + visible + " setting visibility to " + (visible ? "Visible" : "Gone"));
            }
        });
    }

    /**
     * Opens the item picker for the given label, configured for the requested action.
     */
    @Override
    public void launchPickItem(Label label, LaunchPickItemOptions option) {
        // set the source
        AbstractSource sourceForLabel = null;
        // CREATE always uses this fragment's source. Other options look up the plugin that owns
        // the label and fall back to this fragment's source when there is none.
        if (LaunchPickItemOptions.CREATE.equals(option)) {
            sourceForLabel = source;
        } else {
            sourceForLabel = controller.getLabels().getPluginForLabel(controller.getConnector(), label);
            if (sourceForLabel == null) {
                sourceForLabel = source;
            }
        }

        // Stored before the activity starts, so onActivityResult knows which label the picked
        // items belong to.
        pendingLabel = label;

        Intent intent = new Intent(getHostActivity(), AndroidPickItemsFromSource.class);
        intent.putExtra("AndroidPickItemsFromSource_refreshableId", sourceForLabel.getId());

        // The request code tells onActivityResult which action to finish: 3 sets a cover, 4 adds
        // items, and 2 fills a newly created label. It stays 0, with no configuration, for any
        // other option.
        int requestCode = 0;
        switch (option) {
            case SETCOVER:
                String pageTitleTemplate = controller.getSourceManager().getMessage("label_picker_title_setcover");

                String doneActionMessage =
                        controller.getSourceManager()
                                .getMessage("menu_pick_item_from_source_done_for_label_cover");

                AndroidPickItemsFromSource.Config config = new AndroidPickItemsFromSource.Config();
                // A cover needs exactly one item, and labelFilter limits the picker to the items
                // of this label.
                config.isSingleItem = true;
                config.doneActionMessage = doneActionMessage;
                // The page size argument is unused, so every page gets the same title.
                config.pageTitleSupplier = (pageSize) -> pageTitle(pageTitleTemplate, pageSize);
                config.labelFilter = label.getId();
                intent.putExtra("AndroidPickItemsFromSourcerequestConfiguration", config);
                requestCode = 3;
                break;
            case ADDTO:
                String doneActionMessage2 =
                        controller.getSourceManager()
                                .getMessage("menu_pick_item_from_source_done_for_labels");

                AndroidPickItemsFromSource.Config config2 = new AndroidPickItemsFromSource.Config();
                config2.doneActionMessage = doneActionMessage2;
                intent.putExtra("AndroidPickItemsFromSourcerequestConfiguration", config2);
                requestCode = 4;
                break;
            case CREATE:
                // just show the pick page. The user will be able to add items
                String doneActionMessage3 =
                        controller.getSourceManager()
                                .getMessage("menu_pick_item_from_source_done_for_labels");

                AndroidPickItemsFromSource.Config config3 = new AndroidPickItemsFromSource.Config();
                config3.doneActionMessage = doneActionMessage3;
                intent.putExtra("AndroidPickItemsFromSourcerequestConfiguration", config3);
                requestCode = 2;
                break;
        }

        startActivityForResult(intent, requestCode);
    }

    private static String pageTitle(String template, Integer pageSize) {
        // Returns the template as it stands; pageSize does not change the result.
        return template;
    }

    @Override
    public boolean isSelectionMode() {
        // Selection mode simply mirrors isLabelPicker, so a picker fragment never opens labels on
        // tap.
        return isLabelPicker;
    }

    @Override
    public void scrollToItem(long index) {
        if (list != null) {
            RecyclerView.Adapter adapter = list.getAdapter();
            int count = adapter.getItemCount();
            int scrollTo = 0;
            for(int i=0;i<count;i++) {
                if (adapter.getItemId(i) == index) {
                    scrollTo = i;
                    break;
                }
            }
            list.scrollToPosition(scrollTo);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // force an update here
        presenter.refresh();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only successful results are applied; cancelled pickers fall through to the presenter
        // call and the clearing of pendingLabel.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 3:
                    Bundle b = data.getExtras();
                    long[] selectedItems =
                            b.getLongArray("AndroidPickItemsFromSource_itemIds");
                    // Only the first selected id is used, since the cover picker was opened in
                    // single-item mode.
                    presenter.moveLabel(selectedItems[0], pendingLabel);
                    break;
                case 4:
                    Bundle extras = data.getExtras();
                    long[] itemIds = extras.getLongArray("AndroidPickItemsFromSource_itemIds");
                    presenter.applyLabels(ViewUtils.toLongVector(itemIds), pendingLabel, false);
                    break;
                case 2:
                    long[] createItemIds = data.getExtras().getLongArray("AndroidPickItemsFromSource_itemIds");
                    attachItemsToLabel(createItemIds);
                    break;
            }
        }

        // The presenter sees every result, including cancelled ones and request codes this
        // fragment does not handle.
        presenter.handleActivityResult(requestCode, resultCode, data);
        // Cleared on every result, so a cancelled picker also drops the pending label.
        pendingLabel = null;
    }

    /**
     * Applies the picked items to the label held in pendingLabel and then clears it, so this must
     * run while the pick result is being handled.
     */
    protected void attachItemsToLabel(long[] createItemIds) {
        presenter.applyLabels(ViewUtils.toLongVector(createItemIds), pendingLabel, false);
        pendingLabel = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Log.isLoggable(3)) {
            Log.debug(TAG_LOG, "onCreate");
        }

        // The controller is taken from the app initializer before the arguments are checked, so it
        // is set even when the plugin id is missing.
        AppInitializer initializer = AppInitializer.getInstanceCompat(getActivity());
        this.controller = initializer.getController();

        Bundle b = getArguments();
        if (b == null) {
            b = new Bundle();
        }
        String paramName = "REFRESHABLE_PLUGIN_ID_PARAM";
        // Without the plugin id argument the fragment only logs and returns, without reading the
        // rest of the arguments.
        if (!b.containsKey(paramName)) {
            Log.error(TAG_LOG, "Source plugin id param not found");
            return;
        }

        thumbnailSize = getContext().getResources().getDimensionPixelSize(R.dimen.search_suggestion_thumbnail);
        isLabelPicker = b.getBoolean("EXTRA_IS_LABEL_PICKER", false);
        labelOrigins = b.getStringArray("EXTRA_LABELS_VIEW_ORIGINS");
        int refreshablePluginId = b.getInt(paramName);
        this.source = initializer.getPluginManager().getSyncSource(refreshablePluginId);
        // Must come after source and labelOrigins are assigned, because createPresenter passes
        // both to the presenter.
        this.presenter = createPresenter();
        this.services = initializer.getController().getServices();

        // Needed so onCreateOptionsMenu and onPrepareOptionsMenu are called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fralabels, container, false);

        // setupList runs first so the adapter exists before the placeholders are built.
        setupList(v);

        this.emptyView = v.findViewById(R.id.actlabel_emptyview);
        showEmptyPlaceholder(emptyView);
        loadingView = (ViewGroup) v.findViewById(R.id.sourceviewloadingplaceholder);
        showLoadingPlaceholder();
        // Run after loadingView is found, because setPlaceholderVisible returns early while it is null.
        setPlaceholderVisible(presenter.isEmptyStateVisible());

        return v;
    }

    @Override
    public void onDestroy() {
        // Teardown mirrors setupList: the observer and layout listener are removed, the presenter
        // is disposed, and the adapter is detached from the list.
        getAdapter().unregisterAdapterDataObserver(adapterObserver);

        list.removeOnLayoutChangeListener(layoutChangeListener);
        presenter.dispose();
        list.setAdapter(null);
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        if (adapter != null) {
            // Giving the adapter a null cursor drops the current data when the fragment detaches.
            adapter.changeCursor(null);
        }
        // Resets the flag that notifyTargetPicked may have forced on, so it does not carry over to
        // the next attachment.
        isLabelPicker = false;
        super.onDetach();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Returns true for every item, including those this fragment does not act on.
        super.onOptionsItemSelected(menuItem);
        if (menuItem.getItemId() == R.id.menuid_label_create) {
            onCreateLabelRequested();
        }
        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The create entry is offered only for views whose origins include the default one, and it
        // is not added when the menu already holds the add label item.
        if (!hasDefaultOrigin(labelOrigins)) {
            return;
        }
        if (menu.findItem(R.id.menuid_addlabel) != null) {
            return;
        }

        inflater.inflate(R.menu.menu_labels_view, menu);
        MenuItem item = menu.findItem(R.id.menuid_label_create);
        item.setTitle(
                controller.getSourceManager().getPairMessage("labels_view_menu_create", source.getName())
        );
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Hides every item except these: the cast item, which follows the source's remote play
        // support; the add label item; and the create item while the source is visible.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            boolean visible;
            if (CastMenuHelper.isCastMenuItem(item)) {
                // Mediarouter menu-item will be shown if source supports remote-play.
                visible = source.isRemotePlaySupported();
                item.setVisible(visible);
                continue;
            }

            if (item.getItemId() == R.id.menuid_addlabel) {
                continue;
            }

            if (item.getItemId() == R.id.menuid_label_create && source.isVisible()) {
                // let CreateLabel compute its state if the source is visible
                continue;
            }

            item.setVisible(false);
        }

        showAddLabelTip();
    }

    @Override
    public void onResume() {
        super.onResume();
        setPlaceholderVisible(presenter.isEmptyStateVisible());
        showAddLabelTip();
    }

    private void showAddLabelTip() {
        boolean shouldDisplay = true;
        // Inside the main screen the tip is shown only when this source's tab is current. In any
        // other host it is shown whenever the label list is empty.
        if (getHostActivity() instanceof MainView) {
            MainView mainView = (MainView) getHostActivity();
            shouldDisplay = mainView.getCurrentTab() == source.getId();
        }
        if (isAdapterEmpty() && shouldDisplay) {
            JITTipsController.Tip[] tips = new JITTipsController.Tip[]{
                    JITTipsController.Tip.LABELS_FRAGMENT_ADD_LABEL
            };
            // Pending tips are cancelled before the add label tip is shown.
            JITTipsController controller = new JITTipsController();
            controller.cancelScheduled();
            controller.showTips(getHostActivity(), JITTipsController.TipTag.LABELS, tips, source);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Keeps the label targeted by an open picker so onActivityResult can still use it after
        // the fragment is recreated.
        if (pendingLabel != null) {
            // save only the last pending operation, even if the user has multiple ops
            outState.putSerializable(TAG_LOG + STATE_PARAM_LABEL_ID_FOR_PICK_ACTION, pendingLabel);
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        String key = TAG_LOG + STATE_PARAM_LABEL_ID_FOR_PICK_ACTION;
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(key)) {
                // Restores the label saved by onSaveInstanceState under the same prefixed key;
                // with no saved state the field is left unchanged.
                pendingLabel = (Label) savedInstanceState.getSerializable(key);
            }
        }
    }

    @Override
    public void onLabelSelected(Label label, boolean fromLabelPicker) {
        // While the action mode is active a tap only toggles selection. Otherwise, the host
        // activity and target fragment are notified if they listen, and the label is opened only
        // when neither of them took it and this is not a picker.
        if (isActionModeActive()) {
            toggleLabelSelection(label);
            return;
        }
        notifyTargetPicked(label, getHostActivity());
        notifyTargetPicked(label, getTargetFragment());
        if (!isSelectionMode()) {
            pickLabel(label, fromLabelPicker);
        }
    }


    private void notifyTargetPicked(Label label, Object fragmentOrActivity) {
        if (fragmentOrActivity instanceof LabelListener) {
            // Setting the flag here makes isSelectionMode true, so onLabelSelected skips pickLabel
            // after a listener has taken the label.
            isLabelPicker = true; //make sure pickLabel won't proceed
            LabelListener listener = (LabelListener) fragmentOrActivity;
            listener.onLabelPicked(label);
        }
    }


    @Override
    public boolean startMultiselect(Label label) {
        // Returns false when multiselect is disabled or there is no activity to host the action
        // mode; otherwise it selects the label and returns true.
        if (!supportsMultiselect()) {
            return false;
        }

        if (actionMode == null) {
            AppCompatActivity activity = (AppCompatActivity) getActivity();

            if (activity == null) {
                return false;
            }

            // The action mode is started only once; later calls reuse it and add to the selection.
            actionMode = activity.startSupportActionMode(createMultiselectCallback());
        }

        // With actionMode now set, onLabelSelected toggles the label into the selection instead of
        // opening it.
        onLabelSelected(label, false);

        return true;
    }

    @Override
    public void goToTop() {
        // The list goes back to its first item.
        list.scrollToPosition(0);
    }

    @Override
    public void setStorage(final RecordCursor cursor) {
        // Callers may be on any thread, so the cursor swap is run on the UI thread. When there is
        // no activity or no adapter, the cursor is closed instead.
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (LabelsFragment.this.adapter != null) {
                        // The incoming storage is expected to be a MediaMetadata, whose wrapped
                        // cursor is what the adapter uses.
                        SqlCursor metadata = (SqlCursor) cursor;
                        LabelsFragment.this.adapter.changeCursor(metadata.getCursor());
                    } else {
                        cursor.close();
                    }
                }
            });

        } else {
            cursor.close();
        }
    }
}
