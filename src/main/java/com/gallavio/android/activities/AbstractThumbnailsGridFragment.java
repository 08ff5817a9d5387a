/*
 * Shows a source's items in a RecyclerView laid out as a list, grid or mosaic, and connects it to
 * a ThumbnailsGridViewController that subclasses create and getPresenter builds lazily. onCreate
 * subscribes to the controller's column-count selections. onCreateView builds the layout manager,
 * adapter, fast scroller and scroll listeners, then asks the controller to refresh, and onDestroy
 * releases them. The column count is held in spanCount, where -1 means not yet computed: it is
 * derived from the measured width after layout, changed by pinch gestures or menu selections, and
 * pushed to adapter and layout manager by updateLayout. Whenever the adapter has zero items the
 * empty view is shown, and its contents are rebuilt only when its tag marks a different empty
 * state or a reload is requested.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.ViewUtils;
import com.gallavio.android.source.media.gallery.DividerItemDecoration;
import com.gallavio.android.source.media.gallery.GalleryFastScroller;
import com.gallavio.android.source.media.gallery.GridSpacingItemDecoration;
import com.gallavio.android.source.media.gallery.ItemSpacingDecoration;
import com.gallavio.android.source.media.gallery.TextSectionIndicator;
import com.gallavio.android.source.media.gallery.TimelineFastScroller;
import com.gallavio.client.controller.Cast;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ThumbnailsGridViewController;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.ui.ThumbnailsGridView;
import com.gallavio.util.Log;
import com.gallavio.util.RxUtils;
import com.gallavio.zefiro.R;

import java.util.HashMap;

import adapter.CompositeAdapter;
import adapter.MosaicMetadataAdapter;
import adapter.SectionProvider;

import cast.ui.CastFactory;
import cast.ui.CastMenuHelper;

import messages.MessageLookup;

import app.sync.refresh.RefreshablePlugin;

import io.reactivex.disposables.Disposable;

import schedulers.MainThreadScheduler;

/**
 * Base fragment showing the items of a source as a list, a grid or a mosaic.
 */
public abstract class AbstractThumbnailsGridFragment extends BaseFragment implements ThumbnailsGridView {

    private final static String TAG_LOG = "AndroidThumbnailsGridView";

    protected Customization customization;
    protected Controller controller;
    protected MessageLookup messageLookup;
    protected ThumbnailsGridViewController gridController;
    private Cast cast;

    /**
     * -1 means not computed yet; computeSpanCount replaces it from the measured width and
     * resetSpanCount puts it back.
     */
    private int spanCount = -1;

    protected RecyclerView recyclerView;

    protected MenuItem layoutItem;
    protected MenuItem multiselectItem;
    protected MenuItem viewOrderItem;

    protected TextView bucketTitle;
    protected RelativeLayout emptyView;

    protected Drawable filteredIcon;
    private GalleryFastScroller fastScroller;
    /**
     * Identity-only markers stored as emptyView's tag, so updateEmptyVisibility can tell which
     * empty content is inflated and skip rebuilding it when the state has not changed.
     */
    protected final Object displayTarget = new Object();
    protected final Object searchEmptyTarget = new Object();
    protected final Object helper = new Object();
    private boolean singleSelectMode = false;

    /**
     * Read in onCreateOptionsMenu, so the setters below only take effect if called before the menu
     * is built.
     */
    private boolean multiSelectVisible = true;
    private boolean castVisible = true;
    private boolean refreshEnabled = true;

    /**
     * Opened in onCreate and disposed in onDestroy.
     */
    private Disposable subscription;

    @Override
    public String getTitle() {
        return "ALL";
    }

    /**
     * Called by getPresenter whenever gridController is null, including again after onDestroy has
     * cleared it.
     */
    protected abstract ThumbnailsGridViewController createController();

    /**
     * Index used to look up the source in getRefreshPlugin.
     */
    protected abstract int getPlaceholderIndex();

    protected abstract RecyclerView.Adapter createAdapter();

    /**
     * Column count for the grid layout manager, also used as the lower bound in computeSpanCount
     * for grid layouts.
     */
    protected int getGridColumnCount() {
        return 3;
    }

