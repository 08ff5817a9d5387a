/*
 * Keeps one system notification, under id 4587775, in step with the download transfer state.
 * getSubscription subscribes to the state stream of a presenter built over this object's intent
 * subject and keeps the newest state per 500-unit window. It records and renders that state on the
 * computation scheduler, then posts or cancels the notification on the main thread. rendererFor
 * picks one inner renderer per UploadState subtype; each renderer fills a fresh builder or returns
 * null to show nothing. getNotification builds a notification synchronously from the last recorded
 * state, with fallbacks.
 */
package app.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.gallavio.android.AndroidLocalization;
import com.gallavio.android.receivers.DownloadNotificationDismissedReceiver;
import com.gallavio.android.receivers.DownloadTransferViewIntentReceiver;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.MainScreenController;
import com.gallavio.domain.service.notification.ChannelIdProvider;
import com.gallavio.transfer.ForcePlayIntent;
import com.gallavio.transfer.PauseIntent;
import com.gallavio.transfer.PlayIntent;
import com.gallavio.transfer.RetryIntent;
import com.gallavio.transfer.TransferViewIntent;
import com.gallavio.util.RxUtils;
import com.gallavio.zefiro.R;

import app.screen.ScreenNavigator;
import app.transfer.TransferState;
import app.transfer.view.TransferFactory;
import app.transferview.DownloadTransferState;
import app.transferview.Poller;
import app.transferview.TransferControlController;
import app.transferview.UploadState;
import app.wiring.AppFactory;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;

import schedulers.AppSchedulers;
import schedulers.MainThreadScheduler;
import common.Optional;

public class TransferNotificationManager implements Poller {

    private final Context context;
    private final Configuration configuration;
    private final ScreenNavigator transferQueue;
    private final TransferControlController stateProvider;
    private final NotificationManager notificationManager;
    /**
     * Created before the constructor body runs, so the getIntents call in the constructor already
     * hands this subject to the presenter; as a PublishSubject, it drops intents emitted while
     * nobody is subscribed.
     */
    private final PublishSubject<TransferViewIntent> intents = PublishSubject.create();

    /**
     * Written on the computation thread by the subscription and read by getNotification on the
     * caller's thread, hence volatile; empty means idle, or that the last state rendered to
     * nothing.
     */
    private volatile Optional<UploadState> state = Optional.empty();
    /**
     * Caches the launch Intent built on the first contentIntent call, so later calls reuse it with
     * the same extras.
     */
    private Optional<Intent> widgetIntent = Optional.empty();

    /**
     * Set once by getInstance; the arguments of later calls are ignored.
     */
    private static TransferNotificationManager instance;

    private TransferNotificationManager(Context context, Configuration configuration,
                                        ScreenNavigator transferQueue) {
        this.context = context;
        this.configuration = configuration;
        this.transferQueue = transferQueue;
        this.notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The presenter receives getIntents, the stream that emitIntent feeds.
        this.stateProvider = TransferFactory.createDownloadPresenter(context, getIntents());
    }

    /**
     * Looks the label up by resource name through a new AndroidLocalization on every call, rather
     * than caching it.
     */
    private String pauseLabel() {
        return AndroidLocalization.create(context).getStringByName("native_notification_action_pause");
    }

    private PendingIntent pauseIntent() {
        return receiverIntent(PauseIntent.INSTANCE);
    }

    private String resumeLabel() {
        return AndroidLocalization.create(context).getStringByName("native_notification_action_resume");
    }

    private PendingIntent forcePlayIntent() { return receiverIntent(ForcePlayIntent.INSTANCE); }

    private PendingIntent playIntent() { return receiverIntent(PlayIntent.INSTANCE); }

    private String retryLabel() {
        return AndroidLocalization.create(context).getStringByName("native_notification_action_retry");
    }

    private PendingIntent retryIntent() {
        return receiverIntent(RetryIntent.INSTANCE);
    }

