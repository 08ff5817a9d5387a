/*
 * Hosts the selective upload view for one source, chosen by the integer id passed in the
 * REFRESHABLE_PLUGIN_ID_PARAM extra, while a FragmentTabsController does the item listing and
 * selection work. Multi-selection runs inside a support action mode. The menu stored when that
 * mode is created is refreshed by updateSelectionMenu from the controller's selection state and
 * the selectionChanged and progressVisible flags. The back and search keys go to the controller
 * first and fall back to normal activity behaviour. Progress is made visible at the end of
 * onCreate, which blocks select all until setProgressVisible(false) is called.
 */
package com.gallavio.android.activities;

import app.ui.BaseActivity;

import androidx.appcompat.view.ActionMode;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;

import app.family.FragmentTabsController;

import com.gallavio.analytics.constants.ExtraKey;
import app.analytics.AnalyticsHolder;
import analytics.monitor.AnalyticsExtras;
import com.gallavio.android.AppInitializer;
import com.gallavio.client.controller.AbstractUploadController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.AbstractSource;
import com.gallavio.transfer.upload.PendingUploadRepository;
import com.gallavio.util.Log;
import com.gallavio.zefiro.R;

import app.files.DocumentsSource;
import app.screen.MenuView;
import messages.MessageLookup;

/**
 * Android screen for sources selective upload mode
 */
public class AndroidSelectiveUploadScreen extends ScreenBasicFragmentActivity implements MenuView {

    private static final String TAG_LOG = "AndroidSelectiveUploadScreen";

    /**
     * Tracks whether selectAll or clearSelection has run since the select-all item was last
     * computed; updateSelectionMenu reads it and then overwrites it.
     */
    private boolean selectionChanged = false;

    /**
     * Set by setProgressVisible. While it is true, select all is refused and the select-all item is
     * kept visible.
     */
    private boolean progressVisible = false;

    private Controller controller;

    private MessageLookup strings;

    /**
     * Non-null only between setActionModeEnabled(true) and setActionModeEnabled(false); while it
     * is set, setTitleText sends titles to it.
     */
    private ActionMode actionMode;

    /**
     * Controller that drives this screen
     */
    private AbstractUploadController selectionController;

    private TextView uploadHintView;

    /**
     * Source handled by this screen
     */
    private AbstractSource source;

    /**
     * The multi-select menu, set when the action mode is created
     */
    private Menu multiSelectMenu;

    /**
     * Creates the activity
     */
    @Override
    public void onCreate(Bundle bundle) {
        // Window features have to be requested before super.onCreate and the layout are set up; a
        // failure is logged and creation continues.
        try {
            supportRequestWindowFeature(5);
        } catch (Exception e) {
            Log.error(TAG_LOG, "Failed to request window features", e);
        }

        super.onCreate(bundle);

        if (Log.isLoggable(3)) {
            Log.debug(TAG_LOG, "onCreate");
        }

        AppInitializer appInstance = AppInitializer.getInstanceCompat(this);
        controller = appInstance.getController();
        strings = appInstance.getLocalization();

        Bundle extras = getIntent().getExtras();
        // Without the source id extra no source can be chosen, so the activity throws
        // IllegalStateException right away.
        if ((extras != null) && extras.containsKey("REFRESHABLE_PLUGIN_ID_PARAM")) {
            int refreshableId = extras.getInt("REFRESHABLE_PLUGIN_ID_PARAM");
            source = controller.getConnector().getSyncSource(refreshableId);

            PendingUploadRepository repository = PendingUploadRepository.getInstance(this);
            selectionController = new FragmentTabsController(this, controller, source, repository);
            // The same controller is also stored in the parent class's controller field.
            super.controller = selectionController;
        } else {
            throw new IllegalStateException("Source id extra not found");
        }

        setContentView(R.layout.actselectiveupload);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        // Passes true on a fresh start and false when the activity is recreated from a saved state
        // bundle.
        selectionController.initController(bundle == null);

        // Set the title
        setTitle(source.getDisplayName());

        // setHintMessage writes to this field, so it must not be called before onCreate reaches
        // this point.
        uploadHintView = (TextView) findViewById(R.id.upload_hint_message);

        // Show the back arrow
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Starts in the progress state, so select all shows an error toast until
        // setProgressVisible(false) is called.
        setProgressVisible(true);
    }

