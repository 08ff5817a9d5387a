/*
 * Contributes transfer progress cards to a CompositeAdapter, driven by a status stream from the
 * transfer notifier created for the source screen's activity. Each status received on the main
 * thread replaces the current one and refreshes. The status alone decides the item count, from 0
 * to 2, and each position's view type: upload, download, both with upload first, or the
 * backup-mode hint. A holder is bound only once, and at that point its view's subscription, if
 * any, joins the adapter's CompositeDisposable. That set also holds the status subscription and is
 * disposed when the adapter detaches from the RecyclerView.
 */
package com.gallavio.android.adapters;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import adapter.CompositeAdapter;
import app.analytics.AnalyticsHolder;
import app.screen.ScreenView;
import app.transfer.view.BackupModeHintView;
import app.transfer.view.DownloadView;
import app.transfer.view.TransferFactory;
import app.transfer.view.TransferView;
import app.transfer.view.UploadView;
import app.transferview.Poller;
import com.gallavio.client.ui.transfer.adapter.TransferViewAdapterStatus;
import com.gallavio.util.RxUtils;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import schedulers.MainThreadScheduler;

import java.util.HashMap;
import java.util.Map;

public class TransferAdapter extends CompositeAdapter.ChildAdapter {

    private static final int DOWNLOAD_VIEW_TYPE = 11111111;
    private static final int UPLOADTRANSFER_VIEW_TYPE = 22222222;
    private static final int BACKUP_MODE_TRANSFER_VIEW_TYPE = 33333333;
    /**
     * Returned for Idle, where getItemCount is 0, so no holder of this type is requested.
     */
    private final int defaultViewType = -1;

    public static class TransferViewHolder extends RecyclerView.ViewHolder {

        /**
         * Marks a holder whose view subscription has already been handed to the adapter.
         */
        boolean bound = false;

        public TransferViewHolder(TransferView view) {
            super(view);
        }

        public TransferViewHolder(BackupModeHintView view) {
            super(view);
        }

        public void setBound(boolean bound) {
            this.bound = bound;
        }

        public boolean isBound() {
            return bound;
        }
    }

    private final Map<String, Integer> typeIds = new HashMap<>();
    /**
     * Holds the status subscription made in the constructor and every view subscription collected
     * in onBindViewHolder.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Starts Idle, so nothing is shown until the first status arrives.
     */
    private TransferViewAdapterStatus status = TransferViewAdapterStatus.Idle;
    private final ScreenView source;

    public TransferAdapter(ScreenView source) {
        this.source = source;
        typeIds.put("transfer_viewType_download", DOWNLOAD_VIEW_TYPE);
        typeIds.put("transfer_viewType_upload", UPLOADTRANSFER_VIEW_TYPE);
        typeIds.put("transfer_viewType_backup_invite", BACKUP_MODE_TRANSFER_VIEW_TYPE);
        setHasStableIds(true);
        // Subscribed in the constructor, so status updates flow from construction until detach.
        disposables.add(
                TransferFactory.createNotifier(source.getScreenActivity()).statusStream()
                        .observeOn(MainThreadScheduler.mainThread()).subscribe(
                        status1 -> setStatus(status1),
                        RxUtils.LOG_ERROR
                )
        );
    }

    private void setStatus(TransferViewAdapterStatus status) {
        this.status = status;
        // Item count and view types both derive from status, so any change needs a full refresh.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        switch (status) {
            case UploadAndDownload:
                return 2;
            case Download:
            case BackupMode:
            case Upload:
                return 1;
            case Idle:
            default:
                return 0;
        }
    }

    @Override
    public CompositeAdapter.ViewTypeSet getViewTypes() {
        return new CompositeAdapter.ViewTypeSet(typeIds);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        TransferViewHolder vh = (TransferViewHolder) holder;

        // A recycled holder is skipped, so its view's subscription is added to the set at most
        // once.
        if (vh.isBound()) {
            // do not bind the same view twice
            return;
        }

        // finally marks the holder bound even when the cast to Poller throws, so the failing view
        // is not tried again on later binds; the exception still propagates.
        try {
            Poller view = (Poller) vh.itemView;
            Disposable subscription = view.getSubscription();
            if (subscription != null) {
                // A null subscription is skipped because CompositeDisposable.add rejects null.
                disposables.add(subscription);
            }
        } finally {
            vh.setBound(true);
        }
    }

    @Override
    public int getItemViewType(int position) {
        switch (status) {
            case Upload:
                return UPLOADTRANSFER_VIEW_TYPE;
            case Download:
                return DOWNLOAD_VIEW_TYPE;
            case UploadAndDownload:
                // With both transfers running, position 0 is the upload card and position 1 the
                // download card.
                if (position == 0) {
                    return UPLOADTRANSFER_VIEW_TYPE;
                }
                return DOWNLOAD_VIEW_TYPE;
            case BackupMode:
                return BACKUP_MODE_TRANSFER_VIEW_TYPE;
            case Idle:
            default:
                return defaultViewType;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if (viewType == DOWNLOAD_VIEW_TYPE) {
            return new TransferViewHolder(new DownloadView(parent.getContext(), source));
        } else if (viewType == UPLOADTRANSFER_VIEW_TYPE) {
            return new TransferViewHolder(new UploadView(parent.getContext(), source));
        } else if (viewType == BACKUP_MODE_TRANSFER_VIEW_TYPE) {
            return new TransferViewHolder(
                    new BackupModeHintView(
                            parent.getContext(),
                            source,
                            AnalyticsHolder.monitor));
        }
        // Reached only for a view type other than the three listed above.
        return null;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Disposing ends the status stream together with all view subscriptions, and after this
        // the set immediately disposes anything a later bind adds.
        if (!disposables.isDisposed()) {
            disposables.dispose();
        }
    }
}
