/*
 * Answers a content-picking intent by letting the user choose media from one or two source pages
 * and returning content URIs for the choices. The pager is built in onCreate, or after the storage
 * permission result when a request was started, and onResume then sends a logged-out user to login
 * once. In single-select mode a thumbnail tap goes through ItemIdCallback to addItemById. In
 * multi-select mode the done menu item runs submitSelection, which gathers selections from every
 * fragment in fragmentsBySource. Both paths meet in downloadSelected, which goes through the
 * bandwidth saver and then ItemDownloadTask. That task resolves each item to a local content URI,
 * downloading it when needed, and calls returnResult only when every item resolved.
 */
package com.gallavio.android.activities;

import app.ui.BaseActivity;

import androidx.core.view.MenuItemCompat;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import android.AndroidMediaUtils;

import app.mediametadata.MediaMetadataUtils;
import app.media.plugin.MediaTypePluginRegistry;
import app.permissions.Permissions.PermissionChecker;
import app.permissions.Permissions.PermissionRequest;
import app.platform.ServiceLocator;
import app.screen.ScreenNavigator;
import app.screen.ScreenView;
import app.sync.refresh.RefreshablePlugin;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.activities.view.SearchDebounceListener;

import com.gallavio.client.controller.BandwidthSaverController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FullSourceViewController;
import com.gallavio.client.engine.ItemDownloader;
import com.gallavio.client.engine.ItemLocalCopyDownloader;
import com.gallavio.client.engine.ItemFetchTask;
import com.gallavio.client.engine.ItemPreviewDownloader;
import com.gallavio.client.source.GallavioMediaSyncSource;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.ui.ThumbnailsGridView;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.platform.DialogManager;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtils;
import com.gallavio.zefiro.R;

import messages.MessageLookup;

import ui.ThumbnailsScreen;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Provides a simple UI to select a source and an item from the source and
 * complete an intent to facilitate content exchange with other apps.
 */
public class AndroidGetContentFromScreen extends BaseActivity implements ScreenView {

    private static final String TAG_LOG = "AndroidGetContentFromScreen";
    private static final String LOGIN_TRIGGERED_KEY = "LOGIN_TRIGGERED_KEY";

    /**
     * Page fragments keyed by their plugin's id, filled by configureFragment as the pager adapters
     * create pages. countSelected and submitSelection read selections from here, so a fragment not
     * registered here adds nothing to the result. A later fragment whose plugin has the same id
     * replaces the earlier entry.
     */
    private Map<Integer, ContentSourceFragment> fragmentsBySource = new HashMap<>();
    private ViewPager viewPager;
    /**
     * Set in setupViewPager's finally block, so onResume's login check is enabled even when setup
     * throws.
     */
    private volatile boolean setupDone = false;
    /**
     * Saved in the instance state so that a recreated activity still finishes on a logged-out
     * resume instead of showing the splash screen a second time.
     */
    private boolean loginTriggered = false;


    /**
     * Fired by SelectableThumbnailsFragment with the tapped item's id. configureFragment installs
     * it only in single-select mode, where one tap completes the pick.
     */
    private interface ItemIdCallback {
        void onItemChosen(Long itemId);
    }

    /**
     * Pairs a chosen record with the plugin it came from; the plugin supplies the sync source, the
     * tables and the temp dir used when the item must be downloaded.
     */
    private static class SelectedItem {
        StorageRecord media;
        RefreshablePlugin source;

        SelectedItem setSource(RefreshablePlugin source) {
            this.source = source;
            return this;
        }