    public void setHintMessage(String s) {
        uploadHintView.setText(s);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (Log.isLoggable(3)) {
            Log.debug(TAG_LOG, "onCreateOptionsMenu");
        }
        // Nothing is inflated into the activity menu; the select and upload items live in the
        // action mode menu that actionModeCallback creates.
        return true;
    }

    // Handle all menubar/item events
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Returns whatever navigateBack returns, so a false result leaves the up event
                // unhandled.
                return getSelectionController().navigateBack();
            case R.id.menuid_multiselect_selectall:
                if (progressVisible) {
                    // Select all is not allowed while the upload progress is visible
                    String errorMessage = strings.getString("selective_upload_select_all_not_allowed");
                    // The ${SOURCE} placeholder in the localized text is replaced with the
                    // source's display name.
                    errorMessage = errorMessage.replace("${SOURCE}", source.getDisplayName());
                    controller.getSyncManager().showToast(this, errorMessage);
                } else {
                    // Select all items
                    getSelectionController().setAllSelected(true);
                    // setAllSelected marks the controller state first; selectAll then selects each
                    // item and refreshes the menu.
                    selectAll();
                }
                return true;
            case R.id.menuid_multiselect_selectnone:
                clearSelection();
                return true;
        }

        return false;
    }

    @Override
    public boolean onSearchRequested() {
        getSelectionController().startSearch();
        return true;
    }

    protected void selectAll() {
        getSelectionController().selectAllItems();
        selectionChanged = true;
        updateSelectionMenu();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // For documents sources the back key is consumed on key down and handled on key up
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && source instanceof DocumentsSource) {
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                return true;
            } else if (event.getAction() == KeyEvent.ACTION_UP) {
                getSelectionController().navigateBack();
                return true;
            }
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            // For other sources the back key up is handled in priority order: clear an active
            // selection, then leave search, then step back inside the controller, and only then
            // close the activity.
            if (getSelectionController().getSelectedItemsCount() > 0) {
                // Quit the multiselection mode when it is active
                clearSelection();
                return true;
            } else if (getSelectionController().isSearchActive()) {
                // When a search is active, exit from the search mode
                getSelectionController().exitSearch();
                return true;
            } else if (getSelectionController().canNavigateBack() || getSelectionController().getSelectedItemsCount() > 0) {
                getSelectionController().navigateBack();
                return true;
            } else {
                onBackPressed();
                return true;
            }
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH && event.getAction() == KeyEvent.ACTION_DOWN) {
            // Search starts only when the controller can step back and no search is active; if
            // startSearch returns false, the key goes on to super.
            if (getSelectionController().canNavigateBack() && !getSelectionController().isSearchActive()) {
                if (selectionController.startSearch()) {
                    return true;
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    protected void clearSelection() {
        getSelectionController().deselectAllItems();
        selectionChanged = true;
        getSelectionController().setAllSelected(false);
        updateSelectionMenu();
    }

    /**
     * Update the multi-select menu buttons visibility according to the current
     * status (e.g. selection status).
     */
    public void updateSelectionMenu() {
        if (multiSelectMenu == null) {
            Log.trace(TAG_LOG, "No multi-select menu to update");
            return;
        }

        MenuItem selectAllItem = multiSelectMenu.findItem(R.id.menuid_multiselect_selectall);
        MenuItem selectNoneItem = multiSelectMenu.findItem(R.id.menuid_multiselect_selectnone);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        boolean hasItems = getSelectionController().hasSelectableItems();
        boolean selectAllVisible;
        boolean selectNoneVisible = false;
        // Worked trace: before any selection change and with items present, only select all shows.
        // After selectAll with every item selected, select none shows, select all hides, and
        // selectionChanged becomes false.
        if (!selectionChanged && hasItems) {
            selectAllVisible = true;
        } else {
            if (getSelectionController().areAllItemsSelected() && hasItems) {
                selectNoneVisible = true;
            }
            selectAllVisible = !selectNoneVisible;
        }
        if (Log.isLoggable(2)) {
            Log.trace(TAG_LOG, "selectAllVisible: " + selectAllVisible);
            Log.trace(TAG_LOG, "selectNoneVisible: " + selectNoneVisible);
        }

        if ((selectAllItem != null) && (selectNoneItem != null)) {
            // While progress is visible, select all is forced visible and selectionChanged stays
            // true, so the computed selectAllVisible is not used.
            if (progressVisible) {
                // Keep select all visible while the progress is shown
                MenuItemCompat.setActionView(selectAllItem, null);
                selectAllItem.setVisible(true);
                selectionChanged = true;
            } else {
                MenuItemCompat.setActionView(selectAllItem, null);
                selectAllItem.setVisible(selectAllVisible);
                selectionChanged = selectAllVisible;
            }
            selectNoneItem.setVisible(selectNoneVisible);
        }
    }

    /**
     * It is safe to call this method from any thread.
     */
    public void setTitleText(final String title) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (title != null) {
                    if (actionMode != null) {
                        actionMode.setTitle(title);
                    } else {
                        getSupportActionBar().setTitle(title);
                    }
                }
            }
        });
    }

    public void setActionModeEnabled(boolean enable) {
        if (enable) {
            // The callback's onCreateActionMode stores the menu that updateSelectionMenu works on.
            actionMode = startSupportActionMode(actionModeCallback);
        } else {
            if (getActionMode() != null) {
                // Finishing the mode runs onDestroyActionMode in the callback, which clears the
                // selection.
                actionMode.finish();
                actionMode = null;
            }
        }
    }

    public ActionMode getActionMode(){
        return actionMode;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public AbstractUploadController getSelectionController() {
        return selectionController;
    }

    @Override
    protected void attachToScreen(Activity activity) {
        // The screen is tracked only once the source has been resolved; with a null source nothing
        // is recorded.
        if (source != null) {
            AnalyticsExtras extras = new AnalyticsExtras();
            extras.putValue(ExtraKey.ITEM, app.analytics3.AnalyticsExtras.Companion.extraValueForSource(source.getName()));
            AnalyticsHolder.monitor.trackActivity(this.getScreenActivity(), extras);
        }
    }

    @Override
    public void setProgressVisible(boolean visible) {
        progressVisible = visible;
        // The spinner view may be absent from the layout, in which case only the flag and the menu
        // change.
        View progressSpinner = findViewById(R.id.toolbar_progress_spinner);
        if (progressSpinner != null) {
            progressSpinner.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        // Refreshes the menu so select all follows the new progress state; before the action mode
        // exists, this only logs and returns.
        updateSelectionMenu();
    }

    private final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            multiSelectMenu = menu;
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.menu_selectiveupload_source, menu);
            // Both menus are inflated into the same action mode menu, so it holds the select-all,
            // select-none and upload items.
            inflater.inflate(R.menu.menu_selectiveupload_source_actionmode, menu);
            mode.setTitle(strings.getString("actionbar_select_items"));
            updateSelectionMenu();
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case android.R.id.home:
                    clearSelection();
                    return true;
                case R.id.menuid_multiselect_selectall:
                    selectAll();
                    return true;
                case R.id.menuid_multiselect_selectnone:
                    clearSelection();
                    return true;
                case R.id.menuid_selectiveupload_upload:
                    selectionController.uploadSelected();
                    return true;
            }
            // Unknown item ids end the action mode, which also clears the selection, and the click
            // is reported as unhandled.
            mode.finish();
            return false;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returns false so the menu is not changed here; item visibility is handled by
            // updateSelectionMenu instead.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // However the mode ends, including the user closing it, every item is deselected.
            clearSelection();
        }
    };

    @Override
    public Activity getScreenActivity() {
        return this;
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.SELECTIVE_UPLOAD_SCREEN_ID;
    }
}
