/*
 * Adapts AlbumsAdapter to show highlight labels as cards that all share a single view type. Each
 * holder gets a thumbnail view from the media plugin resolver for the label source's path, placed
 * in the card's cover area. Binding reads the label at the cursor position and fills the title and
 * menu. It also subscribes to the repository so a "new" badge row shows while the label is in it,
 * and starts a thumbnail load task. Subscriptions for each holder are collected in a
 * CompositeDisposable. That group is disposed when the holder is bound again and when the adapter
 * is detached from its RecyclerView.
 */
package com.gallavio.android.fragments;

import io.reactivex.android.schedulers.AndroidSchedulers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.ActionMenuView;
import androidx.recyclerview.widget.RecyclerView;

import support.CardMenuInflater;
import adapter.AlbumViewHolder;
import adapter.AlbumsAdapter;
import adapter.BaseLabelsAdapter;
import adapter.CardViewHolder;
import adapter.CompositeAdapter;
import android.AndroidDataUtils;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import app.media.plugin.MediaTypePluginRegistry;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.LabelHighlightsController;
import com.gallavio.client.controller.LabelActionsHandler;
import com.gallavio.client.source.AbstractSource;
import com.gallavio.client.source.Label;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.dal.NewHighlightsRepository;
import com.gallavio.util.LogUtils;
import com.gallavio.util.RxUtils;
import com.gallavio.zefiro.R;

import app.screen.ScreenView;

import java.util.HashMap;
import java.util.Map;

public class HighlightsAdapter extends AlbumsAdapter {

    /**
     * The same map is passed to CompositeAdapter.ViewTypeSet in getViewTypes. This keeps the id
     * returned by getItemViewType in step with the registered one.
     */
    private final static Map<String, Integer> viewTypeIds = new HashMap<String, Integer>();
    static {
        viewTypeIds.put("highlight_view", 89);
    }

    /**
     * One subscription group per holder. bindMenu reads this map, so an entry must exist before it
     * runs.
     */
    private final Map<AlbumViewHolder, CompositeDisposable> disposables3 = new HashMap<>();
    private final NewHighlightsRepository dataSource;

    public HighlightsAdapter(ScreenView context, LabelHighlightsController controller, AbstractSource displayTarget, NewHighlightsRepository source) {
        super(context, controller, displayTarget,true);
        dataSource = source;
    }

    private void onLabelClicked(Label label, View view) {
        getController3().onLabelPicked(label);
    }

    @Override
    protected void bindClick(View view, Label label) {
        view.setOnClickListener(v -> onLabelClicked(label, v));
    }

    @Override
    public int getItemViewType(int position) {
        // Every position maps to the single highlight type, 89.
        int viewType = viewTypeIds.get("highlight_view");

        return viewType;
    }

    @Override
    public AlbumViewHolder onCreateViewHolder(ViewGroup parentGroup, int viewType) {
        // context here is the adapter's ScreenView field; the local Context declared below only
        // shadows it from that point on.
        ThumbnailView thumbnail = MediaTypePluginRegistry
                .createResolver(context)
                .createSlots(labelSource.getPath())
                .getThumbnailView8();
        Context context = parentGroup.getContext();
        View thumbnailView = (View) thumbnail.getThumbnailView();
        View root = LayoutInflater.from(context).inflate(R.layout.lay_highlights_card, parentGroup, false);
        LinearLayout coverLayout = root.findViewById(R.id.highlights_card_cover);
        // Clears whatever the card layout placed in the cover before the plugin's thumbnail view
        // is added.
        coverLayout.removeAllViews();

        FrameLayout albumLayout = new FrameLayout(getContext());
        FrameLayout.LayoutParams albumLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        albumLayout.setLayoutParams(albumLayoutParams);

        albumLayout.addView(thumbnailView);
        coverLayout.addView(albumLayout);

        return createHolder2(thumbnail, root);
    }

    private AlbumViewHolder createHolder2(ThumbnailView thumbnail, View view) {
        AlbumViewHolder holder = new AlbumViewHolder(view);
        holder.titleView = view.findViewById(R.id.highlights_card_title);
        holder.thumbnailView = thumbnail;
        holder.menuView = view.findViewById(R.id.highlights_menu);
        holder.dateView = view.findViewById(R.id.highlights_card_date);
        holder.itemsView = view.findViewById(R.id.highlights_card_count);
        // rowView is the "new" badge that setRowVisible toggles during binding.
        holder.rowView = view.findViewById(R.id.highlights_badge_new);
        view.setTag(holder);
        return holder;
    }

    @Override
    public CompositeAdapter.ViewTypeSet getViewTypes() {
        return new CompositeAdapter.ViewTypeSet(viewTypeIds);
    }

    @Override
    protected BaseLabelsAdapter<CardViewHolder>.ThumbnailLoadTask createThumbnailTask(CardViewHolder holder, Label entity, ThumbnailView.ThumbnailHandle handle, int position) {
        return new BaseLabelsAdapter.PreviewLoadTask(holder.thumbnailView, entity, handle, position);
    }