        SelectedItem setMedia(StorageRecord media) {
            this.media = media;
            return this;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loginTriggered = savedInstanceState!=null
                ? savedInstanceState.getBoolean(LOGIN_TRIGGERED_KEY, false)
                : false;

        // When requestStorage returns true, setup waits for onRequestPermissionsResult; otherwise
        // the pager is built right away.
        boolean permissionRequested = PermissionRequest.of(this).requestStorage();
        if (!permissionRequested) {
            setupViewPager();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(LOGIN_TRIGGERED_KEY, loginTriggered);
    }


    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        loginTriggered = state.getBoolean(LOGIN_TRIGGERED_KEY, false);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Nothing happens until setup has run, nor while the user is logged in. The first resume
        // without a login shows the splash screen (login) and sets loginTriggered; a later one
        // still without a login finishes this activity.
        if (setupDone) {
            if (Controller.getInstance().getConfiguration().isUserLoggedOut()) {
                if (loginTriggered) {
                    finish();
                } else {
                    showSplashOnResume();
                }
            }
        }
    }

    private void showSplashOnResume() {
        Controller.getInstance();
        Controller.getGlobalProperties().put(Controller.GlobalProperty.CLOSE_MAIN_SCREEN_ON_RESUME, "");
        Controller.getInstance().getSyncManager()
                .showScreenById(Controller.ScreenID.SPLASH_SCREEN_ID);
        // Set after the splash screen is requested, so the next logged-out resume takes the finish
        // branch.
        loginTriggered = true;
    }

    private void setupViewPager() {
        try {
            AppInitializer.getInstanceCompat(this);

            setContentView(R.layout.actgetcontentfrom);
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);

            viewPager = (ViewPager) findViewById(R.id.actgetcontentfrom_view_pager);
            viewPager.setAdapter(createPagerAdapter());

            TabLayout tabLayout = (TabLayout) findViewById(R.id.tablayout);

            tabLayout.setVisibility(viewPager.getAdapter().getCount() > 1
                            ? View.VISIBLE
                            : View.GONE
            );
            tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
            tabLayout.setupWithViewPager(viewPager);
        } finally {
            setupDone = true;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The done item is only needed in multi-select mode; in single-select mode a tap on a
        // thumbnail returns the result directly.
        boolean result =  super.onCreateOptionsMenu(menu);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_get_content_from, menu);

        if (!allowsMultiple()) {
            // Hide ok button if multiple selection is not allowed
            MenuItem item = menu.findItem(R.id.menuid_get_content_from_source_done);
            item.setVisible(false);
        }

        return result;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.menuid_get_content_from_source_done:
                submitSelection();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionChecker permCheck = PermissionChecker.of(this);
        if (permCheck.hasStoragePermission()) {
            setupViewPager();
        } else {
            Log.debug(TAG_LOG, () -> "Storage permissions not granted. Going to show the warning popup");
            PermissionRequest.of(this).showDeniedDialog(false);
        }
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.GET_CONTENT_FROM_SCREEN_ID;
    }

    @Override
    public Activity getScreenActivity() {
        return this;
    }

    /**
     * Sums selections across all registered pages. getSelectionTitle uses it, so the title counts
     * items picked on every tab, not only on the visible one.
     */
    public int countSelected() {
        int count = 0;
        for (ContentSourceFragment fragment : fragmentsBySource.values()) {
            count += fragment.getPresenter().getSelectedCount();
        }
        return count;
    }

    /**
     * Returns true as soon as any item is pending and not local, meaning it still has to be
     * fetched. An empty list gives false.
     */
    private boolean hasLocalItems(List<SelectedItem> items) {
        for (SelectedItem selected : items) {
            if (MediaMetadataUtils.isPendingNotLocal(selected.media)) {
                return true;
            }
        }
        return false;
    }

    private boolean isDownloadSkipped(final List<SelectedItem> items) {
        ScreenNavigator controller = Controller.getInstance().getSyncManager();
        // The connectivity check and its toast run only when something must be downloaded, because
        // the && short-circuits. A selection that is already fully local proceeds even when
        // offline.
        return hasLocalItems(items) && !controller.isConnectedOrToast();
    }

