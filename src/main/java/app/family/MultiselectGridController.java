/*
 * Adds a multiselect mode with a contextual action bar to a thumbnails grid. Entering multiselect
 * starts an action mode whose menu imports the selected items into the account or removes them
 * from the family hub. The grid view is treated as a FamilyFullSourceFragment. The subclass
 * queries the displayed data's cursor lazily, and it stays cached until reloadItems drops it. The
 * callback and the selection methods share the active ActionMode, which getDataSource returns, and
 * its menu; both are set only while the action mode exists.
 */
package app.family;

import android.database.Cursor;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;

import com.gallavio.android.activities.FamilyFullSourceFragment;
import com.gallavio.android.activities.ScreenBasicFragmentActivity;
import com.gallavio.android.controller.ActionModeBusCallback;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FamilyHubActionHandler;
import com.gallavio.client.controller.MetadataThumbnailsGridController;
import com.gallavio.client.ui.ThumbnailsGridView;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtils;
import com.gallavio.zefiro.R;

import java.util.Vector;

import app.screen.ScreenView;

public abstract class MultiselectGridController extends MetadataThumbnailsGridController {
    private static final String TAG_LOG = "AndroidFamilyViewController";
    /**
     * Same object as the grid view given to the superclass; casts elsewhere require it to be a
     * FamilyFullSourceFragment, which is also a Fragment.
     */
    private final ThumbnailsGridView gridView2;
    private final FamilyHubActionHandler selectionHelper;
    private ActionMode actionMode = null;
    private Menu menu;

    /**
     * Cached result of queryCursor; null means the cursor is queried again on next use.
     */
    private Cursor cachedCursor;

    public MultiselectGridController(final ThumbnailsGridView gridView, Controller controller) {
        super(gridView, controller);
        selectionHelper = new FamilyHubActionHandler(controller);
        this.gridView2 = gridView;
        setMarksEnabled(false);
        registerBusListeners();
    }

    private String getAppName() {
        return strings.getString("app_name");
    }

    private String getActionBarTitle() {
        // With 3 selected items, the ${N} in the format becomes '3'; with none, a plain prompt is
        // returned instead.
        int selected = getSelectedItemIds().size();
        if (selected > 0) {
            String format = strings.getString("actionbar_items_selected");
            String title = StringUtils.replace(format, "${N}", String.valueOf(selected));
            return title;
        }
        return strings.getString("actionbar_select_items");
    }

    private FamilyFullSourceFragment getFamilyActivity() {
        return (FamilyFullSourceFragment) gridView2;
    }

    private Cursor getCursor() {
        if (cachedCursor == null) {
            cachedCursor = queryCursor();
        }
        return cachedCursor;
    }

    private ScreenView getFamilyController() {
        if (gridView2 != null) {
            return ((ScreenView) gridView2.getResult());
        }
        return null;
    }

    private void clearCursor() {
        cachedCursor = null;
    }

    /**
     * Supplies the data the fragment shows; it is called again only after the cache is cleared.
     */
    abstract protected Cursor queryCursor();

    private boolean hasConnection() {
        // Returns false and shows the no-connection message when offline, so the menu actions are
        // skipped.
        return messageDisplay.isConnectedOrShowMessage(getFamilyController(), strings.getString("no_connection_toast"));
    }

    @Override
    protected void onMultiSelectEntered() {
        super.onMultiSelectEntered();
        // The action mode starts only when the grid's result is a ScreenBasicFragmentActivity;
        // otherwise there is no action mode and no menu.
        if (gridView2.getResult() instanceof ScreenBasicFragmentActivity) {
            ScreenBasicFragmentActivity activity = ((ScreenBasicFragmentActivity) gridView2.getResult());
            activity.startSupportActionMode(new MultiselectCallback());
        }
    }

    @Override
    protected boolean refreshSelectionState() {

        if (isMultiSelectMode()) {
            boolean hasSelection = selectedItemIds.size() > 0;
            MenuItem mAddToFamilyHub = null;

            if (menu != null) {
                // The menu is set only once the action mode is created, so before that the
                // visibility update is skipped.
                mAddToFamilyHub = menu.findItem(R.id.menuid_multiselect_importToMyAccount);
            }

            if (mAddToFamilyHub != null) {
                mAddToFamilyHub.setVisible(hasSelection);
            }
        }

        // Returns false whatever the selection.
        return false;
    }