    protected int getLayoutResId() {
        return R.layout.frafullsource;
    }

    /**
     * Divides the available width to get the default span count, e.g. 480 dp / 160 = 3 columns.
     */
    private int getPreferredColumnWidth() {
        // Returns the preferred column width in dp units.
        return 160;
    }

    /**
     * increaseSpanCount adds a column only while each column would stay wider than this.
     */
    private int getMinColumnWidth() {
        // Returns the minimum column width in dp units.
        return 80;
    }

    public boolean isSectionIndicatorEnabled() {
        return false;
    }

    /**
     * Method called when something in the adapter changes and notifies the view for
     * the change.
     */
    protected void onAdapterChanged() {
        // Passing false re-checks the empty view without forcing its contents to be rebuilt.
        setLoading(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        controller = Controller.getInstance();
        customization = controller.getCustomization();
        messageLookup = controller.getSourceManager();

        setHasOptionsMenu(true);
        cast = CastFactory.getInstance().createCast(getActivity());

        // Set the instance retaining or not, depending on the passed
        // parameters. If nothing is passed, the fragment is preserved
        // between rotations.
        Bundle args = getArguments();
        // Retained unless the argument is present and true: EXTRA_NOT_RETAIN_INSTANCE=true gives
        // false, while false, a missing key or missing arguments give true.
        boolean  retainInstance =
                args == null || !args.containsKey("EXTRA_NOT_RETAIN_INSTANCE")
                        || !args.getBoolean("EXTRA_NOT_RETAIN_INSTANCE", false);
        setRetainInstance(retainInstance);
        // getPresenter creates the controller here, before any view exists; selections arrive on
        // the main thread and become the span count, and errors only go to RxUtils.LOG_ERROR.
        subscription = getPresenter()
                .getSelectionObservable()
                .observeOn(MainThreadScheduler.mainThread())
                .subscribe(this::onColumnCountSelected, RxUtils.LOG_ERROR);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        Activity a = getHostActivity();
        // Returns before inflating when no host activity is attached, which leaves the menu item
        // fields unset.
        if (a == null) {
            return;
        }

        inflater.inflate(R.menu.menu_fullsource, menu);

        if (castVisible) {
            // The cast item is made visible only when the helper returns one.
            MenuItem item = CastMenuHelper.setupMenuItem(menu, cast);
            if (item != null) {
                item.setVisible(true);
            }
        } else {
            CastMenuHelper.removeCastMenuItem(menu);
        }

        // Applies a color filter on the refresh icon
        filteredIcon = a.getApplicationContext().getResources().getDrawable(R.drawable.obx_bt_refresh);
        // The drawable is kept in a field so onDestroy can clear the filter again.
        ViewUtils.applyColorFilter(filteredIcon);

        // The inflated menu must contain this id, since the item is dereferenced immediately.
        multiselectItem = menu.findItem(R.id.menuid_enter_multiselect);
        multiselectItem.setVisible(multiSelectVisible);

        layoutItem = menu.findItem(R.id.menuid_layout);
        viewOrderItem = menu.findItem(R.id.menuid_view_order);
        // layoutItem must be assigned first, because subclasses override setLayoutItemVisible to
        // change it.
        setLayoutItemVisible();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(getLayoutResId(), container, false);
        // The layout returned by getLayoutResId must provide these ids.
        recyclerView = (RecyclerView) v.findViewById(R.id.fullsource_gridview);
        bucketTitle = (TextView) v.findViewById(R.id.timeframebucket_lbltitle);
        emptyView = (RelativeLayout) v.findViewById(R.id.fullsource_emptyview);

        bucketTitle.setVisibility(View.GONE);
        // Forwards a flag set through setSingleSelectMode before the view was created.
        getPresenter().setSingleSelectMode(singleSelectMode);
        // Runs once after the first layout, when the measured width is known and computeSpanCount
        // can divide it; it removes itself so later layouts do not recompute.
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        updateLayout(false);
                    }
                });

        // getShownLayoutType decides both the layout manager here and the kind of fast scroller in
        // attachFastScroller.
        switch (getShownLayoutType()) {
            case List:
                setupListLayout();
                break;
            case Grid:
                setupGridLayout();
                break;
            case Mosaic:
                setupMosaicLayout();
                break;
        }
        RecyclerView.Adapter adapter = createAdapter();

        // Every full data change reaches onAdapterChanged, which subclasses can override; the
        // default re-evaluates the empty view.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                onAdapterChanged();
            }
        });
        recyclerView.setAdapter(adapter);
        RelativeLayout scrollbarPlaceholder = (RelativeLayout) v.findViewById(R.id.fullsource_scrollbar_place_holder);
        fastScroller = attachFastScroller(scrollbarPlaceholder);
        fastScroller.setRecyclerView(recyclerView);
        // A section indicator is attached only for adapters that provide sections, and
        // isSectionIndicatorEnabled decides whether it is shown.
        if (adapter instanceof SectionProvider) {
            TextSectionIndicator sectionIndicator = new TextSectionIndicator(getActivity(), bucketTitle);
            fastScroller.setSectionIndicator(sectionIndicator);
            updateSectionIndicatorShown();
        }

        // Forwards scroll state and deltas so the fast scroller's thumb tracks the list.
        recyclerView.addOnScrollListener(
                new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                        fastScroller.onScrollStateChanged(newState);
                    }

                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);
                        fastScroller.getOnScrollListener().onScrolled(recyclerView, dx, dy);
                    }
                }
        );

        getActivity().closeOptionsMenu();
        // Refresh comes last, after the adapter and its observer are in place, so the first data
        // change updates the empty view.
        gridController.refresh();
        return v;
    }

    /**
     * In this base version only the search-empty state gets content; with no search filter nothing
     * is inflated, and subclasses override this to add placeholders.
     */
    protected void fillEmptyView(ViewGroup group) {
        if (gridController.hasSearchFilter()) {
            inflateEmptySearch(emptyView);
        }
    }

    @Override
    public void onDestroy() {
        Log.trace(TAG_LOG, () -> "onDestroy");

        // Guarded because the view may never have been created.
        if (recyclerView != null) {
            recyclerView.setAdapter(null);
            recyclerView.setOnScrollListener(null);
        }

        recyclerView = null;

        // Torn down and then cleared, so a later getPresenter call would build a new controller.
        gridController.tearDown();

        gridController = null;

        ViewUtils.clearFilter(filteredIcon);

        subscription.dispose();

        super.onDestroy();
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // Pinching out (factor above 1) leaves fewer, larger columns, e.g. 1.3 turns 3 columns
            // into 2. Pinching in adds a column, and a factor of exactly 1 keeps the count but
            // still animates.
            if (detector.getScaleFactor() == 0.0f) {
                return;
            } else if (detector.getScaleFactor() > 1.0f) {
                decreaseSpanCount();
            } else if (detector.getScaleFactor() < 1.0f) {
                increaseSpanCount();
            }
            animateRelayout();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.debug(TAG_LOG, () -> " Selected menu item " + item.getTitle());

        // Handle item selection
        switch (item.getItemId()) {
            // Only home is handled here; other ids return false, so subclasses or the activity can
            // handle them.
            case android.R.id.home:
                onBackPressed(); // Simulate the back key pressed
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Disable the multiselect item when there is nothing to select
        if (menu.findItem(R.id.menuid_enter_multiselect) != null) {
            MenuItem item = menu.findItem(R.id.menuid_enter_multiselect);
            SpannableString s = new SpannableString(item.getTitle().toString());
            // Enabled when the adapter has items. Otherwise it is disabled and greyed when the
            // controller exists with no search filter or when the empty view is not GONE, and
            // enabled in the remaining case.
            if (recyclerView.getAdapter() != null && recyclerView.getAdapter().getItemCount() != 0) {
                item.setEnabled(true);
            } else if (getPresenter() != null && (getPresenter().getSearchFilter() == null ||
                    getPresenter().getSearchFilter().isEmpty()) || emptyView.getVisibility() != View.GONE) {
                // Item disabled.
                item.setEnabled(false);
                s.setSpan(new ForegroundColorSpan(Color.GRAY), 0, s.length(), 0);
            } else {
                item.setEnabled(true);
            }
            item.setTitle(s);
        }
        // Runs on every preparation, so the view-order item stays hidden in this base class.
        hideViewOrderItem();
    }

    /**
     * Takes effect only if called before onCreateView, which forwards it to the controller.
     */
    public void setSingleSelectMode(boolean singleSelectMode) {
        this.singleSelectMode = singleSelectMode;
    }

    public void setCastVisible(boolean visible) {
        castVisible = visible;
    }

    public void setMultiSelectVisible(boolean visible) {
        multiSelectVisible = visible;
    }

    /**
     * Called from onCreateOptionsMenu once layoutItem has been looked up.
     */
    protected void setLayoutItemVisible() {
        layoutItem.setVisible(true);
    }

    protected void hideViewOrderItem() {
        if (viewOrderItem != null) {
            viewOrderItem.setVisible(false);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Restores the map that onSaveInstanceState stored under "controller_state".
        if (savedInstanceState != null) {
            @SuppressWarnings("unchecked")
            HashMap<String, Object> state = (HashMap<String, Object>) savedInstanceState.getSerializable(
                    "controller_state");
            if (state != null) {
                getPresenter().restoreState(state);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent extras) {
        super.onActivityResult(requestCode, resultCode, extras);
        // Reacts only to an OK result from the item screen that carries a position extra; the -1
        // default is skipped below.
        if (requestCode == Controller.ScreenID.OPEN_ITEM_SCREEN_ID.ordinal() && resultCode == Activity.RESULT_OK && extras.hasExtra("RESULT_POSITION")) {
            int position = extras.getIntExtra("RESULT_POSITION", -1);
            if (position >= 0) {
                recyclerView.smoothScrollToPosition(position);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.debug(TAG_LOG, () -> "onConfigurationChanged");

        // A configuration change such as rotation changes the width, so a forced update resets the
        // span count and recomputes it from the new width once layout has finished.
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        updateLayout(true);
                    }
                });

        getActivity().closeOptionsMenu();
    }

    private GalleryFastScroller attachFastScroller(RelativeLayout container) {
        GalleryFastScroller fastScroller;

        // Mosaic gets a timeline scroller and other layouts the plain one; both are placed full
        // height against the right edge.
        if (getShownLayoutType() == LayoutType.Mosaic) {
            fastScroller = createTimelineFastScroller();
        } else {
            fastScroller = createFastScroller();
        }

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        fastScroller.setLayoutParams(params);

        container.addView(fastScroller);

        // The host activity is registered only if it implements the container interface.
        if (getHostActivity() instanceof GalleryFastScroller.FastScrollerContainer) {
            fastScroller.setFastScrollerContainer((GalleryFastScroller.FastScrollerContainer) getHostActivity());
        }
        return fastScroller;
    }

    private GalleryFastScroller createFastScroller() {
        GalleryFastScroller fastScroller = new GalleryFastScroller(getContext());
        // The 10 px right padding applies only to the plain scroller.
        fastScroller.setPadding(0, 0, 10, 0);
        return fastScroller;
    }

    private GalleryFastScroller createTimelineFastScroller() {
        TimelineFastScroller scroller = new TimelineFastScroller(getContext());
        return scroller;
    }

    public void onColumnCountSelected(int selectedIndex) {
        //+1 because 0 based
        spanCount = selectedIndex + 1;
        post(() -> animateRelayout());
    }

    // Fades the list out, applies the new span count and fades it back in
    private void animateRelayout() {
        // Fades to half opacity over 100 ms, relayouts at the dimmest point, then fades back over
        // 100 ms, so the column change happens while the list is dimmed.
        Animation fadeOut = new AlphaAnimation(1.0f, 0.5f);
        fadeOut.setInterpolator(new DecelerateInterpolator());
        fadeOut.setDuration(100);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                updateLayout(false);
                Animation fadeIn = new AlphaAnimation(0.5f, 1.0f);
                fadeIn.setInterpolator(new AccelerateInterpolator());
                fadeIn.setDuration(100);
                recyclerView.startAnimation(fadeIn);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
        recyclerView.startAnimation(fadeOut);
    }

    private void setupGridLayout() {
        int spacing = getResources().getDimensionPixelSize(R.dimen.thumbnail_padding_in_detailed_page);
        GridSpacingItemDecoration decoration = new GridSpacingItemDecoration(spacing);
        recyclerView.addItemDecoration(decoration);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), getGridColumnCount()));
    }

    private void setupListLayout() {
        DividerItemDecoration decoration = new DividerItemDecoration(getActivity());
        recyclerView.addItemDecoration(decoration);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
    }

    private void setupMosaicLayout() {
        int mosaicSpacing = getResources().getDimensionPixelSize(R.dimen.thumbnail_padding_in_mosiac_page);
        //Decoration for mosaic view.
        ItemSpacingDecoration mosaicDecoration = new ItemSpacingDecoration(mosaicSpacing);
        recyclerView.addItemDecoration(mosaicDecoration);
        // Mosaic starts with 2 vertical columns; the grid scrolls itself, as the fast scroller and
        // the touch listener below expect.
        StaggeredGridLayoutManager staggeredLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(staggeredLayoutManager);
        //Configuration related to pinch in/out. Only for mosaic view.
        ScaleGestureDetector scaleGestureDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
        recyclerView.setOnTouchListener(
                (v, e) -> {
                    scaleGestureDetector.onTouchEvent(e);
                    return false;
                });
    }

    /**
     * Lower bound for the span count, taken from the current layout manager: the grid column
     * count, 2 for staggered, 1 otherwise.
     */
    private int getLayoutSpanCount() {
        int spanCount = 1;
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            spanCount = getGridColumnCount();
        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
            spanCount = 2;
        }
        return spanCount;
    }

    /**
     * Computed once and kept, so pinch and menu changes persist until resetSpanCount. With grid
     * default 3: 1080 px at density 3 is 360 dp, 360/160 = 2, so max gives 3; 1600 px at density 2
     * is 800 dp, giving 5.
     */
    protected int computeSpanCount() {
        if (spanCount == -1) {
            // Compute the span count from the available width.
            spanCount = Math.max(getAvailableWidthDp() / getPreferredColumnWidth(), getLayoutSpanCount());
        }

        return spanCount;
    }

    private int getAvailableWidthDp() {
        // Converts measured pixels to dp; before measurement the width is 0.
        return (int) (recyclerView.getMeasuredWidth() /
                getResources().getDisplayMetrics().density);
    }

    /**
     * A forced update drops the current count so it is recomputed. The same count goes to
     * composite or mosaic adapters and to grid or staggered layout managers, followed by a full
     * data change so items rebind at the new size; a linear layout only updates the adapters.
     */
    protected void updateLayout(boolean forced) {
        if (forced) {
            resetSpanCount();
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter instanceof CompositeAdapter) {
            ((CompositeAdapter) adapter).setColumnCount(computeSpanCount());
        }
        if (adapter instanceof MosaicMetadataAdapter) {
            ((MosaicMetadataAdapter) adapter).setColumnCount(computeSpanCount());
        }
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            ((GridLayoutManager) layoutManager).setSpanCount(computeSpanCount());
            recyclerView.getAdapter().notifyDataSetChanged();
        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
            ((StaggeredGridLayoutManager) layoutManager).setSpanCount(computeSpanCount());
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    protected int increaseSpanCount() {
        // With 360 dp and 3 columns, 360/4 = 90 > 80 gives 4; next, 360/5 = 72 does not, so it
        // stays at 4.
        if (getAvailableWidthDp() / (spanCount + 1) > getMinColumnWidth()) {
            spanCount++;
        }
        return spanCount;
    }

    protected int decreaseSpanCount() {
        // Never goes below one column.
        if (spanCount > 1) {
            spanCount--;
        }
        return spanCount;
    }

    public int getSpanCount() {
        return spanCount;
    }

    protected void resetSpanCount() {
        spanCount = -1;
    }

    /**
     * Linear scan comparing item ids; scrolls to the first match and does nothing if none matches.
     */
    private void scrollToItemId(long id) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            int count = adapter.getItemCount();
            for (int i = 0; i < count; i++) {
                if (adapter.getItemId(i) == id) {
                    recyclerView.scrollToPosition(i);
                    break;
                }
            }
        }
    }

    @Override
    public void post(Runnable task) {
        Activity a = getHostActivity();
        if (a != null) {
            a.runOnUiThread(task);
        }
    }

    @Override
    public void scrollToItem(long itemId) {
        if (recyclerView != null && recyclerView.getAdapter() != null) {
            // With an empty adapter, the scroll waits for the next full data change, runs once and
            // unregisters its observer, so a request made before data loads still applies.
            if (recyclerView.getAdapter().getItemCount() == 0) {
                recyclerView.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                    @Override
                    public void onChanged() {
                        scrollToItemId(itemId);
                        recyclerView.getAdapter().unregisterAdapterDataObserver(this);
                    }
                });
            } else scrollToItemId(itemId);
        }
    }

    @Override
    public void goToTop() {
        if (recyclerView != null) {
            recyclerView.scrollToPosition(0);
        }
    }

    /**
     * reload forces the empty contents to be rebuilt even when the tag already matches.
     */
    private void updateEmptyVisibility(boolean reload) {
        if (recyclerView != null) {
            if (recyclerView.getAdapter().getItemCount() == 0) {
                emptyView.setVisibility(View.VISIBLE);
                // Identity comparison against the marker objects; a different state or a forced
                // reload clears and refills the view.
                if (getEmptyStateTag() != emptyView.getTag() || reload) {
                    emptyView.removeAllViews();
                    fillEmptyView(emptyView);
                }
            } else {
                emptyView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void setLoading(boolean loading) {
        // setLoading(true) forces a rebuild of the empty contents; false only rebuilds when the
        // state changed.
        post(() -> updateEmptyVisibility(loading));
    }

    /** Turns the grid's refresh on or off; subclasses that reload on their own turn it off. */
    public void setRefreshEnabled(boolean enabled) {
        refreshEnabled = enabled;
    }

    /** Called when the fragment's visibility to the user changes. */
    public void onVisibilityChanged(boolean visible) {
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        onVisibilityChanged(isVisibleToUser);
    }

    @Override
    public void refresh() {
        // Skipped when refresh is disabled or there is no view or adapter.
        if (refreshEnabled && recyclerView!=null && recyclerView.getAdapter()!=null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    protected Object getEmptyStateTag() {
        // Picks the marker the current empty content should carry, depending on whether a search
        // filter is active.
        return gridController.hasSearchFilter() ? searchEmptyTarget : displayTarget;
    }

    protected void inflateEmptySearch(ViewGroup container) {
        View.inflate(getHostActivity(), R.layout.vwemptysearch, container);
        // The tag is set after inflating, so the next check sees the search state as current.
        container.setTag(searchEmptyTarget);
    }

    public LayoutType getLayoutType() {
        return getRefreshPlugin().getLayoutType();
    }

    /** The layout the grid is set up in: its own, unless one is chosen from the menu (AbstractFullSourceView). */
    protected LayoutType getShownLayoutType() {
        return getLayoutType();
    }

    public RefreshablePlugin getRefreshPlugin() {
        // Resolves the source for getPlaceholderIndex through the application controller's
        // connector.
        return AppInitializer.getInstanceCompat(getContext()).getController().getConnector().getSourceById(getPlaceholderIndex());
    }

    @Override
    public ThumbnailsGridViewController getPresenter() {
        // Created on first use, including after onDestroy has cleared it.
        if (gridController == null) {
            gridController = createController();
        }
        return gridController;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // The controller fills the map, which is stored as serializable and read back in
        // onActivityCreated.
        HashMap<String, Object> state = new HashMap<String, Object>();
        getPresenter().saveState(state);

        bundle.putSerializable("controller_state", state);
    }

    public void updateSectionIndicatorShown() {
        // Requires fastScroller, which onCreateView creates.
        fastScroller.setSectionIndicatorShown(isSectionIndicatorEnabled());
    }


}