    /**
     * Broadcast to DownloadNotificationDismissedReceiver when the user removes the notification;
     * FLAG_IMMUTABLE is added from API 23, where the constant exists.
     */
    private PendingIntent deleteIntent() {
        Intent intent = new Intent(context.getApplicationContext(), DownloadNotificationDismissedReceiver.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
    }

    /**
     * Renderers for the non-running states return null while this is true, so nothing is posted
     * and the subscription clears state.
     */
    private boolean isDismissed() {return DownloadNotificationDismissedReceiver.isNotificationActive();}

    /**
     * Idle is stored as empty so that getNotification does not rebuild an idle state; the throws
     * clause matches the Consumer that doOnNext takes.
     */
    private void updateState(UploadState uploadState) throws Exception{
        if (uploadState instanceof UploadState.Idle) {
            this.state = Optional.empty();
        } else {
            this.state = Optional.of(uploadState);
        }
    }

    /**
     * While a credential check is pending, nothing is built for any state. Otherwise a null from
     * the renderer becomes empty; for example, a NoConnection state after dismissal yields empty,
     * and the notification is cancelled.
     */
    private Optional<Notification> buildNotification(UploadState uploadState) {
        if (configuration.isCredCheckPending()) return Optional.empty();
        return Optional.ofNullable(rendererFor(uploadState).render(uploadState, NotificationBuilder.wrap(createBuilder())));
    }

    /**
     * Each tap target that uses this opens the startup flow without clearing the task, tagged with
     * the highlight widget id. Request code 0 with FLAG_UPDATE_CURRENT means each call resolves to
     * the same PendingIntent slot and refreshes its extras.
     */
    private PendingIntent contentIntent() {
        Intent intent;
        if (widgetIntent.isPresent()) {
            intent = widgetIntent.get();
        } else {
            intent = AppFactory.createStartupFlow(true, context.getApplicationContext())
                    .setClearTaskFlag(false)
                    .apply(context.getApplicationContext());
            intent.putExtra("EXTRA_WIDGET_ID", MainScreenController.WidgetId.HIGHLIGHT_WIDGET);
            widgetIntent = Optional.of(intent);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
    }

    /**
     * Runs on the main thread; the fixed id makes each notify replace the previous notification
     * rather than add another.
     */
    private void showOrCancel(Optional<Notification> notification) {
        if (notification.isPresent()) {
            notificationManager.notify(4587775, notification.get());
        } else {
            // The state was already cleared on the computation thread, so getNotification falls
            // back to the initial state once nothing is shown.
            notificationManager.cancel(4587775);
        }
    }

    /**
     * Only the Running and Validating renderers call this, each time they render, and it goes to
     * the same receiver class that isDismissed queries.
     */
    private void resetDismissedState() {
        DownloadNotificationDismissedReceiver.clearNotification();
    }

    /**
     * A fresh builder is made for every render, so nothing set for one state carries into the
     * next. Priority -1 is NotificationCompat.PRIORITY_LOW, and setShowWhen(false) hides the
     * timestamp.
     */
    private NotificationCompat.Builder createBuilder() {
        final String channelId = ChannelIdProvider.create(context,
                new AndroidLocalization(context)).getChannelId(ChannelIdProvider.Channel.DOWNLOAD_TRANSFER_NOTIFICATION_CHANNEL);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        builder.setColor(context.getResources().getColor(R.color.notification_background_color));
        return builder.setShowWhen(false)
                .setPriority(-1);
    }

    /**
     * Intent extras do not count when Android matches PendingIntents, so every action made here is
     * one PendingIntent, since each uses the same receiver and request code 0. FLAG_UPDATE_CURRENT
     * overwrites its extra with the latest call. Each renderer adds at most one action, so a
     * notification never carries two actions that collide.
     */
    private PendingIntent receiverIntent(TransferViewIntent intent) {
        Intent actionIntent = new Intent(context.getApplicationContext(), DownloadTransferViewIntentReceiver.class);
        actionIntent.putExtra("EXTRA_VIEW_INTENT", intent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return PendingIntent.getBroadcast(context, 0, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            return PendingIntent.getBroadcast(context, 0, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
    }

    /**
     * Go by this mapping, not the renderer names, to see which layout a state gets; for example,
     * NeedStorage is drawn by CompletedStateRenderer and Validating by PausedStateRenderer. A
     * subtype not listed gets null.
     */
    private StateRenderer rendererFor(UploadState uploadState) {
        if (uploadState instanceof UploadState.Idle) {
            return new EmptyStateRenderer();
        } else if (uploadState instanceof  UploadState.Pending) {
            return new IndeterminateStateRenderer();
        } else if (uploadState instanceof UploadState.Running) {
            return new ProgressStateRenderer();
        } else if (uploadState instanceof UploadState.Validating) {
            return new PausedStateRenderer();
        } else if (uploadState instanceof UploadState.Failed) {
            return new RetryStateRenderer();
        } else if (uploadState instanceof UploadState.NoConnection) {
            return new QueuedStateRenderer();
        } else if (uploadState instanceof UploadState.Roaming) {
            return new CancelledStateRenderer();
        } else if (uploadState instanceof UploadState.NeedWifi) {
            return new FailedStateRenderer();
        } else if (uploadState instanceof UploadState.NeedStorage) {
            return new CompletedStateRenderer();
        } else if (uploadState instanceof UploadState.Paused) {
            return new PlayStateRenderer();
        } else if (uploadState instanceof UploadState.AutoPaused) {
            return new ResumeStateRenderer();
        } else {
            return null;
        }
    }
    /**
     * Returns the shared instance, creating it on first call.
     */
    public static TransferNotificationManager getInstance(Context context, Configuration configuration,
                                                          ScreenNavigator transferQueue) {
        // The first caller's context, configuration and navigator are kept in the shared instance;
        // arguments passed on later calls are unused.
        if (instance == null) {
            instance = new TransferNotificationManager(context, configuration, transferQueue);
        }
        return instance;
    }

    /**
     * Exposed as an Observable, so callers can read the subject but push intents only through
     * emitIntent.
     */
    public Observable<TransferViewIntent> getIntents() {
        return intents;
    }

    public void emitIntent(TransferViewIntent intent) {
        intents.onNext(intent);
    }

    @Override
    public Disposable getSubscription() {
        // Each call starts a new subscription, and the caller owns the returned Disposable.
        // throttleLast keeps only the newest state per 500-unit window: states arriving at 100,
        // 200 and 450 of a window emit just the one from 450, at the window's end. Rendering,
        // including thumbnail decoding in setLargeIcon, runs on the computation scheduler, off the
        // main thread. updateState runs before the map, so state is set even when rendering yields
        // nothing; the following doOnNext then clears it. An error is logged through
        // RxUtils.LOG_ERROR and ends the subscription.
        return stateProvider.load()
                .throttleLast(500L, Poller.DELAY_UNIT)
                .observeOn(AppSchedulers.computation())
                .doOnNext(this::updateState)
                .map(this::buildNotification)
                .doOnNext(notification -> { if (!notification.isPresent()) state = Optional.empty(); })
                .observeOn(MainThreadScheduler.get())
                .subscribe(this::showOrCancel, RxUtils.LOG_ERROR);
    }

    /**
     * Never returns null. The last recorded state is tried first, then the idle TransferState
     * converted to a view state through DownloadTransferState with the Controller's source
     * manager, then a bare logo notification that opens the app. During a pending credential
     * check, the bare one is always returned.
     */
    public Notification getNotification() {
        if (state.isPresent()) {
            Optional<Notification> notification = buildNotification(state.get());
            if (notification.isPresent()) return notification.get();
        }
        // This local shadows the state field, so from here on, state means the TransferState.
        TransferState state = TransferState.Companion.idle();
        // When nothing is built for the initial state, a plain notification is returned instead.
        Optional<Notification> notification = buildNotification((new DownloadTransferState((Controller.getInstance()).getSourceManager())).toViewState(state));
        if (notification.isPresent()) return notification.get();
        return createBuilder().setSmallIcon(R.drawable.ic_logo_notify).setContentIntent(contentIntent()).build();
    }

    /**
     * rendererFor returns the raw type, so render is called unchecked; each implementation must be
     * paired there only with its own UploadState subtype. A null result means nothing is shown.
     */
    private interface StateRenderer<T extends UploadState> {
        Notification render(T state, NotificationBuilder builder);
    }

    /**
     * Idle always renders to nothing, which cancels the notification.
     */
    private class EmptyStateRenderer implements StateRenderer<UploadState.Idle> {

        @Override
        public Notification render(UploadState.Idle state, NotificationBuilder builder) {
            return null;
        }

    }

    /**
     * Not ongoing, so the user can swipe it away. It sets no delete intent and skips the
     * isDismissed check, so it is posted again on the next Pending state.
     */
    private class IndeterminateStateRenderer implements StateRenderer<UploadState.Pending> {

        @Override
        public Notification render(UploadState.Pending state, NotificationBuilder builder) {
            return builder.setContentTitle(state.getTitle())
                    .setContentText(state.getDetails())
                    .setIndeterminateProgress()
                    .setSmallIcon(R.drawable.ic_logo_notify)
                    .setLargeIcon(state.getThumbnailPath())
                    .setOngoing(false)
                    .setContentIntent(contentIntent())
                    .addAction(new NotificationCompat.Action(R.drawable.ic_pause, pauseLabel(), pauseIntent()))
                    .build();
        }

    }

    /**
     * Resets the dismissal state first and marks the notification ongoing, so it cannot be swiped
     * while running; setProgress turns a null progress into an indeterminate bar.
     */
    private class ProgressStateRenderer implements StateRenderer<UploadState.Running> {

        @Override
        public Notification render(UploadState.Running state, NotificationBuilder builder) {
            resetDismissedState();
            return builder.setContentTitle(state.getTitle())
                    .setContentText(state.getDetails())
                    .setProgress(state.getProgress())
                    .setSmallIcon(R.drawable.ic_logo_notify)
                    .setLargeIcon(state.getThumbnailPath())
                    .setOngoing(true)
                    .setContentIntent(contentIntent())
                    .addAction(new NotificationCompat.Action(R.drawable.ic_pause, pauseLabel(), pauseIntent()))
                    .build();
        }

    }

    /**
     * Validating shows the same indeterminate layout with a pause action as a pending transfer,
     * but the notification is ongoing and the dismissal state is reset first.
     */
    private class PausedStateRenderer implements StateRenderer<UploadState.Validating> {

        @Override
        public Notification render(UploadState.Validating state, NotificationBuilder builder) {
            resetDismissedState();
            return builder.setContentTitle(state.getTitle())
                    .setContentText(state.getDetails())
                    .setIndeterminateProgress()
                    .setSmallIcon(R.drawable.ic_logo_notify)
                    .setLargeIcon(state.getThumbnailPath())
                    .setOngoing(true)
                    .setContentIntent(contentIntent())
                    .addAction(new NotificationCompat.Action(R.drawable.ic_pause, pauseLabel(), pauseIntent()))
                    .build();
        }
    }


    /**
     * The dismissible states share this shape: the isDismissed gate, the subtitle as text, the
     * details as subtext, and a delete intent so that removal reaches the receiver. This one opens
     * the app and has no action.
     */
    private class QueuedStateRenderer implements StateRenderer<UploadState.NoConnection> {

        @Override
        public Notification render(UploadState.NoConnection state, NotificationBuilder builder) {
            if (isDismissed()) {
                return null;
            }
            return builder.setContentTitle(state.getTitle())
                    .setContentText(state.getSubtitle())
                    .setSubText(state.getDetails())
                    .setSmallIcon(R.drawable.ic_logo_notify)
                    .setLargeIcon(state.getThumbnailPath())
                    .setOngoing(false)
                    .setContentIntent(contentIntent())
                    .setDeleteIntent(deleteIntent())
                    .build();
        }

    }

    /**
     * Taps open the screen given by the state's route, built with the navigator passed to
     * getInstance, instead of the app launch intent.
     */
    private class CancelledStateRenderer implements StateRenderer<UploadState.Roaming> {

        @Override
        public Notification render(UploadState.Roaming state, NotificationBuilder builder) {
            if (isDismissed()) {
                return null;
            }
            return builder.setContentTitle(state.getTitle())
                    .setContentText(state.getSubtitle())
                    .setSubText(state.getDetails())
                    .setSmallIcon(R.drawable.ic_logo_notify)
                    .setLargeIcon(state.getThumbnailPath())
                    .setOngoing(false)
                    .setContentIntent(state.getRouteToScreen().buildPendingIntent(context, transferQueue))
                    .setDeleteIntent(deleteIntent())
                    .build();
        }

    }

    /**
     * Same layout as Roaming, with the tap also sent through the state's own route.
     */
    private class FailedStateRenderer implements StateRenderer<UploadState.NeedWifi> {

        @Override
        public Notification render(UploadState.NeedWifi state, NotificationBuilder builder) {
            if (isDismissed()) {
                return null;
            }
            return builder.setContentTitle(state.getTitle())
                    .setContentText(state.getSubtitle())
                    .setSubText(state.getDetails())
                    .setSmallIcon(R.drawable.ic_logo_notify)
                    .setLargeIcon(state.getThumbnailPath())
                    .setOngoing(false)
                    .setContentIntent(state.getRouteToScreen().buildPendingIntent(context, transferQueue))
                    .setDeleteIntent(deleteIntent())
                    .build();
        }

    }

    /**
     * Same layout as Roaming and NeedWifi; NeedStorage states land here.
     */
    private class CompletedStateRenderer implements StateRenderer<UploadState.NeedStorage> {

        @Override
        public Notification render(UploadState.NeedStorage state, NotificationBuilder builder) {
            if (isDismissed()) {
                return null;
            }
            return builder.setContentTitle(state.getTitle())
                    .setContentText(state.getSubtitle())
                    .setSubText(state.getDetails())
                    .setSmallIcon(R.drawable.ic_logo_notify)
                    .setLargeIcon(state.getThumbnailPath())
                    .setOngoing(false)
                    .setContentIntent(state.getRouteToScreen().buildPendingIntent(context, transferQueue))
                    .setDeleteIntent(deleteIntent())
                    .build();
        }

    }

     /**
      * Adds a retry action whose broadcast carries RetryIntent; a tap on the body still opens the
      * app.
      */
     private class RetryStateRenderer implements StateRenderer<UploadState.Failed> {

        @Override
        public Notification render(UploadState.Failed state, NotificationBuilder builder) {
            if (isDismissed()) {
                return null;
            }
            return builder.setContentTitle(state.getTitle())
                    .setContentText(state.getSubtitle())
                    .setSubText(state.getDetails())
                    .setSmallIcon(R.drawable.ic_logo_notify)
                    .setLargeIcon(state.getThumbnailPath())
                    .setOngoing(false)
                    .setContentIntent(contentIntent())
                    .setDeleteIntent(deleteIntent())
                    .addAction(new NotificationCompat.Action(R.drawable.ic_retry_small, retryLabel(), retryIntent()))
                    .build();
        }
    }

    /*
     * Paused transfers offer a resume action that sends a play intent.
     */
    private class PlayStateRenderer implements StateRenderer<UploadState.Paused> {

        @Override
        public Notification render(UploadState.Paused state, NotificationBuilder builder) {
            // Like the other swipeable states, this shows nothing while isDismissed is true.
            if (isDismissed()) {
                return null;
            }
            // The content text is set to empty, so only the title, the details subtext and the
            // resume action show.
            return builder.setContentTitle(state.getTitle())
                    .setContentText("")
                    .setSubText(state.getDetails())
                    .setSmallIcon(R.drawable.ic_logo_notify)
                    .setLargeIcon(state.getThumbnailPath())
                    .setOngoing(false)
                    .setContentIntent(contentIntent())
                    .setDeleteIntent(deleteIntent())
                    .addAction(new NotificationCompat.Action(R.drawable.ic_play, resumeLabel(), playIntent()))
                    .build();
        }
    }

    /*
     * Automatically paused transfers offer a resume action that sends a force-play intent.
     */
    private class ResumeStateRenderer implements StateRenderer<UploadState.AutoPaused> {

        @Override
        public Notification render(UploadState.AutoPaused state, NotificationBuilder builder) {
            if (isDismissed()) {
                return null;
            }
            // Differs from the Paused layout only in the intent behind the resume action.
            return builder.setContentTitle(state.getTitle())
                    .setContentText("")
                    .setSubText(state.getDetails())
                    .setSmallIcon(R.drawable.ic_logo_notify)
                    .setLargeIcon(state.getThumbnailPath())
                    .setOngoing(false)
                    .setContentIntent(contentIntent())
                    .setDeleteIntent(deleteIntent())
                    .addAction(new NotificationCompat.Action(R.drawable.ic_play, resumeLabel(), forcePlayIntent()))
                    .build();
        }
    }
}
