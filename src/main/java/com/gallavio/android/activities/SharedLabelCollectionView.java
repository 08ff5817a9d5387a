/*
 * Shows the items of a shared label in a grid and adds a multiselect action that removes the
 * selected items from that label. A nested selection handler counts how many selected items belong
 * to users other than the stored profile's user. The remove action shows only while something is
 * selected and that count is zero. Removing needs a connection and hands the selected source ids,
 * with the current label, to a RemoveFromLabelHandler built for the label's plugin. After each
 * load, the other users' items in the collection are counted off the main thread.
 */
package com.gallavio.android.activities;

import androidx.appcompat.view.ActionMode;

import io.reactivex.schedulers.Schedulers;

import io.reactivex.android.schedulers.AndroidSchedulers;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import app.platform.ServiceLocator;

import app.screen.ScreenView;

import app.sync.refresh.SourceRegistry;

import com.gallavio.client.collection.ItemCollection;
import com.gallavio.client.collection.LabelCollection;
import com.gallavio.client.collection.LoadCollectionResult;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.LabelCollectionViewController;
import com.gallavio.client.controller.RemoveFromLabelHandler;
import com.gallavio.client.controller.ViewHandler;
import com.gallavio.client.source.AbstractSource;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.domain.profile.ProfileHelper;
import com.gallavio.util.Log;
import com.gallavio.zefiro.R;

import io.reactivex.Observable;
import java.util.List;
import java.util.Vector;

import media.SelectionListener;
import media.SelectionModel;

import messages.MessageLookup;

/**
 * The view of a shared label collection
 */
public class SharedLabelCollectionView extends CollectionGridFragment {

    /**
     * Number of selected items whose description differs from userName; ItemSelectionAdapter keeps
     * it up to date and updateMultiselectMenu reads it.
     */
    private int selectedCount = 0;
    /**
     * Number of other users' items in the whole collection. It is recomputed after each load.
     */
    private int pendingCount = 0;
    /**
     * Cached title of the remove action, filled only once a current label has been found.
     */
    private String removeLabelTitle;
    private Labels labels;
    private SourceRegistry config;
    private MessageLookup localizer;
    private String userName;

    /**
     * Reads the connector, source manager and the stored profile's user id once, so the later
     * ownership checks compare each item's description against this fixed userName.
     */
    public SharedLabelCollectionView() {
        this.labels = new Labels();
        this.config = Controller.getInstance().getConnector();
        this.localizer = Controller.getInstance().getSourceManager();
        this.userName = new ProfileHelper(Controller.getInstance()).getStoredProfile().getUserId();
    }

    public static CollectionGridFragment create2() {
        return new SharedLabelCollectionView();
    }

    /**
     * Counts items whose description is not userName; for example, five items with two owned by
     * userName give 3.
     */
    private Integer countOtherItems() {
        int result = 0;
        for (int i=0; i<getCollection2().getItemsCount(); i++) {
            if (!getCollection2().getDescription(i).equals(userName)) result++;
        }
        return result;
    }

    /**
     * Maps selected indexes to the id strings of their sources, keeping the selection order.
     */
    private List<String> getSelectedItemNames(List<Integer> selectedElements) {
        List<String> names = new Vector<String>();
        for(Integer itemIndex : selectedElements) {
            names.add(String.valueOf(getCollection2().getSource(itemIndex).getIdString()));

        }
        return names;
    }

    /**
     * Returns null while the fragment has no collection; otherwise looks the label up by the
     * collection's guid.
     */
    private Label getCurrentLabel() {
        LabelCollection collection = this.getCollection2();
        if (null != collection) {
            return labels.getLabelByGuid(collection.getLabelGuid());
        }
        return null;
    }

    private LabelCollection getCollection2() {
        return (LabelCollection) this.getCollection();
    }

    private String getRemoveLabelTitle() {
        // A cached title is returned at once, so the label and plugin lookups run only until one
        // succeeds.
        if (removeLabelTitle!=null) return removeLabelTitle;

        try {
            Label currentLabel = getCurrentLabel();
            if (null != currentLabel) {
                AbstractSource labelSource = labels.getPluginForLabel(config, currentLabel);
                removeLabelTitle = localizer.getPairMessage("multiselect_btnRemoveFromLabel", labelSource.getName());
            }
            // With no current label this returns null and leaves the cache empty, so the next call
            // tries the lookup again.
            return removeLabelTitle;
        } catch (Exception ex) {
            Log.logError("AndroidSharedLabelCollectionView", SharedLabelCollectionView::getRemoveTitleErrorMessage, ex);
        }
        // Reached only after an exception; the generic text is not cached, so a later call retries
        // the label-specific title.
        return localizer.getMessage("multiselect_btnRemoveFromLabel");
    }

    @Override
    protected void createSelectionController() {
        // Passes this fragment as the listener, so selection changes come back through the
        // overridden menu methods.
        selectionController = new ItemSelectionAdapter(getCollection(), this);
    }

    @Override
    protected ViewHandler createPresenter() {
        return LabelCollectionViewController.create();
    }

    @Override
    protected void inflateMultiselectMenu(MenuInflater inflater, Menu menu) {
        super.inflateMultiselectMenu(inflater, menu);

        inflater.inflate(R.menu.menu_shared_label_collection_multiselect, menu);
    }

