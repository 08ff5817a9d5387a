/*
 * Drives one search-suggestion row: a header title resolved from a label origin, a "more" button,
 * and a RecyclerView fed by a LabelsViewController. load() rebuilds the controller and then
 * refreshes it. For the grid source it also builds a new adapter, and the grid's column count is
 * kept as the controller's search text. The controller is given this row as its SelectionMode, and
 * setStorage binds incoming cursors to the adapter. A global layout listener keeps the column
 * count in step with the row width, and the row fades in or hides depending on whether the adapter
 * has items. release() detaches the cursor, the layout listener and the controller.
 */
package com.gallavio.android.fragments;

import io.reactivex.Completable;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.screen.ScreenView;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.LabelsViewController;
import com.gallavio.client.source.AbstractSource;
import com.gallavio.client.source.Labels;
import com.gallavio.client.storage.RecordCursor;
import com.gallavio.util.Log;
import com.gallavio.util.RxUtils;
import com.gallavio.zefiro.R;

import storage.SqlCursor;

import java.util.LinkedHashMap;

import adapter.SuggestionAdapter;

import schedulers.MainThreadScheduler;

import ui.SelectionMode;

class SearchSuggestionRow implements SelectionMode {

    protected SuggestionAdapter adapter;
    protected View rowView;
    protected ScreenView owner;
    private String title;
    protected final AbstractSource source;

    private RecyclerView recyclerView;

