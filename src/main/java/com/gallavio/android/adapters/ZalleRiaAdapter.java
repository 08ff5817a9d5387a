/*
 * Contributes at most one email invitation card to a CompositeAdapter. The constructor builds view
 * states from the activity's email sync capabilities, a customization for the current profile,
 * server capability checks and server config. Each state observed on the main thread replaces the
 * current one and refreshes, and its visible flag makes the count 1 or 0. The card's view is bound
 * once per holder, and its subscription is kept alongside the state subscription until the adapter
 * detaches. refresh requests cached emails only while the card is visible.
 */
package com.gallavio.android.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import adapter.CompositeAdapter;
import app.zalleria.DefaultZalleRiaCustomization;
import app.zalleria.ZalleRiaAdapterViewState;
import app.zalleria.ZalleRiaViewStates;
import app.store.Store;
import app.wiring.AppFactory;
import com.gallavio.android.AndroidCustomization;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FeatureEnabledChecker;
import com.gallavio.ui.zalleria.ZalleRiaView;
import com.gallavio.util.RxUtils;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.Observable;
import schedulers.MainThreadScheduler;

import java.util.HashMap;
import java.util.Map;

public class ZalleRiaAdapter extends CompositeAdapter.ChildAdapter {

    /**
     * The only view type; it is registered by name in itemTypes and returned for every position.
     */
    private static final int EMAIL_INVITATION_ITEM_TYPE = 999999999;
    private final Activity activity;

    public class ZalleRiaViewHolder extends RecyclerView.ViewHolder {
        /**
         * Set after the first bind so the view's bind() subscription is created only once per
         * holder.
         */
        boolean bound = false;

        public ZalleRiaViewHolder(View itemView) {
            super(itemView);
        }

        public void setBound(boolean bound) {
            this.bound = bound;
        }

        public boolean isBound() {
            return bound;
        }
    }


    private final Map<String, Integer> itemTypes = new HashMap<>();
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Starts not visible, so the count is 0 until observeViewStates emits.
     */
    private ZalleRiaAdapterViewState state = new ZalleRiaAdapterViewState(false);

    public ZalleRiaAdapter(Activity activity) {
        this.activity = activity;
        itemTypes.put("email_invitationType", EMAIL_INVITATION_ITEM_TYPE);
        setHasStableIds(true);
        // Raw Observable of emails, handed to ZalleRiaViewStates as its sync capabilities input.
        Observable syncCapabilities = AppFactory.createSyncCapabilities(activity).observeEmails();
        DefaultZalleRiaCustomization customization = new DefaultZalleRiaCustomization(
                new AndroidCustomization(activity),
                Controller.getInstance().getProfile());
        FeatureEnabledChecker featureEnabledChecker = AppFactory.createServerCapabilities();
        Store serverConfig = AppFactory.getServerConfig();
        ZalleRiaViewStates viewStates = new ZalleRiaViewStates(syncCapabilities,
                customization,
                featureEnabledChecker,
                serverConfig);
        disposables.add(
            viewStates.observeViewStates().observeOn(MainThreadScheduler.mainThread()).subscribe(
                    state -> setState(state),
                    RxUtils.LOG_ERROR
            )
        );
    }

    private void setState(ZalleRiaAdapterViewState state) {
        this.state = state;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return state.getVisible() ? 1 : 0;
    }

    @Override
    public CompositeAdapter.ViewTypeSet getViewTypes() {
        return new CompositeAdapter.ViewTypeSet(itemTypes);
    }

    public void refresh() {
        // Does nothing unless a state is set and marks the card visible. The cached-email result
        // itself is dropped by ignoringConsumer, and errors are logged.
        if (state != null && state.getVisible()) {
            AppFactory.createSyncCapabilities(activity).getCachedEmails().subscribe(RxUtils.ignoringConsumer(), RxUtils.LOG_ERROR);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ZalleRiaViewHolder vh = (ZalleRiaViewHolder) holder;
        if (vh.isBound()) {
            // do not bind email invitation twice
            return;
        }

        try {
            // The view's bind() returns its subscription, which joins the set so detach cancels
            // it; finally marks the holder bound even if bind throws.
            Disposable disposable = ((ZalleRiaView) vh.itemView).bind();
            disposables.add(disposable);
        } finally {
            vh.setBound(true);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return EMAIL_INVITATION_ITEM_TYPE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is not checked: every holder wraps a new ZalleRiaView built on the adapter's
        // activity, not on the parent's context.
        return new ZalleRiaViewHolder(new ZalleRiaView(activity));
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);

        // Disposes the state stream and every bound card's subscription together.
        if (!disposables.isDisposed()) {
            disposables.dispose();
        }
    }
}
