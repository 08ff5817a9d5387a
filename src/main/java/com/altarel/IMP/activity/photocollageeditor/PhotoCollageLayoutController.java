/*
 * Runs the collage layout editor screen: a pager of layout variants above a grid of the collage's
 * photos, where tapping a photo adds it to or removes it from the collage. loadCollage must run
 * first. It builds the pages through StoryFactory.prepareLayout, records every photo as a
 * SelectedItem, and marks the photos placed in cells as selected, saving each cell's crop. Each
 * selection change goes through refreshPages, which asks StoryFactory for a new layout from the
 * selected photos, rebuilds the pages, reapplies the saved crops and resets the pager adapter.
 * Collage views pull their data back through the DataSource methods, which find their page from
 * the position stored in the view's tag.
 */
package com.altarel.IMP.activity.photocollageeditor;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import res.DimenIds;
import app.res.LayoutIds;
import app.res.ResourceIds;
import app.res.StringResIds;
import app.res.StyleIds;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.ui.view.GridSpacingDecoration;
import com.altarel.IMP.ui.view.ImageView;
import com.altarel.IMP.ui.viewcontroller.ToastHelper;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.IMP.ui.viewcontroller.popover.CoachMarkPopover;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.relex.circleindicator.CircleIndicator;

import settings.Preferences;

public final class PhotoCollageLayoutController extends ViewController implements View.OnClickListener, PhotoCollageView.DataSource, ViewPager.OnPageChangeListener
{
    private static final String ENABLE_COACH_MARK_KEY = "collage.edit.layout.cm.done";

    /**
     * Layout variants shown by the pager, one per page. loadCollage and refreshPages replace the
     * whole list rather than editing it.
     */
    private List<InfoListener> pages;
    private ViewPager pager;
    private CollagePagerAdapter pagerAdapter;
    private CircleIndicator indicator;
    private ImageButton previousButton, nextButton;
    /**
     * Index into pages of the page on screen. onPageSelected keeps it in step with the pager, and
     * refreshPages and loadCollage recompute it by layout name.
     */
    private int currentIndex;
    private CoachMarkPopover coachMark;
    private Handler handler;
    private RecyclerView gridView;

    /**
     * Counts only taps that actually changed the selection. The initial selection made by
     * loadCollage is not counted.
     */
    private int selectedCount;
    private int deselectedCount;
    private boolean navigating = false;

    /**
     * items holds every photo in grid order and backs onBindViewHolder. itemsById indexes the same
     * SelectedItem objects by global persistent id. selectedById holds the subset currently placed
     * in the collage.
     */
    private List<SelectedItem> items;
    private Map<String, SelectedItem> itemsById;
    private Map<String, SelectedItem> selectedById;

    private ArrayList<MediaItem> pendingItems = new ArrayList<>(0);
    /**
     * Requested orientation saved in onVisible and put back in onHidden.
     */
    private int savedOrientation;

    private final class GridItemHolder extends RecyclerView.ViewHolder
    {
        public ImageView thumbnail;
        public ImageButton checkButton;

        /**
         * Adapter position from the last bind. The click listener reads it to find the tapped
         * item.
         */
        private int position;
        private View selectionOverlay;

        public GridItemHolder(View view, ImageView thumbnail, ImageButton checkButton, View selectionOverlay)
        {
            super(view);
            this.thumbnail = thumbnail;
            this.checkButton = checkButton;
            this.selectionOverlay = selectionOverlay;
        }
    }

    private final class CollagePagerAdapter extends PagerAdapter
    {
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            container.removeView((View) object);
        }

        public int getCount()
        {
            return pages.size();
        }

        /**
         * The position is stored as the view's tag before the data source is set and redraw runs,
         * because every DataSource call looks up its page through that tag.
         */
        public Object instantiateItem(ViewGroup container, int position)
        {
            LayoutInflater inflater = LayoutInflater.from(getActivity());

            View pageView = inflater.inflate(LayoutIds.layoutCollagePage, container, false);

            PhotoCollageView collageView = (PhotoCollageView) pageView.findViewById(ResourceIds.photoCollageView);
            collageView.setTag(position);
            collageView.setDataSource(PhotoCollageLayoutController.this);
            collageView.redraw();

            container.addView(pageView);

            return pageView;
        }