    /**
     * A single URI in single-select mode goes in the intent's data. Otherwise every URI goes into
     * ClipData: the first creates it and each later one is appended, so three URIs give three clip
     * items. An empty list leaves the clip data null. The read-grant flag lets the calling app
     * open the content URIs.
     */
    private void returnResult(List<Uri> pathUris) {
        Intent intent = new Intent();
        if (pathUris.size()==1 && !allowsMultiple()) {
            intent.setData(pathUris.get(0));
        } else {
            ClipData clipData = null;
            for (Uri pathUri : pathUris) {
                if (clipData==null) {
                    clipData= ClipData.newRawUri(null, pathUri);
                } else {
                    clipData.addItem(new ClipData.Item(pathUri));
                }
            }
            intent.setClipData(clipData);
        }
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    private ContentSourceFragment createGridFragment(String mediaTypeFilter) {
        GridContentSourceFragment contentFragment = new GridContentSourceFragment();
        configureFragment(contentFragment, mediaTypeFilter);
        return contentFragment;
    }

    private ContentSourceFragment createListFragment() {
        ListContentSourceFragment contentFragment = new ListContentSourceFragment();
        configureFragment(contentFragment, null);
        return contentFragment;
    }

    /**
     * Reads the plugin from the fresh fragment before any arguments are set. In single-select mode
     * it binds a callback that captures that plugin, so an item id is looked up in the table of
     * the page it was tapped on.
     */
    private void configureFragment(ContentSourceFragment contentFragment, String mediaTypeFilter) {
        final RefreshablePlugin source = contentFragment.getRefreshPlugin();

        contentFragment.setSingleSelectMode(!allowsMultiple());
        contentFragment.setMultiSelectVisible(false);
        contentFragment.setCastVisible(false);
        if (!allowsMultiple()) {
            contentFragment.setCallback(itemId -> addItemById(source, itemId));
        }

        Bundle args = new Bundle();
        args.putBoolean("EXTRA_FILTER_BY_LOCAL_ONLY", true);
        // The local-only filter follows the intent's EXTRA_LOCAL_ONLY, and is false when the extra
        // is absent.
        args.putBoolean("EXTRA_FILTER_BY_LOCAL_ONLY", isLocalOnlyExtra());
        if (mediaTypeFilter != null) {
            args.putString("EXTRA_FILTER_BY_MEDIA_TYPE", mediaTypeFilter);
        }

        contentFragment.setArguments(args);
        fragmentsBySource.put(source.getId(), contentFragment);
    }

    /**
     * Raw type "picture" reads the record's local path, and every other type reads the item local
     * path. An empty path or a file that no longer exists gives null, and the caller then
     * downloads the item.
     */
    private Uri localUriOf(StorageRecord media) {
        String localItem = MediaMetadataUtils.getMediaTypeRaw(media).equals("picture")
                ? MediaMetadataUtils.getLocalPath(media)
                : MediaMetadataUtils.getItemLocalPath(media);
        if (StringUtils.hasText(localItem)) {
            return toContentUri(new File(localItem));
        }
        return null;
    }

    /**
     * Returns null for a missing file. An existing file is turned into a content URI by
     * AndroidMediaUtils, which is what returnResult hands to the caller.
     */
    private Uri toContentUri(File localItem) {
        return localItem.exists()
                ? new AndroidMediaUtils(this).getUriForFile(localItem)
                : null;
    }

    private MessageLookup getLocalization() {
        return Controller.getInstance().getSourceManager();
    }

    /**
     * Read from the intent on each call. Missing extras or a missing key mean single-select.
     */
    private boolean allowsMultiple() {
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey(Intent.EXTRA_ALLOW_MULTIPLE)) {
            return extras.getBoolean(Intent.EXTRA_ALLOW_MULTIPLE);
        }
        return false;
    }