    /**
     * Leave multiselect mode
     */
    @Override
    protected void exitMultiSelectMode() {
        super.exitMultiSelectMode();
        // Finishing the action mode leads to onDestroyActionMode, which clears it and turns
        // multiselect off.
        if (getDataSource() != null) {
            getDataSource().finish();
        }
        ((Fragment)gridView2).getActivity().supportInvalidateOptionsMenu();
    }

    @Override
    public void updateActionBar() {
        AppCompatActivity appCompatActivity = (AppCompatActivity) getFamilyActivity().getActivity();
        if (appCompatActivity == null) {
            Log.error(TAG_LOG, "No AppCompatActivity: updateActionBarTitle aborted");
            return;
        }

        // Skips the update unless the grid is still the current view of its screen.
        if (!isActivityValid()) {
            return;
        }

        final ActionBar actionBar = appCompatActivity.getSupportActionBar();

        // The title is set later from the view's queue, using the action bar fetched now.
        gridView2.post(new Runnable() {
            @Override
            public void run() {
                String title = MultiselectGridController.this.getAppName();
                if (title != null) {
                    actionBar.setTitle(title);
                }
            }
        });
    }

    @Override
    protected void notifyDataChanged() {
        if (getFamilyActivity() != null) {
            // getCursor queries again here when reloadItems has just cleared the cache.
            getFamilyActivity().updateMetadata(getCursor());
        }
        updateActionBar();
        if (getFamilyActivity().getHostActivity() != null) {
            getFamilyActivity().getHostActivity().supportInvalidateOptionsMenu();
        }
    }

    @Override
    public ActionMode getDataSource() {
        return this.actionMode;
    }

    protected boolean isActivityValid() {
        Object activity = gridView2.getResult();
        // True only if the grid's result is a ui.ScreenView whose activity view is this same grid.
        return activity instanceof ui.ScreenView && ((ui.ScreenView) activity).getActivityView() == gridView2;
    }

    public void setActionMode(ActionMode actionMode) {
        this.actionMode = actionMode;
    }

    public void setMenu(Menu menu) {
        this.menu = menu;
    }


    private class MultiselectCallback extends ActionModeBusCallback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {

            // Set up Menu
            setMenu(menu);
            setActionMode(mode);

            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.menu_multiselect_family, menu);
            // Import stays hidden until refreshSelectionState sees a selection.
            menu.findItem(R.id.menuid_multiselect_importToMyAccount).setVisible(false);

            // Update title
            mode.setTitle(getActionBarTitle());

            super.onCreateActionMode(mode, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // False tells the framework the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.menuid_multiselect_importToMyAccount: {
                    if (hasConnection()) {
                        // The selected ids are copied into a new Vector before the action runs.
                        // The action mode is then finished, which ends multiselect.
                        selectionHelper.importItemsToAccount(new Vector<Long>(getSelectedItemIds()), getFamilyController());
                        if (getDataSource() != null) {
                            getDataSource().finish();
                        }
                    }
                    break;
                }
                case R.id.menuid_multiselect_removeFromFamilyHub: {
                    if (hasConnection()) {
                        selectionHelper.removeItemsFromFamilyHub(new Vector<Long>(getSelectedItemIds()), getFamilyController());
                        if (getDataSource() != null) {
                            getDataSource().finish();
                        }
                    }
                    break;
                }
            }
            // Returns false for every item, including the handled ones.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            setActionMode(null);
            // Clearing the action mode and disabling multiselect here keeps both in step when the
            // user closes the bar directly.
            setMultiSelectEnabled(false);
            updateActionBar();

            super.onDestroyActionMode(mode);
        }
    }

    @Override
    public void tearDown() {
        // Unregisters the bus listeners registered in the constructor. It then detaches the
        // metadata listener, stops the thumbnail refresher and nulls both, so they must not be
        // used after this point.
        super.tearDown();
        unregisterBusListeners();
        metadataListener.setListener(null);
        metadataListener = null;
        thumbnailLoadListener.stop();
        thumbnailLoadListener = null;
    }

    @Override
    public void reloadItems() {
        clearCursor();
        notifyDataChanged();
    }

    @Override
    public void updateSelectionUi() {
        super.updateSelectionUi();
        if (getDataSource() != null) {
            // Keeps the action mode title in step with the selection count.
            getDataSource().setTitle(getActionBarTitle());
        }
    }
}