        /**
         * Each page view is returned as its own key, so an identity comparison is enough.
         */
        public boolean isViewFromObject(View view, Object object)
        {
            return (view == object);
        }
    }

    private final class SelectionGridAdapter extends RecyclerView.Adapter
    {
        @Override
        public int getItemCount()
        {
            return itemsById.size();
        }

        @Override
        public int getItemViewType(int position)
        {
            // The layout id doubles as the view type, so onCreateViewHolder can inflate viewType
            // directly.
            return LayoutIds.layoutGridItem;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            GridItemHolder gh = (GridItemHolder) holder;
            SelectedItem selectedItem = items.get(position);
            MediaItem item = selectedItem.item;
            boolean selected = isSelected(item);

            // Must be set on every bind, because a recycled holder is rebound to a different row
            // and its click listener resolves the item from this field.
            gh.position = position;
            gh.thumbnail.setImageURL(item.getArtworkURL());
            gh.checkButton.setSelected(selected);
            gh.selectionOverlay.setVisibility(selected ? View.VISIBLE : View.GONE);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            Context context = parent.getContext();
            View view = LayoutInflater.from(context).inflate(viewType, parent, false);
            ImageView thumbnail = (ImageView) view.findViewById(ResourceIds.thumbnail);
            ImageButton checkButton = (ImageButton) view.findViewById(ResourceIds.checkButton);
            View selectionOverlay = view.findViewById(ResourceIds.selectionOverlay);
            View clickTarget = view.findViewById(ResourceIds.clickTarget);

            // One listener per created holder. It finds the current item through the holder tag
            // and its position rather than capturing a position, since holders move between rows.
            clickTarget.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    GridItemHolder holder = (GridItemHolder) v.getTag();
                    SelectedItem selectedItem = items.get(holder.position);
                    MediaItem item = selectedItem.item;
                    boolean selected = isSelected(item);

                    // Keep at least one item selected
                    if (selected && (selectedById.size() < 2))
                        return;

                    // Don't select more than 9 items
                    if (!selected && (selectedById.size() >= 9))
                    {
                        // Reached when a tenth photo would be added; the selection stays
                        // unchanged.
                        Activity activity = getActivity();
                        ToastHelper.showToast(activity, StringResIds.maxSelectionMessage);

                        return;
                    }

                    // The cell's look is updated at once, then the selection changes, which
                    // rebuilds the pages. The grid itself is not notified, so this direct update
                    // is what shows the new state.
                    if (selected)
                    {
                        holder.checkButton.setSelected(false);
                        holder.selectionOverlay.setVisibility(View.GONE);
                        deselectItem(item);
                    }
                    else
                    {
                        holder.checkButton.setSelected(true);
                        holder.selectionOverlay.setVisibility(View.VISIBLE);
                        selectItem(item);
                    }
                }
            });

            GridItemHolder holder = new GridItemHolder(view, thumbnail, checkButton, selectionOverlay);

            // The holder is tagged on both the root and the click target; the listener reads it
            // from the click target.
            view.setTag(holder);
            clickTarget.setTag(holder);

            return holder;
        }

        @Override
        public void onViewRecycled(RecyclerView.ViewHolder viewHolder)
        {
            GridItemHolder gh = (GridItemHolder) viewHolder;

            // Clears the thumbnail so a recycled cell does not briefly show the previous image.
            gh.thumbnail.clear();
            super.onViewRecycled(viewHolder);
        }
    }

    /**
     * Per-photo record. offsetX, offsetY and scale hold a cell's crop in a crossed order (see
     * restoreSelections). index is the photo's place in the collage's item list. orientation is
     * the cell orientation the crop was saved for, and selected marks that a crop was saved.
     */
    private static final class SelectedItem
    {
        MediaItem item;
        float offsetX, offsetY, scale;
        int index;
        Orientation orientation;
        boolean selected;
    }

    /**
     * Despite the name, this sorts by ascending index: the record with the smaller index comes
     * first, so indices 4, 1, 2 come out as 1, 2, 4.
     */
    private Comparator<SelectedItem> byIndexDescending = new Comparator<SelectedItem>()
    {
        public int compare(SelectedItem lhs, SelectedItem rhs)
        {
            if (rhs.index > lhs.index)
                return -1;
            else if (rhs.index < lhs.index)
                return 1;

            return 0;
        }
    };

    /**
     * Starts with empty collections so both adapters can count before loadCollage runs.
     */
    public PhotoCollageLayoutController()
    {
        this.pages = new ArrayList<>(0);
        this.itemsById = new HashMap<>();
        this.selectedById = new HashMap<>();
        this.items = new ArrayList<>(0);
    }

    /**
     * Removing an id that is not selected does nothing. Only an actual removal is counted and
     * rebuilds the pages.
     */
    private void deselectItem(MediaItem item)
    {
        SelectedItem removed = selectedById.remove(item.getGlobalPersistentID());

        if (removed != null)
        {
            ++deselectedCount;
            refreshPages();
        }
    }

    private void setNavigating(boolean navigating)
    {
        this.navigating = navigating;
    }

    public int getDeselectedCount()
    {
        return deselectedCount;
    }

    public int getSelectedCount()
    {
        return selectedCount;
    }

    /**
     * Copies the selected records, sorts them with byIndexDescending so the result follows the
     * collage's original item order, and unwraps the media items. Each call returns a new list.
     */
    public List<MediaItem> getSelectedMediaItems()
    {
        ArrayList<SelectedItem> items = new ArrayList<>(selectedById.values());

        Collections.sort(items, byIndexDescending);

        ArrayList<MediaItem> result = new ArrayList<>(items.size());

        for (SelectedItem item : items)
            result.add(item.item);

        return result;
    }

    /**
     * Throws IndexOutOfBoundsException while pages is empty, so loadCollage must have filled it
     * before any selection change.
     */
    public InfoListener getCurrentLayout()
    {
        return pages.get(currentIndex);
    }

    public List<MediaItem> getPendingItems()
    {
        return pendingItems;
    }

    public boolean isNavigating()
    {
        return navigating;
    }

    /**
     * Saves each occupied cell's crop into its SelectedItem. The fields are crossed: offsetX
     * receives the cell's scale, offsetY its offsetX, and scale its offsetY.
     * restoreSelectionsOnPage reverses exactly this mapping, so the two methods must change
     * together. Each cell's item is expected to be present in itemsById.
     */
    private void restoreSelections(InfoListener pcf)
    {
        int count = pcf.getCellCount();

        for (int i = 0; i < count; ++i)
        {
            CellData cell = pcf.getCell(i);
            MediaEntity media = cell.item;

            if (media != null)
            {
                String id = media.getGlobalPersistentID();
                SelectedItem selectedItem = this.itemsById.get(id);

                selectedItem.offsetX = cell.scale;
                selectedItem.offsetY = cell.offsetX;
                selectedItem.scale = cell.offsetY;
                // The orientation is recorded so that the crop is reapplied only to a cell with
                // the same orientation.
                selectedItem.orientation = pcf.getCell(i).getOrientation();
                selectedItem.selected = true;
            }
        }
    }

    /**
     * New records are numbered from the current map size, so appended items continue after the
     * existing ones; an empty map gives 0, 1, 2 and so on. A repeated id overwrites its map entry
     * but is still added to the list.
     */
    private void addItems(List<MediaItem> items)
    {
        int index = this.itemsById.size();

        for (MediaItem item : items)
        {
            SelectedItem selectedItem = new SelectedItem();

            selectedItem.item = item;
            selectedItem.index = index;

            this.itemsById.put(item.getGlobalPersistentID(), selectedItem);
            this.items.add(selectedItem);

            ++index;
        }
    }

    private boolean isSelected(MediaItem item)
    {
        return (this.selectedById.get(item.getGlobalPersistentID()) != null);
    }

    /**
     * The record is looked up in itemsById, so the item must already have been added through
     * addItems.
     */
    private void selectItem(MediaItem item)
    {
        if (!isSelected(item))
        {
            String id = item.getGlobalPersistentID();
            SelectedItem selectedItem = this.itemsById.get(id);

            this.selectedById.put(id, selectedItem);
            ++selectedCount;
            refreshPages();
        }
    }

    /**
     * Rebuilds everything from the current selection. The current layout's border and margin are
     * read before pages is replaced, so the new layout keeps them; the border goes through a
     * PhotoCollageBorder constructor that takes the old one. indexOfLayout throws if the pages
     * from prepareLayout do not include the new layout's name.
     */
    private void refreshPages()
    {
        InfoListener currentPcf = getCurrentLayout();
        List<MediaItem> selectedMedia = getSelectedMediaItems();
        InfoListener pcf = StoryFactory.getInstance().createLayout(selectedMedia);

        pcf.setBorder(new PhotoCollageBorder(currentPcf.getBorder()));
        pcf.setMargin(currentPcf.getMargin());
        pages = StoryFactory.getInstance().prepareLayout(pcf);
        currentIndex = indexOfLayout(pcf.getName());
        // Saved crops are applied before the new adapter creates any views, so the first draw
        // already shows them.
        applyPageEdits();
        // Clearing the adapter first makes the pager drop its old page views. A new adapter then
        // reads the new pages list.
        pager.setAdapter(null);
        pagerAdapter = new CollagePagerAdapter();
        pager.setAdapter(pagerAdapter);
        // The indicator is rebound so its dot count follows the new page count.
        indicator.setViewPager(pager);
        pager.setCurrentItem(currentIndex, false);
        updateIndicatorVisibility();
        updateNavButtons();
        // Redraws any page views the pager already holds.
        redrawPages();
    }

    /**
     * Only views currently attached to the pager are redrawn. Other pages are drawn later, when
     * instantiateItem creates them.
     */
    private void redrawPages()
    {
        int count = pager.getChildCount();

        for (int i = 0; i < count; ++i)
        {
            View pageView = pager.getChildAt(i);
            PhotoCollageView photoView = (PhotoCollageView) pageView.findViewById(ResourceIds.photoCollageView);

            if (photoView != null)
                photoView.redraw();
        }
    }

    private void applyPageEdits()
    {
        for (InfoListener pcf : pages)
            restoreSelectionsOnPage(pcf);
    }

    /**
     * Marks the change as button-driven before the animated page switch. onPageSelected then
     * updates currentIndex and the buttons.
     */
    private void goPrevious()
    {
        setNavigating(true);
        pager.setCurrentItem(pager.getCurrentItem() - 1, true);
    }

    private void goNext()
    {
        setNavigating(true);
        pager.setCurrentItem(pager.getCurrentItem() + 1, true);
    }

    /**
     * Reuses an existing popover if there is one, and anchors it to the page indicator.
     */
    private void showCoachMark()
    {
        if (coachMark == null)
            coachMark = new CoachMarkPopover();

        coachMark.setPlacement(3);
        coachMark.setTitle(StringResIds.coachMarkTitle);
        coachMark.setMessage(StringResIds.coachMarkMessage);
        coachMark.setButtonTitle(StringResIds.coachMarkButton);
        coachMark.show(indicator, null);
    }

    /**
     * With a single page the indicator becomes invisible but still takes its space in the layout.
     */
    private void updateIndicatorVisibility()
    {
        indicator.setVisibility((pages.size() > 1) ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * For example, with 3 pages, index 0 hides previous and shows next, and index 2 shows previous
     * and hides next. With 1 page both are hidden.
     */
    private void updateNavButtons()
    {
        previousButton.setVisibility((currentIndex > 0) ? View.VISIBLE : View.INVISIBLE);
        nextButton.setVisibility((currentIndex >= pages.size() - 1) ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Pending callbacks are removed first, so a delayed coach mark cannot appear after the screen
     * is hidden or destroyed.
     */
    private void clearCoachMark()
    {
        if (handler != null)
        {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }

        if (coachMark != null)
            coachMark.dismiss();

        coachMark = null;
    }

    private void cancelImageLoading()
    {
        int count = pager.getChildCount();

        for (int i = 0; i < count; ++i)
        {
            View pageView = pager.getChildAt(i);
            PhotoCollageView photoView = (PhotoCollageView) pageView.findViewById(ResourceIds.photoCollageView);

            if (photoView != null)
                photoView.cancelLoading();
        }
    }

    /**
     * Returns the position of the first page with that name, or throws IllegalStateException when
     * no page matches.
     */
    private int indexOfLayout(String name)
    {
        int index = 0;

        for (InfoListener pcf : pages)
        {
            if (pcf.getName().equals(name))
                return index;

            ++index;
        }

        throw new IllegalStateException();
    }

    /**
     * For each selected photo present on this page, copies its saved crop into the matching cell.
     * This happens only when a crop was saved and the cell's orientation matches the saved one;
     * other cells keep the layout's defaults.
     */
    private void restoreSelectionsOnPage(InfoListener pcf)
    {
        for (SelectedItem selectedItem : this.selectedById.values())
        {
            int index = pcf.indexOfItem(selectedItem.item);

            if ((index != -1) && (selectedItem.selected) && (pcf.getCell(index).getOrientation() == selectedItem.orientation))
            {
                CellData cell = pcf.getCell(index);

                cell.scale = selectedItem.offsetX;
                cell.offsetX = selectedItem.offsetY;
                cell.offsetY = selectedItem.scale;
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getCellCount(PhotoCollageView view)
    {
        // The position comes from the tag set in instantiateItem; the other DataSource methods
        // below look up their page the same way.
        int position = (Integer) view.getTag();
        InfoListener pcf = pages.get(position);

        return pcf.getCellCount();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public float getCellSpacing(PhotoCollageView view)
    {
        int position = (Integer) view.getTag();
        InfoListener pcf = pages.get(position);

        return pcf.getSpacing();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public float getPageMargin(PhotoCollageView view)
    {
        int position = (Integer) view.getTag();
        InfoListener pcf = pages.get(position);

        return pcf.getMargin();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPageSelected(int position)
    {
        // Keeps currentIndex in step with swipes as well as with button navigation.
        this.currentIndex = position;
        updateNavButtons();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPageScrollStateChanged(int state)
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<PhotoCollageOverlay> getOverlays(PhotoCollageView view)
    {
        // This editor supplies no overlays.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CellData getCellData(PhotoCollageView view, int cell)
    {
        int position = (Integer) view.getTag();
        InfoListener pcf = pages.get(position);

        return pcf.getCell(cell);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getModalTheme()
    {
        return StyleIds.modalTheme;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PhotoCollageBorder getBorder(PhotoCollageView view)
    {
        int position = (Integer) view.getTag();
        InfoListener pcf = pages.get(position);

        return pcf.getBorder();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onClick(View view)
    {
        // Close and done differ only in the code passed to dismiss; clicks on any other view are
        // ignored.
        int id = view.getId();

        if (id == ResourceIds.closeButton)
        {
            dismiss(0);
        }
        else if (id == ResourceIds.doneButton)
        {
            dismiss(1);
        }
        else if (id == ResourceIds.previousButton)
        {
            goPrevious();
        }
        else if (id == ResourceIds.nextButton)
        {
            goNext();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(LayoutIds.layoutCollageEditor, container, false);
        Resources resources = getResources();

        rootView.findViewById(ResourceIds.closeButton).setOnClickListener(this);

        TextView titleLabel = (TextView) rootView.findViewById(ResourceIds.titleLabel);

        titleLabel.setText(StringResIds.titleEditLayout);

        Button doneButton = (Button) rootView.findViewById(ResourceIds.doneButton);

        doneButton.setVisibility(View.VISIBLE);
        doneButton.setOnClickListener(this);

        previousButton = (ImageButton) rootView.findViewById(ResourceIds.previousButton);
        previousButton.setOnClickListener(this);

        nextButton = (ImageButton) rootView.findViewById(ResourceIds.nextButton);
        nextButton.setOnClickListener(this);

        // The pager starts with whatever pages loadCollage left and shows currentIndex without
        // animation.
        pagerAdapter = new CollagePagerAdapter();
        pager = (ViewPager) rootView.findViewById(ResourceIds.viewPager);
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(this);
        indicator = (CircleIndicator) rootView.findViewById(ResourceIds.pageIndicator);
        indicator.setViewPager(pager);
        pager.setCurrentItem(currentIndex, false);

        boolean isPhone = isPhone();
        // Phones get a 4-column grid and other devices 5. The same count feeds the spacing
        // decoration so its gaps line up with the columns.
        int numColumns = isPhone ? 4 : 5;

        GridSpacingDecoration decoration = new GridSpacingDecoration(resources.getDimensionPixelSize(DimenIds.gridSpacingHorizontal),
                                                                     resources.getDimensionPixelSize(DimenIds.gridSpacingVertical),
                                                                     numColumns);

        decoration.setInsets(0, 0, 0, resources.getDimensionPixelSize(DimenIds.gridBottomInset));

        gridView = (RecyclerView) rootView.findViewById(ResourceIds.gridView);
        gridView.setHasFixedSize(true);
        gridView.setLayoutManager(new GridLayoutManager(getContext(), numColumns));
        gridView.addItemDecoration(decoration);

        SelectionGridAdapter gridAdapter = new SelectionGridAdapter();

        gridView.setAdapter(gridAdapter);

        // The buttons and indicator reflect the initial pages before any swipe.
        updateNavButtons();
        updateIndicatorVisibility();

        return rootView;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroyView()
    {
        // Pending coach marks and image loads are stopped before the view references are cleared,
        // since both use those views.
        clearCoachMark();
        cancelImageLoading();

        indicator = null;

        // The listener is removed so the destroyed pager no longer calls back into this
        // controller.
        pager.removeOnPageChangeListener(this);
        pager = null;
        pagerAdapter = null;

        previousButton = null;
        nextButton = null;

        gridView = null;

        super.onDestroyView();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onHidden()
    {
        clearCoachMark();
        cancelImageLoading();
        // Puts back the orientation saved in onVisible.
        getActivity().setRequestedOrientation(savedOrientation);
        super.onHidden();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onVisible()
    {
        super.onVisible();

        Activity activity = getActivity();

        // Saves the current requested orientation, then locks the screen to portrait while it is
        // visible.
        savedOrientation = activity.getRequestedOrientation();
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        redrawPages();

        // The coach mark is shown only once. The preference is set when the delayed task runs, and
        // if the screen is hidden within 200 ms, clearCoachMark cancels the task so the mark is
        // kept for the next visit.
        if (!Preferences.getBoolean(ENABLE_COACH_MARK_KEY, false))
        {
            handler = new Handler();

            handler.postDelayed(new Runnable()
            {
                public void run()
                {
                    // Cleared first because the posted task is finishing, so clearCoachMark no
                    // longer needs to cancel it.
                    handler = null;
                    Preferences.putBoolean(ENABLE_COACH_MARK_KEY, true);
                    showCoachMark();
                }
            }, 200L);
        }
    }

    /**
     * Loads a collage: the pages and current index come from its layout, a fresh set of records
     * from its items, and the selection from every photo placed in a cell. It does not touch the
     * pager or the adapters; views created afterwards read the new pages.
     */
    public void loadCollage(PhotoCollage photoCollage)
    {
        InfoListener pcf = photoCollage.getLayout();
        List<MediaItem> media = photoCollage.getItems();
        int count = pcf.getCellCount();

        pages = StoryFactory.getInstance().prepareLayout(pcf);
        currentIndex = indexOfLayout(pcf.getName());

        // The collections are replaced rather than cleared, so the indices from addItems restart
        // at 0.
        this.items = new ArrayList<>(media.size());
        this.itemsById = new HashMap<>(media.size());
        this.selectedById = new HashMap<>(count);

        addItems(photoCollage.getItems());

        // Cells without an item are skipped, and a photo placed in several cells is stored only
        // once under its id.
        for (int i = 0; i < count; ++i)
        {
            MediaEntity entity = pcf.getCell(i).item;

            if (entity != null)
            {
                String id = entity.getGlobalPersistentID();
                SelectedItem selectedItem = this.itemsById.get(id);

                this.selectedById.put(entity.getGlobalPersistentID(), selectedItem);
            }
        }

        // Crops are saved last, once every record exists.
        restoreSelections(pcf);
    }
}