    private boolean isLocalOnlyExtra() {
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey(Intent.EXTRA_LOCAL_ONLY)) {
            return extras.getBoolean(Intent.EXTRA_LOCAL_ONLY);
        }
        return false;
    }

    private boolean isVideoIntent() {
        String type = getIntent().getType();
        return type != null && type.startsWith("video/");
    }

    private boolean isImageIntent() {
        String type = getIntent().getType();
        return type != null && type.startsWith("image/");
    }

    /**
     * The image check comes first. A type that fits neither prefix gets the gallery plus docs
     * pager.
     */
    private PagerAdapter createPagerAdapter() {
        if (isImageIntent()) {
            return new PictureSourcePagerAdapter(getSupportFragmentManager());
        }
        if (isVideoIntent()) {
            return new VideoSourcePagerAdapter(getSupportFragmentManager());
        }
        return new SourcesPagerAdapter(getSupportFragmentManager());
    }

    /**
     * Wraps the single tapped item in a list so that it takes the same bandwidth and download path
     * as a multi-selection.
     */
    private void addItemById(final RefreshablePlugin source, Long itemId) {
        StorageRecord item = MediaMetadataUtils.getItemByKey(itemId, source.getActiveTable());
        downloadSelected(Arrays.asList(new SelectedItem()
                .setMedia(item)
                .setSource(source)
        ));
    }

    /**
     * Looks up each selected id in the active table of its own page's plugin. Ids with no record
     * there are dropped, so the list can be shorter than countSelected().
     */
    private void submitSelection() {
        List<SelectedItem> items = new ArrayList<>();
        for (ContentSourceFragment fragment : fragmentsBySource.values()) {
            for (Long selected : fragment.getPresenter().getSelectedItemIds()) {
                StorageRecord media = MediaMetadataUtils.getItemByKey(selected, fragment.getRefreshPlugin().getActiveTable());
                if (media != null) {
                    items.add(new SelectedItem().setMedia(media).setSource(fragment.getRefreshPlugin()));
                }
            }
        }
        downloadSelected(items);
    }

    /**
     * Stops silently (apart from the connectivity toast) when items need downloading and there is
     * no connection. Otherwise the bandwidth saver decides, and its completion starts
     * ItemDownloadTask.
     */
    private void downloadSelected(final List<SelectedItem> items) {
        if (isDownloadSkipped(items)) {
            return;
        }

        Controller.getInstance().getBandwidthSaver().requestTransfer(
                this,
                new BandwidthSaverController.BandwidthTask() {
                    @Override
                    public boolean isBandwidthAvailable(long limit) {
                        // Returns true when some item that still has to be fetched is larger than
                        // the limit; local items never count, whatever their size. Example: with a
                        // limit of 10 MB, one pending 25 MB item gives true, while all-local items
                        // give false.
                        for (SelectedItem selected : items) {
                            if (MediaMetadataUtils.isPendingNotLocal(selected.media)
                                    && MediaMetadataUtils.getSize(selected.media) > limit) {
                                return true;
                            }
                        }
                        return false;
                    }

                    @Override
                    public void complete(boolean confirmedAfterWarning) {
                        new ItemDownloadTask(AndroidGetContentFromScreen.this, items).execute();
                    }
                },
                true,
                false,
                false
        );
    }

    /**
     * Single-page adapter for typed requests: one grid filtered to the given media type, titled as
     * the gallery. Any position other than 0 has no fragment and no title.
     */
    private abstract class SingleSourcePagerAdapter extends FragmentPagerAdapter {

        private final String mediaType;

        public SingleSourcePagerAdapter(FragmentManager fm, String mediaType) {
            super(fm);
            this.mediaType = mediaType;
        }

        @Override
        public Fragment getItem(int position) {
            if (position == 0) {
                return createGridFragment(this.mediaType);
            }
            return null;
        }

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (position == 0) {
                return getLocalization().getString("sourcepagerview_gallery");
            }
            return null;
        }
    }

    private class PictureSourcePagerAdapter extends SingleSourcePagerAdapter {
        public PictureSourcePagerAdapter(FragmentManager fm) {
            super(fm, "picture");
        }
    }

    private class VideoSourcePagerAdapter extends SingleSourcePagerAdapter {
        public VideoSourcePagerAdapter(FragmentManager fm) {
            super(fm, "video");
        }
    }

    /**
     * Default adapter for untyped requests: page 0 is an unfiltered gallery grid and page 1 is the
     * documents list.
     */
    private class SourcesPagerAdapter extends FragmentPagerAdapter {

        public SourcesPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return createGridFragment(null);
                case 1:
                    return createListFragment();
            }
            return null;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getLocalization().getString("sourcepagerview_gallery");
                case 1:
                    return getLocalization().getString("sourcepagerview_docs");
            }
            return null;
        }
    }


    /**
     * Thumbnail controller for the picker pages. The screen passed in must be a
     * ContentSourceFragment, because the constructor casts it and keeps it as owner to reach the
     * item callback.
     */
    public static class SelectableThumbnailsFragment extends BaseListFragment {

        private final ContentSourceFragment owner;

        public SelectableThumbnailsFragment(ThumbnailsScreen screen,
                                            Controller controller) {
            super(screen, controller);
            this.owner = (ContentSourceFragment)screen;
        }

        @Override
        public void onThumbnailClicked(ThumbnailView view) {
            // The callback fires first, so in single-select mode a tap starts the download even
            // though the selection handling below still runs. With neither mode active, the tap
            // opens the item instead of selecting it.
            if (owner.getCallback() != null) {
                owner.getCallback().onItemChosen(view.getItemId());
            }
            if (!isSingleSelectMode() && !isMultiSelectMode()) {
                openItem(view.getItemId());
            } else {
                super.onThumbnailClicked(view);
            }
        }

        /** The base's hook for leaving multi-select mode. */
        @Override
        protected void onMultiSelectStarted() {
            ((Fragment)this.view).getActivity().invalidateOptionsMenu();
        }

        @Override
        protected void onMultiSelectEntered() {
            // Rebuilds the activity's options menu after the base class has switched modes, so the
            // menu reflects the new state.
            super.onMultiSelectEntered();
            ((Fragment)this.view).getActivity().invalidateOptionsMenu();
        }

        /**
         * Counts selections through the host activity, which must be an
         * AndroidGetContentFromScreen. Example: with three items picked across both tabs, "${N}"
         * in actionbar_items_selected becomes "3". With none picked, the title is the singular or
         * plural prompt, depending on single-select mode.
         */
        @Override
        protected String getSelectionTitle() {
            int selected = ((AndroidGetContentFromScreen)owner.getActivity()).countSelected();
            String title = this.singleSelectMode
                    ? strings.getString("actionbar_select_item")
                    : strings.getString("actionbar_select_items");
            return (selected > 0)
                    ? StringUtils.replace(
                            strings.getString("actionbar_items_selected"),
                            "${N}",
                            Integer.toString(selected)
                    )
                    : title;
        }
    }

    /**
     * Base for the picker pages. It carries the single-select callback, installs
     * SelectableThumbnailsFragment as its controller and adds a search box scoped to its plugin.
     */
    public static abstract class ContentSourceFragment extends ControllerActivity {

        private ItemIdCallback callback;

        public ContentSourceFragment() {
            // Without this the fragment's onCreateOptionsMenu is not called and the search item
            // never appears.
            setHasOptionsMenu(true);
        }

        public ItemIdCallback getCallback() {
            return callback;
        }

        public void setCallback(ItemIdCallback callback) {
            this.callback = callback;
        }

        @Override
        protected FullSourceViewController createController() {
            return new SelectableThumbnailsFragment(
                    this,
                    Controller.getInstance()
            );
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            super.onCreateOptionsMenu(menu, inflater);

            inflater.inflate(R.menu.menu_get_content_from_fragment, menu);

            MenuItem searchItem = menu.findItem(R.id.menuid_search);
            if (searchItem != null) {
                setupSearch((SearchView) MenuItemCompat.getActionView(searchItem));
            }
        }

        /**
         * Checks in order: presenter still loading shows a waiting view; a running refresh shows
         * the loading text; otherwise it shows the empty-page message and tags the container with
         * displayTarget.
         */
        @Override
        protected void fillEmptyView(ViewGroup container) {
            if (getPresenter().isLoading()) {
                showWaitingPlaceholder(container);
            } else if (controller.getRefreshTrigger().isRunning()) {
                showLoadingPlaceholder(messageLookup.getString("loading_string"), getSourceResId(), container);
            } else {
                showPlaceholder(emptyPageMessage(), "", getSourceResId(), container);
                container.setTag(displayTarget);
            }
        }

        /**
         * The hint substitutes the escaped plugin display name for ${SOURCE}. Queries pass through
         * SearchDebounceListener and are then applied on the UI thread, whichever thread the
         * wrapper delivers on. A query that arrives while the fragment is detached is dropped.
         */
        private void setupSearch(SearchView s) {
            if (s != null) {
                s.setQueryHint(
                        Controller.getInstance().getSourceManager().getString("search_hint")
                                .replace("${SOURCE}", StringUtils.escape(getRefreshPlugin().getDisplayName()))
                );
                s.setOnQueryTextListener(new SearchDebounceListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextChange(String query) {
                        Activity activity = getActivity();
                        if (activity != null) {
                            activity.runOnUiThread(() -> applyQuery(query));
                        }
                        return true;
                    }

                    private void applyQuery(String query) {
                        if (getPresenter() != null) {
                            getPresenter().onSearchQuery(query);
                        }
                    }

                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        // Returning false leaves submit handling to SearchView; filtering happens
                        // only on text changes.
                        return false;
                    }
                }));
            }
        }

        private String emptyPageMessage() {
            // Fills the empty-page pair message with the plugin's name.
            return messageLookup.getPairMessage("get_content_empty_page", getRefreshPlugin().getName());
        }
    }

    public static class ListContentSourceFragment extends ContentSourceFragment {
        @Override
        public ThumbnailsGridView.LayoutType getLayoutType() {
            return ThumbnailsGridView.LayoutType.List;
        }

        @Override
        protected int getPlaceholderIndex() {
            // The list shows the files source (256); the grid the gallery (2048).
            return 256;
        }
    }

    public static class GridContentSourceFragment extends ContentSourceFragment {
        @Override
        public ThumbnailsGridView.LayoutType getLayoutType() {
            return ThumbnailsGridView.LayoutType.Grid;
        }

        @Override
        protected int getPlaceholderIndex() {
            return 2048;
        }
    }


    /**
     * Resolves every chosen item to a content URI off the main thread while showing a determinate,
     * cancelable progress dialog. The dialog is created in onPreExecute on the UI thread, so
     * onProgressUpdate and onPostExecute can rely on progressDialog being set.
     */
    private class ItemDownloadTask extends AsyncTask<Void, Integer, List<Uri>> {

        final ScreenView activity;
        final List<SelectedItem> items;
        final ScreenNavigator controller;
        final MessageLookup strings;
        DialogManager.ProgressHandle progressDialog;


        public ItemDownloadTask(ScreenView activity, List<SelectedItem> items) {
            this.activity = activity;
            this.items = items;
            this.controller = Controller.getInstance().getSyncManager();
            this.strings = Controller.getInstance().getSourceManager();
        }

        @Override
        protected List<Uri> doInBackground(Void... voids) {
            // Items are handled in order; any that throws or resolves to null is left out of the
            // list. Progress reports the 1-based index of the item just done. Example: with three
            // items where the second fails, the list holds two URIs and progress goes 1 then 3.
            List<Uri> paths = new ArrayList<>(items.size());
            for (int i = 0; i < items.size(); i++) {
                SelectedItem selected = items.get(i);

                try {
                    Uri downloaded = resolveItemUri(selected);
                    if (downloaded != null) {
                        paths.add(downloaded);
                        publishProgress(i + 1);
                    }
                } catch (Exception e) {
                    Log.error(TAG_LOG, () -> "Error while preparing item", e);
                }
            }
            return paths;
        }

        /**
         * A usable local copy avoids any transfer; only items without one are downloaded.
         */
        private Uri resolveItemUri(SelectedItem selected) {
            Uri localItem = localUriOf(selected.media);
            if (localItem != null) {
                return localItem;
            }

            return downloadItem(selected);
        }

        private Uri downloadItem(SelectedItem selected) {
            Log.debug(TAG_LOG, () -> "downloading item "+selected);
            // download() returns the saved path; an empty result means nothing was saved and gives
            // null.
            String saved = createDownloadItem(selected).download();
            if (StringUtils.hasText(saved)) {
                return toContentUri(new File(saved));
            }
            return null;
        }

        private ItemDownloader createDownloadItem(SelectedItem selected) {
            // The plugin's sync source must be a GallavioMediaSyncSource; the cast throws
            // otherwise.
            GallavioMediaSyncSource source = (GallavioMediaSyncSource) selected.source.getSyncSource();
            String mediaTypeName = MediaTypePluginRegistry.findPlugin(
                    MediaMetadataUtils.getMediaTypeRaw(selected.media)
            ).getMediaType();
            // Pictures use the preview downloader, videos ItemFetchTask, and every other media
            // type ItemLocalCopyDownloader, each writing into its type's cache directory.
            switch (mediaTypeName) {
                case "picture": {
                    return new ItemPreviewDownloader(
                            selected.media,
                            source.getItemsTable(),
                            source.getTempDir(),
                            cacheDirFor(selected.media).getPath(),
                            source
                    );
                }
                case "video": {
                    return new ItemFetchTask(
                            selected.media,
                            source.getItemsTable(),
                            source.getTempDir(),
                            cacheDirFor(selected.media).getPath(),
                            source
                    );
                }
                default: {
                    return new ItemLocalCopyDownloader(
                            selected.media,
                            source.getItemsTable(),
                            source.getTempDir(),
                            cacheDirFor(selected.media).getPath(),
                            source
                    );
                }
            }
        }

        /**
         * Cache directory is the storage dir of the plugin for the record's raw media type,
         * created with its parents if absent.
         */
        private File cacheDirFor(StorageRecord media) {
            final File cacheDir = MediaTypePluginRegistry.findPlugin(
                    MediaMetadataUtils.getMediaTypeRaw(media)
            ).getStorageDir();
            return ensureDirectory(cacheDir);
        }

        private File ensureDirectory(File dir) {
            if (!dir.exists()) {
                dir.mkdirs();
            }
            return dir;
        }


        @Override
        protected void onProgressUpdate(Integer... progress) {
            progressDialog.setProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(List<Uri> result) {
            progressDialog.dismiss();
            // One missing URI is enough to show the failure toast and keep the picker open; only a
            // complete set is returned to the caller.
            if (result.size() != items.size()) {
                controller.postToast(strings.getString("get_content_preparing_failed_message"));
            } else {
                returnResult(result);
            }
        }

        @Override
        protected void onPreExecute() {
            DialogManager platformInfo = ServiceLocator.getDialogManager();
            String message = strings.getString("get_content_preparing_message");
            DialogManager.ProgressConfig progress = new DialogManager.ProgressConfig();
            progress.indeterminate = false;
            // Max equals the item count, matching the 1-based indexes published by doInBackground.
            progress.max = items.size();
            progress.message = message;
            progress.cancelAction = () -> cancelTask();
            progress.cancelable = true;
            progressDialog = platformInfo.showProgressDialog(activity, progress);
        }

        private void cancelTask() {
            // cancel(true) may interrupt the running download. AsyncTask then skips onPostExecute,
            // so no result is returned.
            cancel(true);
        }
    }
}