    private LabelsViewController.LabelSelectionListener loaderListener;
    // created lazily by load()
    private LabelsViewController loader;
    private RecyclerView.AdapterDataObserver dataObserver;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    public SearchSuggestionRow(View view, String title, View.OnClickListener onMoreRequest, AbstractSource source, ScreenView owner) {
        rowView = view;
        recyclerView = (RecyclerView) view.findViewById(R.id.search_suggestions_list);
        this.source = source;
        this.owner = owner;

        View moreButton = view.findViewById(R.id.search_suggestion_more_button);
        TextView titleView = (TextView) view.findViewById(R.id.search_suggestion_title);

        // The header shows a localized title, but the raw title is kept and later passed to the
        // loader as its single label filter.
        titleView.setText(resolveTitle(title));
        this.title = title;

        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext(), LinearLayoutManager.HORIZONTAL, false));
        moreButton.setOnClickListener(onMoreRequest);
    }

    /**
     * Origins outside the three handled cases, as well as invalid ones (which are also logged),
     * are shown unchanged as the raw string.
     */
    private String resolveTitle(String origin) {
        try {
            switch (Labels.Origin.from(origin)) {
                case TAGGED:
                    return Controller.getInstance().getSourceManager().getString("scenes_title");
                case GEOLOCALIZED:
                    return Controller.getInstance().getSourceManager().getString("places_title");
                case FACE:
                    return Controller.getInstance().getSourceManager().getString("faces_title");
            }
        } catch (Labels.Origin.InvalidOriginException ex) {
            Log.error("OriginThumbSuggestionRow", "unexpected origin " + origin);
        }
        return origin;
    }

    /**
     * Integer division floors the result: a 1000 px row with 240 px thumbnails gives 4 columns. A
     * width of 0 before the first layout gives max(1, 0) = 1.
     */
    private int computeColumns() {
        Resources resources = rowView.getResources();

        int thumbnailWidth = resources.getDimensionPixelSize(R.dimen.search_suggestion_thumbnail);
        return Math.max(1, rowView.getWidth() / thumbnailWidth);
    }

    protected boolean usesGrid() {
        return source.getId() == 2048;
    }

    /**
     * The loader is detached from its listener, disposed and nulled, so a later load() builds a
     * fresh one.
     */
    public void release() {
        if (adapter != null) {
            adapter.changeCursor(null);
        }

        if (layoutListener != null) {
            rowView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }

        if (loader != null) {
            loader.setListener(null);
            loader.dispose();
            loader = null;
        }
    }

    public void notifyAdapter() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * reload() must run first because it creates the loader that refresh() starts.
     */
    public void load() {
        reload();
        loader.refresh();
    }

    /**
     * Only MediaMetadata cursors are accepted. Without an adapter the cursor is closed right away
     * instead of being kept.
     */
    private void bindCursor(RecordCursor cursor) {
        if (adapter != null) {
            // The cast throws ClassCastException for any other RecordCursor. When called from
            // setStorage, that error goes to RxUtils.LOG_ERROR instead of being thrown.
            adapter.changeCursor(((SqlCursor) cursor).getCursor());
        } else {
            cursor.close();
        }
    }

    protected void postVisibility(boolean shouldBeVisible) {
        // post() defers the change to the view's message queue, so it is safe to call from adapter
        // observer callbacks.
        rowView.post(() -> animateVisibility(shouldBeVisible));
    }

    private void animateVisibility(boolean shouldBeVisible) {
        if (shouldBeVisible) {
            // Each call with true restarts the fade from fully transparent, even if the row is
            // already showing.
            rowView.setAlpha(0f);
            rowView.setVisibility(View.VISIBLE);
            rowView.animate().alpha(1);
        } else {
            rowView.setVisibility(View.GONE);
        }
    }

    protected void updateEmptyState() {
        // Called once right after a new adapter is created and again on every onChanged. It needs
        // a non-null adapter, which only the grid path provides.
        postVisibility(adapter.getItemCount() > 0);
    }

    private void reload() {
        // The old loader is disposed before its replacement is created, so only one loader is live
        // per row.
        if (loader != null) {
            loader.dispose();
            loader = null;
        }

        LinkedHashMap<String, Boolean> params = buildQueryParams();
        loader = new LabelsViewController(
                this,
                source,
                Controller.getInstance(),
                owner,
                new String[] { title },
                params,
                null
        ).withSearchText("3");
        // Reapplies the listener saved by setListener, so it survives each rebuild.
        loader.setListener(loaderListener);

        if (usesGrid()) {
            // The previous adapter's observer and cursor are released before the adapter is
            // replaced.
            if (adapter != null) {
                adapter.unregisterAdapterDataObserver(dataObserver);
                adapter.changeCursor(null);
            }
            adapter = new SuggestionAdapter(owner, loader, source);

            updateEmptyState();
            dataObserver = new RecyclerView.AdapterDataObserver() {
                @Override
                public void onChanged() {
                    super.onChanged();

                    updateEmptyState();
                }
            };
            adapter.registerAdapterDataObserver(dataObserver);
            recyclerView.setAdapter(adapter);

            // For example, "3" gives 3 columns and "0" gives 1. Text that is not a number throws
            // NumberFormatException.
            int columns = Math.max(1, Integer.parseInt(loader.getSearchText()));
            recyclerView.setLayoutManager(new GridLayoutManager(rowView.getContext(), columns));

            // Removing the previous listener keeps reloads from stacking one listener per call.
            if (layoutListener != null) {
                rowView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            }
            layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    updateColumnCount();
                }
            };
            rowView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        } else {
            // Sources that do not use the grid never get an adapter, so bindCursor closes every
            // cursor they deliver.
            rowView.setVisibility(View.GONE);
        }
    }

    /**
     * Runs on every global layout but queries again only when the count changes. For example, a
     * width going from 720 to 1200 px with 240 px thumbnails moves 3 spans to 5, sets the search
     * text to "5" and calls loadLabels. The cast holds because this listener exists only in the
     * grid path.
     */
    private void updateColumnCount() {
        GridLayoutManager gridLayout = (GridLayoutManager) recyclerView.getLayoutManager();
        int newColumns = computeColumns();
        if (newColumns != gridLayout.getSpanCount()) {
            gridLayout.setSpanCount(newColumns);
            loader.setSearchText(Integer.toString(newColumns));
            loader.loadLabels();
        }
    }

    /**
     * Subclasses may override this. The LinkedHashMap keeps entries in insertion order; the
     * default holds one entry, last_updated = false.
     */
    protected LinkedHashMap<String, Boolean> buildQueryParams() {
        LinkedHashMap<String, Boolean> params = new LinkedHashMap<>();
        params.put("last_updated", false);
        return params;
    }

    /**
     * The unchecked cast returns this, typed as the caller's subclass for chaining. A mismatched T
     * fails with ClassCastException at the call site.
     */
    public <T extends SearchSuggestionRow> T setListener(LabelsViewController.LabelSelectionListener listener) {
        loaderListener = listener;
        if (loader != null) {
            loader.setListener(listener);
        }
        return (T) this;
    }

    @Override
    public void setStorage(RecordCursor cursor) {
        // fromRunnable runs bindCursor on the subscribing thread. observeOn moves only the
        // completion and error callbacks to the main thread.
        Completable.fromRunnable(() -> bindCursor(cursor))
                .observeOn(MainThreadScheduler.mainThread())
                .subscribe(RxUtils.EMPTY_ACTION, RxUtils.LOG_ERROR);
    }

    @Override
    public void setPlaceholderVisible(boolean visible) {
    }

    @Override
    public boolean isSelectionMode() {
        return false;
    }

}
