package com.gallavio.android.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import analytics.monitor.AnalyticsFlusher;

import com.gallavio.analytics.constants.ActivityName;
import com.gallavio.android.AppInitializer;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ScreenRegistry;
import com.gallavio.client.controller.TabbedSourcePagerAdapter;
import com.gallavio.client.ui.ThumbnailsGridView;
import com.gallavio.util.Log;
import com.gallavio.zefiro.R;
import com.google.android.material.tabs.TabLayout;

import app.sync.refresh.RefreshablePlugin;

import app.screen.ErrorView;
import app.screen.ProgressView;
import app.screen.ScreenResult;

import fab.FabListener;
import uk.co.markormesher.android_fab.FloatingActionButton;

import ui.FolderScreen;

/**
 * Fragment hosting a ViewPager of pages supplied by a PagerController, with tabs drawn in the
 * activity's TabLayout.
 */
public class AndroidSourcePagerView extends BaseFragment
	implements FolderScreen, ui.NoTabsScreen, FabListener {

	protected ViewPager viewPager;
    protected ScreenRegistry controller;
    private SourcePagerAdapter pagerAdapter;
    private TabLayout tabLayout;
    private int currentPage = 0;
    /**
     * Set when flush finds no grid view. Replayed when the adapter next creates a page fragment.
     */
    private boolean pendingRefresh = false;
    /** The main screen's button, and the page it was last handed to (bindFab). */
    private FloatingActionButton fab;
    private ScreenResult fabPage;
    /** The tab listener last added to the activity's TabLayout by showTabs. */
    private TabLayout.OnTabSelectedListener tabListener;

    protected void showTabs() {
        makeTabsVisible();
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        // Runs each time the fragment becomes visible, rebinding the tabs to the pager.
        tabLayout.setupWithViewPager(viewPager);
        // Of the three tab callbacks, only onTabReselected reacts, by showing the current page's error.
        tabLayout.removeOnTabSelectedListener(tabListener);
        tabListener = new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                goToTop();
            }
        };
        tabLayout.addOnTabSelectedListener(tabListener);
    }

    /**
     * Null while the controller or pager is missing.
     */
    private ScreenResult getCurrentFragment() {
        ScreenResult result = null;
        if (controller != null && viewPager != null) {
            result = controller.getScreen(viewPager.getCurrentItem());
        }
        return result;
    }

    /**
     * This is where we create the pager controller.
     * This method can be overridden to use a derived implementation.
     */
    protected ScreenRegistry createPagerController(RefreshablePlugin plugin, Controller c) {
        return new TabbedSourcePagerAdapter(plugin, c);
    }

    private RefreshablePlugin getPluginFromArgs() {
        Bundle args = getArguments();
        // Without the plugin id argument the controller is created with a null plugin.
        if (!args.containsKey("REFRESHABLE_PLUGIN_ID_PARAM")) {
            Log.warn("AndroidSourcePagerView", "Source plugin id param not found");
            return null;
        }
        int sourcePluginId = args.getInt("REFRESHABLE_PLUGIN_ID_PARAM");
        return AppInitializer.getInstanceCompat(getActivity()).getPluginManager().getSourceById(sourcePluginId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the plugin
        RefreshablePlugin plugin = getPluginFromArgs();
        controller = createPagerController(plugin, Controller.getInstance());

        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_sourcepagerview, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,  ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.frasourcepagerview, container, false);
        
        pagerAdapter = new SourcePagerAdapter(getChildFragmentManager());
        // Found in the activity, not in this fragment's layout, so the activity layout must
        // contain the tablayout id.
        tabLayout = (TabLayout)getActivity().findViewById(R.id.tablayout);
        
        viewPager = (ViewPager)v.findViewById(R.id.view_pager);
        // Set the adapter providing the page fragments
        viewPager.setAdapter(pagerAdapter);
        // The first page shown is the index returned by controller.getItemCount().
        viewPager.setCurrentItem(controller.getItemCount());

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            // On page change the controller loads the new page before the flush in onPageChanged
            // runs.
            @Override
            public void onPageSelected(int position) {
                controller.loadView(position);
                onPageChanged(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });

        // Hidden fragments skip the tabs. onHiddenChanged shows them once the fragment is visible.
        if (!isHidden()) {
            showTabs();
        }

        return v;
    }
    
    protected void hideTabs() {
    	tabLayout.setVisibility(View.GONE);
    }
    
    protected void makeTabsVisible() {
    	tabLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            showTabs();
        }
    }

    @Override
    public ThumbnailsGridView getFirstGridView() {
        return (controller != null)?controller.createGridView():null;
    }

    @Override
    public ThumbnailsGridView getCurrentGridView() {
        if (controller == null || viewPager == null)
            return null;
        
        return controller.getGridView(viewPager.getCurrentItem());
    }

    @Override
    public void goToTop() {
        ScreenResult screen = getCurrentFragment();
        if (screen instanceof ErrorView) {
            ((ErrorView)screen).goToTop();
        }
    }

    @Override
    public void scrollToItem(long completed) {
        final ScreenResult screen = getCurrentFragment();
        if (screen instanceof ProgressView) {
            ((ProgressView)screen).scrollToItem(completed);
        }
    }

    @Override
    public RefreshablePlugin getSourcePlugin() {
        // Falls back to reading the plugin from the arguments before the controller exists.
        return controller != null?controller.getDataSource(): getPluginFromArgs();
    }

    @Override
    public void flush() {
        // With no grid view yet, the flush is deferred until a page fragment is created.
        AnalyticsFlusher flusher = getFirstGridView();
        if (flusher != null) {
            flusher.flush();
        } else {
            pendingRefresh = true;
        }
    }

    /*
     * Invoked every time a screen fragment is created. This is where we have to
     * re-submit pending refresh requests.
     */
    private void refreshIfPending() {
        if (pendingRefresh) {
            pendingRefresh = false;
            flush();
        }
    }

    /**
     * The main screen hands its button to the tab's screen; the pager hands it on to the page
     * shown, once that page is there (bindFab runs again as pages are made and changed).
     */
    @Override
    public void onFabClicked(FloatingActionButton fab) {
        this.fab = fab;
        fabPage = null;
        fab.hide(false);
        bindFab();
    }

    /** The page shown gets the button if it takes it, else the button stays hidden. */
    private void bindFab() {
        ScreenResult page = getCurrentFragment();
        if (fab != null && page != null && page != fabPage) {
            fabPage = page;
            if (page instanceof FabListener) {
                ((FabListener) page).onFabClicked(fab);
            } else {
                fab.hide(false);
            }
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back is consumed only when the controller reports the current page as loaded.
        return controller != null && controller.isLoaded(viewPager.getCurrentItem());
    }

    @Override
    public void onConfirm() {
        super.onConfirm();

        // Allow each tab screen to react on confirm:
        notifyCurrentPageHidden();
    }

    private void onPageChanged(int currentPage) {
        // Flushes only on an actual page change, not when the same page is selected again.
        if (this.currentPage != currentPage) {
            this.currentPage = currentPage;
            flush();
        }
    }

    /**
     * Notify to the current page fragment that it is being hidden
     */
    private void notifyCurrentPageHidden() {
        if (viewPager != null && controller != null) {
            int current = viewPager.getCurrentItem();
            controller.refreshScreen(current);
        }
    }

    @Override
    public void setCurrentPage(int page) {
        if (viewPager != null) {
            // Moves the pager to the page with that index.
            viewPager.setCurrentItem(page);
        }
    }

    public class SourcePagerAdapter extends FragmentPagerAdapter {

		public SourcePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
            if (controller != null) {
                // Assumed non-null whenever a controller exists.
                fragment = (Fragment)controller.createView(position);

				// If there has been any flush requested earlier, also do it
				// here.
				refreshIfPending();

				Bundle args;
				if (fragment.getArguments() != null) {
					args = fragment.getArguments();
				} else {
					args = new Bundle();
				}
				// Existing arguments are kept; only this flag is added.
				args.putBoolean("EXTRA_NOT_RETAIN_INSTANCE", true);
				fragment.setArguments(args);
			}

			return fragment;
		}

		/** The pages are made (their views too) by now: the page shown gets the button. */
		@Override
		public void finishUpdate(ViewGroup container) {
			super.finishUpdate(container);
			bindFab();
		}

		@Override
		public int getCount() {
			// No pages until a controller exists.
			return controller != null ? controller.getColumnCount() : 0;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return controller != null ? controller.getTitle(position) : null;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Object viewItem = super.instantiateItem(container, position);
            if (controller != null) {
                // Registers the instance for its position so getScreen and getGridView can reach
                // it.
                controller.putScreen(position, viewItem);
            }
            return viewItem;
		}
	}

    /**
     * Get activity name. No activity name is provided by this view.
     */
	@Override
	public ActivityName getActivityName() {
		// This view reports no activity name.
		return null;
	}
}
