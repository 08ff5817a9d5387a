/*
 * Activity for choosing an account profile picture from the gallery. In onCreate it looks up the
 * sync source with id 2048 and sets up a ViewPager. The ViewPager's adapter yields a single grid
 * gallery page, filtered to pictures and in single-select mode, only when that source exists.
 * Search text typed in the action bar is debounced and handed, on the UI thread, to the gallery
 * fragment's grid controller. Gallery references are set either when the adapter builds the page
 * or when the fragment manager reattaches it after recreation.
 */
package com.gallavio.android.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.screen.ScreenResult;
import app.sync.refresh.RefreshablePlugin;
import cast.ui.CastMenuHelper;
import messages.MessageLookup;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.activities.AbstractThumbnailsGridFragment;
import com.gallavio.android.activities.ScreenBasicFragmentActivity;
import com.gallavio.android.activities.view.SearchDebounceListener;
import com.gallavio.android.source.media.gallery.GalleryChronologicalView;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ThumbnailsGridViewController;
import com.gallavio.client.ui.ThumbnailsGridView;
import com.gallavio.util.StringUtils;
import com.gallavio.zefiro.R;

public class AndroidEditPictureAccountScreen extends ScreenBasicFragmentActivity {

    private AppInitializer app;

    /**
     * Used here only to look up the sync source in onCreate.
     */
    private Controller controller9;

    /**
     * Holds the same gallery fragment as galleryFragment, typed as a screen result; both are set
     * together.
     */
    private ScreenResult galleryView;

    private AbstractThumbnailsGridFragment galleryFragment;

    private PictureGalleryPagerAdapter pagerAdapter;

    /**
     * Null when the connector has no source for id 2048. The pager then has no pages, and the
     * search hint gets an empty source name.
     */
    private RefreshablePlugin accountSource;

    /**
     * Pager view hosting the picture gallery
     */
    private ViewPager viewPager;

    private MessageLookup strings;

    /**
     * Text changes go through the debounce wrapper before reaching the grid controller.
     */
    private final SearchDebounceListener searchViewListener = new SearchDebounceListener(new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String newText) {
            // Returning false leaves submit handling to the SearchView itself.
            return false;
        }

        @Override
        public boolean onQueryTextChange(String token) {
            // Posted to the UI thread so the grid controller is updated there, whichever thread
            // delivers the debounced callback.
            runOnUiThread(() -> applySearchQuery(token));
            return true;
        }

        private void applySearchQuery(String searchString) {
            // Null until the gallery fragment exists, in which case the query is dropped.
            if (getGridController() != null) {
                getGridController().onSearchQuery(searchString);
            }
        }
    });

    /**
     * Pager adapter providing the single picture gallery page to the view pager.
     */
    public class PictureGalleryPagerAdapter extends FragmentPagerAdapter {

        public PictureGalleryPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // One page when the source exists, none otherwise; with none, getItem is never asked
            // for a page.
            return accountSource != null ? 1 : 0;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return null;
        }

        @Override
        public Fragment getItem(int pos) {
            // Builds the gallery with single selection, without cast or multi-select controls, and
            // with a "picture" media-type filter in its arguments. Both gallery fields are
            // assigned so search and grid access work at once.
            switch (pos) {
                case 0:
                    if (accountSource != null) {
                        galleryView = new GridGalleryView();
                        galleryFragment = (AbstractThumbnailsGridFragment) galleryView;
                        galleryFragment.setSingleSelectMode(true);
                        galleryFragment.setCastVisible(false);
                        galleryFragment.setMultiSelectVisible(false);

                        Bundle bundle = new Bundle();
                        bundle.putString("EXTRA_FILTER_BY_MEDIA_TYPE", "picture");

                        galleryFragment.setArguments(bundle);

                        return galleryFragment;
                    }
                    return null;
                default:
                    return null;
            }
        }
    }


    private void setupSearchView(final SearchView searchView) {

        // While the controller has a search filter set, the field shows that
        // filter again without submitting it (false), and focus is cleared.
        ThumbnailsGridViewController controller = getGridController();
        if (controller != null && controller.hasSearchFilter()
                && StringUtils.isNotEmpty(controller.getSearchFilter())) {
            searchView.setQuery(controller.getSearchFilter(), false);
            searchView.clearFocus();
        }

        // The hint's "${SOURCE}" placeholder is replaced by the source name. For example, a hint
        // "Search ${SOURCE}" with a source named "Photos" becomes "Search Photos", and without a
        // source it becomes "Search ".
        if (searchView != null) {
            searchView.setQueryHint(strings.getMessage("search_hint")
                    .replace("${SOURCE}", StringUtils.orEmpty(accountSource == null ? null : accountSource.getDisplayName())));
            searchView.setOnQueryTextListener(searchViewListener);
        }
    }

    /**
     * Returns the controller of the gallery grid, or null if there is no gallery yet
     */
    public ThumbnailsGridViewController getGridController() {
        return galleryFragment == null ? null : galleryFragment.getPresenter();
    }

    /**
     * After recreation the fragment manager restores the gallery page itself and the adapter does
     * not rebuild it, so this is where the fields are bound again.
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof GridGalleryView) {
            galleryView = (GridGalleryView) fragment;
            galleryFragment = (AbstractThumbnailsGridFragment) galleryView;
        }
    }


    /**
     * Gallery view whose layout type is fixed to Grid.
     */
    public static class GridGalleryView extends GalleryChronologicalView {

        @Override
        public ThumbnailsGridView.LayoutType getLayoutType() {
            return ThumbnailsGridView.LayoutType.Grid;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actaccountsettingseditpicture);

        app = AppInitializer.getInstanceCompat(this);
        strings = app.getLocalization();
        controller9 = app.getController();

        // May be null; the adapter and the search hint both handle that case.
        accountSource = controller9.getConnector().getSyncSource(2048);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        setTitle(strings.getMessage("accountsettings_edit_picture_title"));

        // Uses the activity's fragment manager, so the gallery page is reattached through
        // onAttachFragment on recreation.
        pagerAdapter = new AndroidEditPictureAccountScreen.PictureGalleryPagerAdapter(getSupportFragmentManager());

        viewPager = findViewById(R.id.view_pager_profile_pic_gallery);
        viewPager.setAdapter(pagerAdapter);
    }


    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        View v = super.onCreateView(name, context, attrs);
        return v;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_edit_picture_account, menu);

        // The cast entry is removed from this screen's menu.
        CastMenuHelper.removeCastMenuItem(menu);

        final MenuItem searchItem = menu.findItem(R.id.menuid_search);

        if (searchItem != null) {
            // The search action view is configured each time the menu is created, which restores
            // any active filter into the field.
            SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
            setupSearchView(searchView);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The action bar home button behaves like the back button.
        if (itemId == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.ACCOUNT_SETTINGS_SCREEN_EDIT_PICTURE_ID;
    }
}
