/*
 * Base activity for pager screens: it hosts one pager fragment under the tag SourcePagerScreen,
 * sets up the toolbar and a search hint view, and routes results from the label and save-to
 * screens to the grid currently shown. Subclasses supply the plugin id and the search hint
 * repository; the plugin id picks the source used by the pager fragment, by search and by
 * selective upload. Results reach the current grid through getPagerFragment, getThumbnailsView and
 * the grid's presenter, which is cast to FullSourceViewController for save-to results.
 */
package com.gallavio.android.activities;

import app.ui.BaseActivity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.gallavio.android.ActivityResultUtils;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FullSourceViewController;
import com.gallavio.client.ui.ThumbnailsGridView;
import com.gallavio.search.SearchHintViewHandler;
import com.gallavio.search.SearchHintsRepository;
import com.gallavio.util.Log;
import com.gallavio.zefiro.R;

import app.sync.refresh.RefreshablePlugin;
import app.sync.refresh.SourceRegistry;

import app.screen.FileHandler;
import app.screen.ScreenNavigator;
import app.screen.ScreenView;

import ui.FolderScreen;

import java.io.File;

/**
 * Common features of pager activities.
 */
public abstract class SourcePagerActivity extends ScreenBasicFragmentActivity {

    /**
     * The hosted fragment; it is reused from the fragment manager after recreation and created
     * only when none is found there.
     */
    protected Fragment contentFragment;

    /**
     * Create the fragment responsible of rendering the pager events
     *
     * @return the fragment to attach to the activity
     */
    protected Fragment createSourceFragment() {
        Fragment pagerFragment = new AndroidSourcePagerView();
        Bundle args = new Bundle();
        args.putInt("REFRESHABLE_PLUGIN_ID_PARAM", getPluginId());
        // Arguments are set before the fragment is added, so they are kept when the system
        // recreates it.
        pagerFragment.setArguments(args);

        return pagerFragment;
    }

    protected FolderScreen getPagerFragment() {
        if (contentFragment instanceof FolderScreen) {
            return (FolderScreen) contentFragment;
        }

        return null;
    }

    /**
     * Returns null when there is no pager fragment, no current grid or no presenter.
     */
    public FileHandler getSourceHandler() {
        ThumbnailsGridView listView = getThumbnailsView();

        if (listView != null) {
            FullSourceViewController controller = (FullSourceViewController) listView.getPresenter();
            if (controller != null) {
                return controller.getFileHandler();
            }
        }

        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // For request code 123, an OK result with either a selected label or a new-label extra
        // first closes the grid's action mode, then passes the data to the matching
        // ActivityResultUtils handler.
        if (requestCode == 123) {
            if (resultCode == Activity.RESULT_OK) {
                if (data.hasExtra("RESULT_LABEL_SELECTED")) {
                    dismissActionMode();
                    ActivityResultUtils.handleAddItemsResult(data, this,
                            Controller.getInstance());

                } else if (data.hasExtra("RESULT_CREATE_NEW_LABEL")) {
                    dismissActionMode();
                    ActivityResultUtils.handleCreateLabelResult(data, this,
                            Controller.getInstance());
                }
            }
        } else if (requestCode == Controller.ScreenID.SAVE_TO_SCREEN_ID.ordinal()) {
            // Save-to results are matched by the screen id's ordinal; the chosen File goes to the
            // current grid's file handler together with the PARAM_BWS_FORCED flag, which defaults
            // to false.
            if (resultCode == Activity.RESULT_OK &&
                    data.hasExtra("RESULT_PATH_SELECTED")) {
                File savePath = (File) data.getSerializableExtra("RESULT_PATH_SELECTED");
                if (Log.isLoggable(2)) {
                    Log.debug("SourcePagerScreen", () -> {
                        return "Selected path result: " + savePath.getPath();
                    });
                }

                FileHandler handler = getSourceHandler();
                if (handler != null) {
                    handler.handleFile(savePath, this, data.getBooleanExtra("PARAM_BWS_FORCED", false));
                }
            }
        }
    }

    protected abstract int getPluginId();

    protected abstract SearchHintsRepository createSearchHintHandler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_sourcepager_screen);

        // Add the toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Prepare the user interface.
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Add the fragment only the first time.
        contentFragment = fragmentManager.findFragmentByTag("SourcePagerScreen");

        // A fragment restored by the manager after recreation is found by its tag, so a second one
        // is not added.
        if (contentFragment == null) {
            contentFragment = createSourceFragment();
            fragmentManager
                    .beginTransaction()
                    .replace(R.id.common_fragmentcontainer,
                            contentFragment,
                            "SourcePagerScreen")
                    .commit();
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        SourcePagerActivity self = this;

        SearchView searchView = getSearchView();
        // Selecting a hint opens this plugin's search screen with an empty query; the hints come
        // from the subclass's repository.
        SearchHintViewHandler searchHintViewHandler = new SearchHintViewHandler(searchView, () ->
        {
            self.openSourceScreen();
        });

        searchHintViewHandler.show(createSearchHintHandler());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.menuid_fullsource_upload:
                openSelectiveUpload();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private ThumbnailsGridView getThumbnailsView() {
        FolderScreen pagerFragment = getPagerFragment();
        return pagerFragment != null ? pagerFragment.getCurrentGridView() : null;
    }

    private void dismissActionMode() {
        ThumbnailsGridView gridView = getThumbnailsView();
        if (gridView != null) {
            // The presenter's data source is treated as the grid's action mode; finishing it
            // closes any open multi-select before a label result is handled.
            ActionMode actionMode = (ActionMode) gridView.getPresenter().getDataSource();
            if (actionMode != null) {
                actionMode.finish();
            }
        }
    }

    private SearchView getSearchView() {
        return findViewById(R.id.searchView);
    }


    /**
     * Opens the search screen for the plugin named by getPluginId, with an empty query.
     */
    private void openSourceScreen() {
        Controller controller = Controller.getInstance();
        SourceRegistry connector = controller.getConnector();

        String query = "";
        ScreenNavigator syncManager = controller.getSyncManager();

        RefreshablePlugin plugin = connector.getSourceById(getPluginId());
        syncManager.showSearchScreen(this, plugin, query);
    }


    /**
     * Opens the selective upload screen for the plugin named by getPluginId.
     */
    private void openSelectiveUpload() {
        Controller controller = Controller.getInstance();
        ScreenNavigator syncManager = controller.getSyncManager();
        SourceRegistry connector = controller.getConnector();
        RefreshablePlugin plugin = connector.getSourceById(getPluginId());

        syncManager.showScreenForItem(Controller.ScreenID.SELECTIVE_UPLOAD_SCREEN_ID, plugin);
    }
}