    @Override
    protected boolean handleMultiselectItem(ActionMode mode, MenuItem item, SelectionModel selection) {
        boolean handled = false;
        int id = item.getItemId();

        if(id == R.id.menuid_multiselect_sharedlabel_removefromlabel) {
            // With no connection the action is refused outright: a toast is shown and the method
            // returns false without falling back to the superclass.
            if(!ServiceLocator.getFeatureFlags().isConnected()) {
                ScreenView screenView = (ScreenView) getHostActivity();
                Controller.getInstance().getSyncManager().showToast(screenView, localizer.getMessage("no_connection_toast"));
                // Quit select mode since we cannot handle any item at this point
                mode.finish();
                return false;
            }

            List<Integer> selectedElements = selection.getSelectedIds();

            // An empty selection or a missing label leaves handled false, so the superclass gets
            // the item instead.
            if (selectedElements.size() > 0) {
                Label label = getCurrentLabel();

                if (null != label) {
                    handled = true;
                    List<String> names = getSelectedItemNames(selectedElements);
                    // The handler is built for the plugin that owns this label, and the host
                    // activity is passed in as its ScreenView.
                    RemoveFromLabelHandler removeFromJoinedLabelHandler = new RemoveFromLabelHandler(labels.getPluginForLabel(config, label));
                    removeFromJoinedLabelHandler.removeFromJoinedLabel(names, label, (ScreenView) getHostActivity());

                    // Quit select mode if we handle the remove action.
                    mode.finish();
                }
            }
        }

        // Menu items not handled here, including the remove action when it could not run, fall
        // through to the base multiselect handling.
        if(!handled) {
            handled = super.handleMultiselectItem(mode, item, selection);
        }

        return handled;
    }

    @Override
    protected void updateMultiselectMenu(Menu menu, int selectionCount) {

        super.updateMultiselectMenu(menu, selectionCount);

        // For example, three selected items with one owned by another user give selectedCount 1,
        // so the remove item is hidden.
        boolean allowed = selectionCount > 0;
        // Removing is allowed only while no item of other users is selected.

        allowed = allowed && selectedCount <= 0;

        MenuItem item;

        item = menu.findItem(R.id.menuid_multiselect_sharedlabel_removefromlabel);
        if(item != null) {
            item.setVisible(allowed);
            // The title is set on each update; it can include the name of the label's source.
            item.setTitle(getRemoveLabelTitle());
        }

    }

    @Override
    public void onLoadFinished(LoadCollectionResult result) {
        super.onLoadFinished(result);
        // Counting runs on the subscribeOn scheduler and the result is stored on the observeOn
        // scheduler. Until it arrives, pendingCount keeps its previous value, 0 at first.
        Observable.fromCallable(this::countOtherItems)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::setPendingCount, SharedLabelCollectionView::logLoadError);
    }

    /**
     * Declared with throws Exception to fit RxJava's error consumer; failures are only logged.
     */
    private static void logLoadError(Throwable e) throws Exception {
        Log.logWarning("AndroidSharedLabelCollectionView", "error on load completed", e);
    }

    /**
     * Runs on the main thread as the success consumer of the count started in onLoadFinished.
     */
    private void setPendingCount(Integer res) throws Exception {
        pendingCount = res;
    }

    @Override
    public void reloadCollection() {
        super.reloadCollection();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The layout item opens the layout dialog with the current span count; every other item
        // goes to the superclass.
        if (id==R.id.menuid_layout) {
            getPresenter().showActionLayoutDialog(getSpanCount());
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Runs after the superclass has prepared the menu, so the visibility set here is the final
        // one.
        setLayoutItemVisible();
    }

    @Override
    protected void setLayoutItemVisible() {
        // the menu item is shown only for gallery labels (a label synced with no types yet has none)
        boolean visible = getCurrentLabel() != null &&
                "gallery".equals(getCurrentLabel().getLabelType());
        layoutItem.setVisible(visible);
    }

    private static String getRemoveTitleErrorMessage() {
        return "Cannot get the title for removeFromAlbum menu item";
    }

    /**
     * Keeps selectedCount in step with the base handler by adjusting it before each selection
     * change is passed on.
     */
    private class ItemSelectionAdapter extends MultiselectSelectionHandler {

        ItemSelectionAdapter(ItemCollection collection, SelectionListener listener) {
            super(collection, listener);
        }

        @Override
        public void clearSelection() {
            // Clearing removes every selected item, including other users' items, so the count
            // drops to zero.
            selectedCount = 0;
            super.clearSelection();
        }

        @Override
        public void selectAll() {
            // Select-all takes in every other user's item, so the counter jumps straight to the
            // current total.
            selectedCount = countOtherItems();
            super.selectAll();
        }

        @Override
        protected void select(int itemIndex, ThumbnailView view, boolean value) {
           // Only items whose description is not userName change the counter: selecting one adds 1
           // and deselecting one subtracts 1.
           if (!getCollection2().getDescription(itemIndex).equals(userName)) {
               if (value) {
                   selectedCount+=1;
               } else {
                   selectedCount-=1;
               }
           }
           // The counter is updated before the base handler runs, so it is already current by the
           // time the menu is updated.
           super.select(itemIndex, view, value);
        }
    }
}
