/*
 * Shows a fixed hint card that, when tapped, logs an analytics event and asks the sync manager to
 * open the device-backup selection screen. The card never changes after it is built.
 * getSubscription inflates it, logs a show event, attaches it as a child, and returns a disposable
 * that holds the click subscription, so the caller can stop listening by disposing it.
 */
package app.transfer.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import analytics.monitor.AnalyticsMonitor;

import app.screen.ScreenNavigator;
import app.screen.ScreenView;

import app.transferview.Poller;

import com.gallavio.analytics.constants.Event;
import com.gallavio.client.controller.Controller;
import com.gallavio.zefiro.R;

import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.CompositeDisposable;
// Card that opens the device backup selection screen when tapped.
public class BackupModeHintView extends FrameLayout implements Poller {

    /**
     * Handed to the view holder together with the inflated layout; it is not read anywhere else
     * here.
     */
    private final ScreenView model;
    private final AnalyticsMonitor analytics;

    public BackupModeHintView(Context context, ScreenView model, AnalyticsMonitor analytics) {
        super(context);
        this.model = model;
        this.analytics = analytics;
    }

    /**
     * Each call inflates a new holder, adds another child and logs the show event again, so
     * callers are expected to call it once per view. The returned CompositeDisposable is the only
     * handle on the click listener.
     */
    @Override public Disposable getSubscription() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        TransferViewHolder holder = new TransferViewHolder(model, inflater.inflate(R.layout.vwtransfer, null));

        holder.setTitle(getContext().getString(R.string.backup_mode_hint_card_title));
        holder.setSubtitle(getContext().getString(R.string.backup_mode_hint_card_subtitle));
        holder.setDetailsText(getContext().getString(R.string.backup_mode_hint_card_detail));
        holder.setProgressVisible(false);
        holder.setOverlayVisible(true);
        holder.setErrorImageResource(R.drawable.ic_backup_mode_hint_card_icon);
        holder.setErrorImageVisible(true);

        // Card-body taps and resume-button taps are merged into one stream, so either one opens
        // the backup screen.
        Disposable subscription = holder.cardClicks()
                              .mergeWith(holder.resumeClicks())
                              .subscribe(this::onBackupModeSelected);

        analytics.logEvent(Event.CARD_BACKUP_MODE_SELECTION_SHOW);
        addView(holder.getRootView());

        CompositeDisposable compositeDisposable = new CompositeDisposable();
        compositeDisposable.add(subscription);
        return compositeDisposable;
    }

    /**
     * The argument is the click event and is ignored. The open event is logged before navigation
     * starts, so it is recorded even if showScreenById throws.
     */
    private void onBackupModeSelected(Object o) throws Exception {
        analytics.logEvent(Event.CARD_BACKUP_MODE_SELECTION_OPEN);

        ScreenNavigator navigator = Controller.getInstance().getSyncManager();
        navigator.showScreenById(Controller.ScreenID.SELECT_DEVICE_BACKUP_SCREEN_ID);
    }
}
