/*
 * Supplies feature hint cards to a CompositeAdapter, one card per NotificationCardData. Binding
 * subscribes to the card's button text, title and description streams on the main thread. Those
 * subscriptions are kept in a per-holder CompositeDisposable, which a rebind of the same holder
 * disposes first and detaching from the RecyclerView disposes for all holders. A tap on the card
 * or its enable button tracks a click and runs the card's action, and each bind tracks a show.
 * updateItems disposes the held subscriptions, replaces the list and refreshes, in that order.
 */
package com.gallavio.android.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import adapter.CompositeAdapter;
import io.reactivex.schedulers.Schedulers;
import com.gallavio.util.RxUtils;
import com.gallavio.zefiro.R;
import io.reactivex.Completable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.Observable;
import schedulers.MainThreadScheduler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JalriNixAdapter extends CompositeAdapter.ChildAdapter {

    /**
     * Caches the card's four views and records the data last bound into it.
     */
    public static class JalriNixViewHolder extends RecyclerView.ViewHolder {

        /**
         * Replaced on every bind, so it refers to the data currently shown in this holder.
         */
        private NotificationCardData hint;

        private final TextView titleView;
        private final TextView descriptionView;
        private final TextView enableButton;
        private final ImageView imageView;

        public JalriNixViewHolder(View itemView) {
            super(itemView);

            titleView = itemView.findViewById(R.id.txt_feature_hint_title);
            descriptionView = itemView.findViewById(R.id.txt_feature_hint_description);
            enableButton = itemView.findViewById(R.id.btn_feature_hint_enable);
            imageView = itemView.findViewById(R.id.img_feature_hint_img);
        }

        public NotificationCardData getHint() {
            return hint;
        }

        public void setHint(NotificationCardData hint) {
            this.hint = hint;
        }
    }

    /**
     * Registers this adapter's view type under a name for the composite adapter's ViewTypeSet; the
     * static block fills it once when the class loads.
     */
    private static final Map<String, Integer> viewTypes = new HashMap<>();
    static {
        viewTypes.put("jalriNix_viewType", 99823);
    }

    /**
     * Keyed by holder. An entry is replaced when the holder is rebound, removed when replaceItems
     * clears the map, and disposed on detach.
     */
    private final Map<JalriNixViewHolder, CompositeDisposable> disposablesByHolder = new HashMap<>();

    private List<NotificationCardData> items;

    public JalriNixAdapter(List<NotificationCardData> items) {
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int i) {
        // The id is the hashCode of the object getDescription returns, the same stream bound to
        // the description view below, not the position.
        return items.get(i).getDescription().hashCode();
    }

    @Override
    public CompositeAdapter.ViewTypeSet getViewTypes() {
        return new CompositeAdapter.ViewTypeSet(viewTypes);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder genericHolder, int position) {
        final JalriNixViewHolder holder = (JalriNixViewHolder) genericHolder;

        // Disposing the previous set first stops an earlier item's streams from writing into views
        // that now show a different item.
        CompositeDisposable previous = disposablesByHolder.get(holder);
        if (previous != null) {
            previous.dispose();
        }
        CompositeDisposable compositeDisposable = new CompositeDisposable();
        disposablesByHolder.put(holder, compositeDisposable);
        final NotificationCardData data = items.get(position);

        holder.setHint(data);
        holder.itemView.setOnClickListener(v -> runFirstAction(data, v));

        Disposable[] disposables = new Disposable[]{
                null, null, null};

        // Each stream is observed on the main thread because its values are written straight into
        // TextViews.
        Observable<String> observable = data.getButtonText()
                .observeOn(MainThreadScheduler.mainThread());

        disposables[0] = observable
                .subscribe(holder.enableButton::setText, RxUtils.LOG_ERROR);

        observable = data.getTitle()
                .observeOn(MainThreadScheduler.mainThread());
        disposables[1] = observable
                .subscribe(holder.titleView::setText, RxUtils.LOG_ERROR);

        observable = data.getDescription()
                .observeOn(MainThreadScheduler.mainThread());
        disposables[2] = observable
                .subscribe(holder.descriptionView::setText, RxUtils.LOG_ERROR);

        // All three subscriptions join this holder's set together, so a later rebind, update or
        // detach cancels them as one.
        compositeDisposable.addAll(disposables);

        holder.enableButton.setOnClickListener(v -> runSecondAction(data, v));
        // data.getPosition() is used here as a drawable resource id.
        holder.imageView.setImageResource(data.getPosition());

        // Called on every bind, so a card that scrolls back into view is tracked again.
        data.trackShow();
    }

    private static void runSecondAction(NotificationCardData data, View v) {
        data.trackClick();
        data.getAction().run();
    }

    private static void runFirstAction(NotificationCardData data, View v) {
        data.trackClick();
        data.getAction().run();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Create a new view.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.lay_highlights_feature_hint, parent, false);
        return new JalriNixViewHolder(v);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);

        // unbind all events
        for (Disposable disposable : disposablesByHolder.values()) {
            // Each holder's set is disposed, but the map keeps its entries.
            RxUtils.disposeDisposableAndNull(disposable);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return 99823;
    }

    /**
     * Only clears the map; updateItems has already disposed every set before this runs. The throws
     * clause matches the Action that Completable.fromAction expects.
     */
    private void replaceItems(List newItems) throws Exception {
        disposablesByHolder.clear();
        this.items = newItems;
    }

    /**
     * Disposes all holder subscriptions on the main-thread scheduler, then swaps in the new list and
     * calls notifyDataSetChanged in the same main-thread step.
     */
    public void updateItems(List<NotificationCardData> newItemList) {
        // subscribeOn moves the iteration over the map's values onto the main thread. The andThen
        // steps run the swap and notifyDataSetChanged only after every set is disposed, and an
        // error in any step skips the rest and is logged.
        Completable completable = Observable.fromIterable(disposablesByHolder.values())
                .subscribeOn(MainThreadScheduler.mainThread())
                .doOnNext(CompositeDisposable::dispose)
                .ignoreElements()
                .andThen(
                        Completable.fromAction(
                                () -> replaceItems(newItemList)))
                .andThen(Completable.fromAction(this::notifyDataSetChanged));

        // The returned Disposable is not kept, so the chain cannot be cancelled once started.
        completable.subscribe(RxUtils.EMPTY_ACTION, RxUtils.LOG_ERROR);
    }
}