    @Override
    public void onBindViewHolder(CardViewHolder holder, int position) {
        AlbumViewHolder h = (AlbumViewHolder) holder;
        // a recycled holder drops the subscriptions of the label it showed before
        CompositeDisposable previous = disposables3.get(h);
        if (previous != null) {
            previous.dispose();
        }
        CompositeDisposable d = new CompositeDisposable();
        disposables3.put(h, d);
        // Moves the cursor to position, then reads the label from that row.
        cursor.moveToPosition(position);
        Label label = AndroidDataUtils.readLabel(cursor);
        h.titleView.setText(label.getName());
        h.itemId = label.getId();
        // Must come after the put above, because bindMenu adds its subscription to
        // disposables3.get(h).
        bindMenu(label, h, false);
        // Shows the badge while the repository reports that it holds this label; updates land on
        // the main thread because they change view visibility.
        d.add(dataSource.observeHasLabel(label)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        visible -> h.setRowVisible(visible),
                        RxUtils.LOG_ERROR
                ));

        // The handle is acquired for this label's id and passed to the load task.
        ThumbnailView.ThumbnailHandle handle = h.thumbnailView.acquireHandle(label.getId());
        runTask(createThumbnailTask(h, label, handle, position));
        bindClick(h.itemView, label);
        bindLabelDetails(h, label);
    }

    @Override
    protected void bindMenu(Label label, CardViewHolder h, boolean visible) {
        ActionMenuView actionMenuView = h.menuView;
        Menu menu = actionMenuView.getMenu();
        // Cleared before inflating so that rebinding a holder does not stack duplicate items.
        menu.clear();

        CardMenuInflater inflater = new CardMenuInflater(getContext());
        inflater.inflate(R.menu.menu_highlights_cardview, menu);
        MenuBuilder b = actionMenuView.peekMenu();

        // When the menu view has no MenuBuilder, no montage subscription or item callback is
        // installed.
        if (b == null) {
            return;
        }

        final MenuItem playMontage = b.findItem(R.id.menuid_highlights_play_montage);

        // Montage visibility follows visibleSubject until the item is missing. This goes into the
        // holder group, which the holder's next bind disposes.
        disposables3.get((AlbumViewHolder) h).add(
                visibleSubject.takeUntil(
                        (io.reactivex.functions.Predicate<Boolean>) shouldExit -> HighlightsAdapter.isNull(playMontage, shouldExit))
                        .subscribe(
                                playMontage::setVisible,
                                HighlightsAdapter::logVisibilityError));

        b.setCallback(new MenuBuilder.Callback() {
            @Override
            public boolean onMenuItemSelected(MenuBuilder builder, MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.menuid_highlights_play_montage: {
                        // Play, share, link and album run only with a connection. The item
                        // counts as handled either way.
                        if (LabelActionsHandler.hasConnection()) {
                            getController3().onLabelPicked(label);
                        }
                        return true;
                    }
                    case R.id.menuid_highlights_share: {
                        if (LabelActionsHandler.hasConnection()) {
                            getController3().showLabelOptions(label, (Context) context);
                        }
                        return true;
                    }
                    case R.id.menuid_highlights_get_link: {
                        if (LabelActionsHandler.hasConnection()) {
                            getController3().onAddItemsRequested(label);
                        }
                        return true;
                    }
                    case R.id.menuid_highlights_add_to_album: {
                        if (LabelActionsHandler.hasConnection()) {
                            getController3().onLabelSelected(label);
                        }
                        return true;
                    }
                    // Discarding needs no connection check, unlike the other actions.
                    case R.id.menuid_highlights_discard: {
                        LabelHighlightsController.showDeleteUndoDialog(label, context);
                        return true;
                    }
                }
                // Returning false leaves unknown item ids to other handlers.
                return false;
            }

            @Override
            public void onMenuModeChange(MenuBuilder overflowMenuBuilder) {

            }
        });
    }

    /**
     * The emitted value is ignored. Because playMontage is looked up once, the stop condition is
     * fixed when the subscription is made.
     */
    private static boolean isNull(MenuItem playMontage, Boolean aBoolean) throws Exception {
        return playMontage == null;
    }

    private static void logVisibilityError(Throwable throwable) throws Exception {
        LogUtils.error("HighlightsRVAdapter", "error changing visibility of montage feature", throwable);
    }

    /**
     * Assumes the controller given to the constructor was a LabelHighlightsController, as the
     * constructor's signature ensures.
     */
    public LabelHighlightsController getController3() {
        return (LabelHighlightsController)super.getController();
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);

        // Disposes every holder's group when the adapter leaves its RecyclerView.
        for (Disposable d : disposables3.values()) {
            RxUtils.disposeDisposableAndNull(d);
        }
    }
}
