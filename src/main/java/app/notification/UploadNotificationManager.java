/*
 * Turns the upload presenter's stream of UploadState values into a single system notification and
 * sends notification button taps back to that presenter. getSubscription throttles the states and
 * caches each non-idle one on a background thread. It renders each state through a renderer chosen
 * by state type, then posts or cancels the notification on the main thread. Renderers return null
 * to hide the notification, which becomes a cancel. The cached state and the cached content Intent
 * are shared across threads. getCurrentNotification can rebuild the latest notification on demand.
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
import com.gallavio.android.receivers.UploadNotificationDismissedReceiver;
import com.gallavio.android.receivers.UploadTransferViewIntentReceiver;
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

import app.wiring.AppFactory;
import schedulers.AppSchedulers;
import schedulers.MainThreadScheduler;
import app.screen.ScreenNavigator;
import app.transfer.TransferState;
import app.transfer.view.TransferFactory;
import app.transferview.Poller;
import app.transferview.TransferViewController;
import app.transferview.UploadState;
import app.transferview.UploadTransferState;
import common.Optional;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;

/**
 * Acts as a Poller so its owner decides when the rendering stream runs; getSubscription must be
 * subscribed for any notification to be posted or cancelled.
 */
public class UploadNotificationManager implements Poller {

    /**
     * Lazily created process-wide instance; only the arguments of the first getInstance call are
     * ever used.
     */
    private static UploadNotificationManager instance;

    /**
     * Every state is posted under this one id, so each render replaces the previous notification
     * instead of stacking a new one.
     */
    private static final int NOTIFICATION_ID = 987450;

    private final Context context;
    private final Configuration configuration;
    private final ScreenNavigator serviceHelper;
    private final NotificationManager notificationManager;
    private final TransferViewController viewStateSource;
    /**
     * Carries button-tap intents to the presenter; being a PublishSubject, it does not replay
     * intents posted before the presenter subscribes.
     */
    private final PublishSubject<TransferViewIntent> intentSubject = PublishSubject.create();

    /**
     * Last non-idle state seen by the stream. It is written on the background scheduler and read
     * by getCurrentNotification from any thread, hence volatile.
     */
    private volatile Optional<UploadState> viewState = Optional.empty();
    /**
     * Lazily built startup-flow Intent reused as the tap target across renders; it is emptied
     * whenever the notification is cancelled, so the next render builds a fresh one.
     */
    private volatile Optional<Intent> widgetIntent = Optional.empty();

    public static UploadNotificationManager getInstance(
            Context context,
            Configuration configuration,
            ScreenNavigator serviceHelper
    ) {
        // Later calls return the existing instance even if they pass a different context or
        // configuration.
        if (instance == null) {
            instance = new UploadNotificationManager(context, configuration, serviceHelper);
        }
        return instance;
    }

    private UploadNotificationManager(
            Context context,
            Configuration configuration,
            ScreenNavigator serviceHelper
    ) {
        this.context = context;
        this.configuration = configuration;
        this.serviceHelper = serviceHelper;
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The presenter is wired to getViewIntents here, so taps posted through postViewIntent
        // reach it from construction on.
        this.viewStateSource = TransferFactory.createUploadPresenter(context, getViewIntents());
    }

    /**
     * Builds the notification for the latest cached state, for callers that need a Notification
     * immediately rather than waiting for the stream.
     */
    public Notification getCurrentNotification() {
        Optional<Notification> notification = Optional.empty();

        // Copied to a local so the presence check and the get read the same value even if the
        // stream replaces the field in between.
        Optional<UploadState> cachedState = viewState;
        if (cachedState.isPresent()) {
            notification = buildNotification(cachedState.get());
        }

        // Reached when nothing is cached (idle or not yet loaded) or the cached state rendered to
        // null. It falls back to the view state the upload source derives from an idle transfer
        // state.
        if (!notification.isPresent()) {
            notification = buildNotification(new UploadTransferState(Controller.getInstance().getSourceManager()).toViewState(TransferState.Companion.idle()));
        }

        return notification.get();
    }

    /**
     * Exposed as Observable so callers can only subscribe; pushing goes through postViewIntent.
     */
    public Observable<TransferViewIntent> getViewIntents() {
        return intentSubject;
    }

    /**
     * Delivers a tap intent synchronously to whatever subscribers the subject has at this moment.
     */
    public void postViewIntent(TransferViewIntent intent) {
        intentSubject.onNext(intent);
    }

    @Override
    public Disposable getSubscription() {
        // throttleLast keeps only the newest state in each 500-unit window of the Poller's
        // DELAY_UNIT, so fast progress updates cost at most one render per window. Caching and
        // rendering run on the background scheduler; only notify or cancel runs on the main
        // thread. An error, including an unmatched state type, ends the subscription and is passed
        // to RxUtils.LOG_ERROR.
        return viewStateSource
                .load()
                .throttleLast(500L, DELAY_UNIT)
                .observeOn(AppSchedulers.background())
                .doOnNext(this::updateViewState)
                .map(this::renderIfVisible)
                .observeOn(MainThreadScheduler.get())
                .subscribe(this::applyNotification, RxUtils.LOG_ERROR);
    }

    /**
     * Runs before rendering for every emitted state, so getCurrentNotification sees the same state
     * the stream is about to draw.
     */
    private void updateViewState(UploadState viewState) throws Exception {
        if (viewState instanceof UploadState.Idle) {
            // Idle state: there is no notification to restore
            this.viewState = Optional.empty();
        } else {
            this.viewState = Optional.of(viewState);
        }
    }

    /**
     * While a credential check is pending, every state maps to empty, which applyNotification
     * turns into a cancel, so nothing is shown until the check clears.
     */
    private Optional<Notification> renderIfVisible(UploadState state) {
        if (configuration.isCredCheckPending()) {
            return Optional.empty();
        } else {
            return buildNotification(state);
        }
    }

    /**
     * A fresh builder is made per render, so settings such as actions or progress never carry over
     * from a previous state.
     */
    private Optional<Notification> buildNotification(UploadState state) {
        NotificationBuilder notificationBuilder = NotificationBuilder.wrap(createBuilder());
        // Optional.ofNullable turns a null from the Idle renderer or from a suppressed renderer
        // into empty.
        return Optional.ofNullable(getRenderer(state).render(state, notificationBuilder));
    }

    /**
     * Runs on the main thread. A present notification replaces the one under NOTIFICATION_ID; an
     * empty one removes it.
     */
    private void applyNotification(Optional<Notification> notification) {
        if (notification.isPresent()) {
            notificationManager.notify(NOTIFICATION_ID, notification.get());
        } else {
            // Cancelling also drops the cached content Intent under the same lock getContentIntent
            // uses, so a concurrent render cannot read it half-reset.
            notificationManager.cancel(NOTIFICATION_ID);

            // Drop the cached content intent together with the notification
            synchronized (this) {
                widgetIntent = Optional.empty();
            }
        }
    }

    /**
     * Picks a renderer by testing the state's type in a fixed order; the first instanceof that
     * matches wins. A new instance is created for every render.
     */
    private ViewStateRenderer getRenderer(UploadState state) {
        if (state instanceof UploadState.Idle) {
            return new IdleRenderer();
        } else if (state instanceof UploadState.Pending) {
            return new WaitingRenderer();
        } else if (state instanceof UploadState.Running) {
            return new RunningRenderer();
        } else if (state instanceof UploadState.Validating) {
            return new StartingRenderer();
        } else if (state instanceof UploadState.Failed) {
            return new FailedRenderer();
        } else if (state instanceof UploadState.NeedStorageNoUpgrade) {
            return new CompletedRenderer();
        } else if (state instanceof UploadState.NeedStorage) {
            return new LinkedErrorRenderer();
        } else if (state instanceof UploadState.NeedWifi) {
            return new LinkedWarningRenderer();
        } else if (state instanceof UploadState.Roaming) {
            return new LinkedNoticeRenderer();
        } else if (state instanceof UploadState.NoConnection) {
            return new NoticeRenderer();
        } else if (state instanceof UploadState.Paused) {
            return new PausedRenderer();
        } else if (state instanceof UploadState.AutoPaused) {
            return new BlockedRenderer();
        } else if (state instanceof UploadState.TermsAndConditionsNotAccepted) {
            return new CancelledRenderer();
        } else if (state instanceof UploadState.MandatoryEmailNotSet) {
            return new StoppedRenderer();
        } else {
            // Any UploadState type without a branch here fails the render; in the stream this ends
            // the subscription, and in getCurrentNotification it propagates to the caller.
            throw new IllegalArgumentException("Can't find renderer for viewState: " + state);
        }
    }

    /**
     * Each label is resolved by string name at render time through a fresh localization object, so
     * it follows the current localization rather than one captured at startup.
     */
    private String getPauseLabel() {
        return AndroidLocalization.create(context).getStringByName("native_notification_action_pause");
    }

    private String getRetryLabel() {
        return AndroidLocalization.create(context).getStringByName("native_notification_action_retry");
    }

    private String getResumeLabel() {
        return AndroidLocalization.create(context).getStringByName("native_notification_action_resume");
    }

    /**
     * The four action intents differ only in the TransferViewIntent placed in the broadcast's
     * extras.
     */
    private PendingIntent getForcePlayIntent() {
        return createViewIntentPendingIntent(ForcePlayIntent.INSTANCE);
    }

    private PendingIntent getPauseIntent() {
        return createViewIntentPendingIntent(PauseIntent.INSTANCE);
    }

    private PendingIntent getPlayIntent() {
        return createViewIntentPendingIntent(PlayIntent.INSTANCE);
    }

    private PendingIntent getRetryIntent() {
        return createViewIntentPendingIntent(RetryIntent.INSTANCE);
    }

    /**
     * Fired when the user swipes away a dismissible notification; it is only attached by renderers
     * that check isNotificationSuppressed.
     */
    private PendingIntent getDismissIntent() {
        Intent intent = new Intent(context.getApplicationContext(), UploadNotificationDismissedReceiver.class);

        // FLAG_IMMUTABLE exists from API 23 (M) on, so older versions get FLAG_UPDATE_CURRENT
        // alone.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)
                : PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Synchronized with the reset in applyNotification, so the cached Intent is built at most once
     * between cancellations even if renders overlap.
     */
    private synchronized PendingIntent getContentIntent() {
        Intent intent;
        if (widgetIntent.isPresent()) {
            intent = widgetIntent.get();
        } else {
            // First use after start or after a cancel builds the app's startup flow without
            // clearing the task.
            Intent initialIntent = AppFactory.createStartupFlow(true, context.getApplicationContext())
                    .setClearTaskFlag(false)
                    .apply(context.getApplicationContext());
            // Tags the launch so the opened screen can target the highlight widget.
            initialIntent.putExtra("EXTRA_WIDGET_ID", MainScreenController.WidgetId.HIGHLIGHT_WIDGET);
            widgetIntent = Optional.of(initialIntent);
            intent = initialIntent;
        }

        // FLAG_UPDATE_CURRENT makes an existing matching PendingIntent take this intent's extras
        // rather than keeping the old ones.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)
                : PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Wraps a view intent in a broadcast to UploadTransferViewIntentReceiver, which gets the
     * TransferViewIntent back from the "EXTRA_VIEW_INTENT" extra.
     */
    private PendingIntent createViewIntentPendingIntent(TransferViewIntent viewIntent) {
        Intent intent = new Intent(context.getApplicationContext(), UploadTransferViewIntentReceiver.class);
        intent.putExtra("EXTRA_VIEW_INTENT", viewIntent);

        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)
                : PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Holds the settings common to every state: the upload-transfer channel id from
     * ChannelIdProvider, the tint color, no timestamp and low priority.
     */
    private NotificationCompat.Builder createBuilder() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                context,
                ChannelIdProvider.create(context, new AndroidLocalization(context)).getChannelId(ChannelIdProvider.Channel.UPLOAD_TRANSFER_NOTIFICATION_CHANNEL)
        );
        // Resources.getColor(int) resolves the color from the current theme-less resources of this
        // context.
        builder.setColor(context.getResources().getColor(R.color.notification_background_color));
        builder.setShowWhen(false);
        // -1 matches NotificationCompat.PRIORITY_LOW, which keeps the notification from
        // interrupting the user on versions that use per-notification priority.
        builder.setPriority(-1);

        return builder;
    }

    /**
     * Returns what the dismiss receiver reports as its active flag; when true, the dismissible
     * renderers return null so the notification stays hidden.
     */
    private boolean isNotificationSuppressed() {
        return UploadNotificationDismissedReceiver.isNotificationActive();
    }

    /**
     * Clears the receiver's flag, so dismissible states can show again after the next Running or
     * Validating render.
     */
    private void resetDismissState() {
        UploadNotificationDismissedReceiver.clearNotification();
    }

    /**
     * The type parameter is unchecked at the call site: getRenderer returns a raw renderer, and
     * the instanceof chain is what makes each render call receive a state of its type.
     */
    private interface ViewStateRenderer<T extends UploadState> {
        Notification render(T viewState, NotificationBuilder builder);
    }

    /**
     * Returning null means idle always leads to a cancel.
     */
    private class IdleRenderer implements ViewStateRenderer<UploadState.Idle> {

        @Override
        public Notification render(UploadState.Idle viewState, NotificationBuilder builder) {
            return null;
        }
    }

    /**
     * Pending uses indeterminate progress and stays swipeable (not ongoing), with a pause action.
     */
    private class WaitingRenderer implements ViewStateRenderer<UploadState.Pending> {

        @Override
        public Notification render(UploadState.Pending viewState, NotificationBuilder builder) {
            return builder
                    .setContentTitle(viewState.getTitle())
                    .setContentText(viewState.getDetails())
                    .setIndeterminateProgress()
                    .setSmallIcon(R.drawable.ic_logo_notify)
                    .setSubText(viewState.getFileName())
                    .setOngoing(false)
                    .setContentIntent(getContentIntent())
                    .addAction(new NotificationCompat.Action(
                            R.drawable.ic_action_pause_active,
                            getPauseLabel(),
                            getPauseIntent()))
                    .build();
        }
    }

    /**
     * Running shows determinate progress from the state and is ongoing, so the user cannot swipe
     * it away while uploading.
     */
    private class RunningRenderer implements ViewStateRenderer<UploadState.Running> {

        @Override
        public Notification render(UploadState.Running viewState, NotificationBuilder builder) {
            // Done before building so any earlier dismissal is forgotten as soon as an upload runs
            // again.
            resetDismissState();
            return builder
                    .setContentTitle(viewState.getTitle())
                    .setContentText(viewState.getDetails())
                    .setProgress(viewState.getProgress())
                    .setSmallIcon(R.drawable.ic_logo_notify)
                    .setSubText(viewState.getFileName())
                    .setOngoing(true)
                    .setContentIntent(getContentIntent())
                    .addAction(new NotificationCompat.Action(
                            R.drawable.ic_action_pause_active,
                            getPauseLabel(),
                            getPauseIntent()))
                    .build();
        }
    }

    /**
     * Validating looks like Running but with indeterminate progress, and it also clears a previous
     * dismissal.
     */
    private class StartingRenderer implements ViewStateRenderer<UploadState.Validating> {

        @Override
        public Notification render(UploadState.Validating viewState, NotificationBuilder builder) {
            resetDismissState();
            return builder
                    .setContentTitle(viewState.getTitle())
                    .setContentText(viewState.getDetails())
                    .setIndeterminateProgress()
                    .setSmallIcon(R.drawable.ic_logo_notify)
                    .setSubText(viewState.getFileName())
                    .setOngoing(true)
                    .setContentIntent(getContentIntent())
                    .addAction(new NotificationCompat.Action(
                            R.drawable.ic_action_pause_active,
                            getPauseLabel(),
                            getPauseIntent()))
                    .build();
        }
    }

    /**
     * Failed offers a retry action and a delete intent, so a swipe is recorded and the failure
     * stays hidden afterwards.
     */
    private class FailedRenderer implements ViewStateRenderer<UploadState.Failed> {

        @Override
        public Notification render(UploadState.Failed viewState, NotificationBuilder builder) {
            // not shown again once the user has dismissed it
            if (isNotificationSuppressed()) {
                return null;
            }

            // The subtitle is used both as the collapsed text and as the expanded big text.
            return builder
                    .setContentTitle(viewState.getTitle())
                    .setContentText(viewState.getSubtitle())
                    .setBigText(viewState.getSubtitle())
                    .setSmallIcon(R.drawable.ic_logo_notify)
                    .setSubText(viewState.getDetails())
                    .setOngoing(false)
                    .setContentIntent(getContentIntent())
                    .setDeleteIntent(getDismissIntent())
                    .addAction(new NotificationCompat.Action(
                            R.drawable.ic_action_retry,
                            getRetryLabel(),
                            getRetryIntent()))
                    .build();
        }
    }

    /**
     * Tapping opens the state's own route to a screen instead of the main screen.
     */
    private class LinkedErrorRenderer implements ViewStateRenderer<UploadState.NeedStorage> {

        /**
         * Unlike most renderers, the tap target comes from the state's own route, built with the
         * context and the screen navigator passed to getInstance.
         */
        @Override
        public Notification render(UploadState.NeedStorage viewState, NotificationBuilder builder) {
            // not shown again once the user has dismissed it
            if (isNotificationSuppressed()) {
                return null;
            }

            return builder
                    .setContentTitle(viewState.getTitle())
                    .setContentText(viewState.getSubtitle())
                    .setBigText(viewState.getSubtitle())
                    .setSmallIcon(R.drawable.ic_logo_notify)
                    .setSubText(viewState.getDetails())
                    .setOngoing(false)
                    .setContentIntent(viewState.getRouteToScreen().buildPendingIntent(context, serviceHelper))
                    .setDeleteIntent(getDismissIntent())
                    .build();
        }
    }

    /**
     * Same layout as LinkedError, with the state's route as the tap target.
     */
    private class LinkedNoticeRenderer implements ViewStateRenderer<UploadState.Roaming> {

        /**
         * Roaming states carry their own route, which replaces the startup-flow content intent.
         */
        @Override
        public Notification render(UploadState.Roaming viewState, NotificationBuilder builder) {
            // not shown again once the user has dismissed it
            if (isNotificationSuppressed()) {
                return null;
            }

            return builder
                    .setContentTitle(viewState.getTitle())
                    .setContentText(viewState.getSubtitle())
                    .setBigText(viewState.getSubtitle())
                    .setSmallIcon(R.drawable.ic_logo_notify)
                    .setSubText(viewState.getDetails())
                    .setOngoing(false)
                    .setContentIntent(viewState.getRouteToScreen().buildPendingIntent(context, serviceHelper))
                    .setDeleteIntent(getDismissIntent())
                    .build();
        }
    }

    /**
     * Same layout as LinkedError, with the state's route as the tap target.
     */
    private class LinkedWarningRenderer implements ViewStateRenderer<UploadState.NeedWifi> {

        /**
         * NeedWifi has no action button; tapping follows the state's route.
         */
        @Override
        public Notification render(UploadState.NeedWifi viewState, NotificationBuilder builder) {
            // not shown again once the user has dismissed it
            if (isNotificationSuppressed()) {
                return null;
            }

            return builder
                    .setContentTitle(viewState.getTitle())
                    .setContentText(viewState.getSubtitle())
                    .setBigText(viewState.getSubtitle())
                    .setSmallIcon(R.drawable.ic_logo_notify)
                    .setSubText(viewState.getDetails())
                    .setOngoing(false)
                    .setContentIntent(viewState.getRouteToScreen().buildPendingIntent(context, serviceHelper))
                    .setDeleteIntent(getDismissIntent())
                    .build();
        }
    }

    /**
     * NoConnection uses the shared startup-flow tap target and has no action button.
     */
    private class NoticeRenderer implements ViewStateRenderer<UploadState.NoConnection> {

        @Override
        public Notification render(UploadState.NoConnection viewState, NotificationBuilder builder) {
            // not shown again once the user has dismissed it
            if (isNotificationSuppressed()) {
                return null;
            }

            return builder
                    .setContentTitle(viewState.getTitle())
                    .setContentText(viewState.getSubtitle())
                    .setBigText(viewState.getSubtitle())
                    .setSmallIcon(R.drawable.ic_logo_notify)
                    .setSubText(viewState.getDetails())
                    .setOngoing(false)
                    .setContentIntent(getContentIntent())
                    .setDeleteIntent(getDismissIntent())
                    .build();
        }
    }

    /**
     * Shown while storage is full and no upgrade is offered, and hidden after a dismissal until
     * the next Running or Validating state.
     */
    private class CompletedRenderer implements ViewStateRenderer<UploadState.NeedStorageNoUpgrade> {

        /**
         * The layout matches NoticeRenderer; only the state type differs.
         */
        @Override
        public Notification render(UploadState.NeedStorageNoUpgrade viewState, NotificationBuilder builder) {
            // not shown again once the user has dismissed it
            if (isNotificationSuppressed()) {
                return null;
            }

            return builder
                    .setContentTitle(viewState.getTitle())
                    .setContentText(viewState.getSubtitle())
                    .setBigText(viewState.getSubtitle())
                    .setSmallIcon(R.drawable.ic_logo_notify)
                    .setSubText(viewState.getDetails())
                    .setOngoing(false)
                    .setContentIntent(getContentIntent())
                    .setDeleteIntent(getDismissIntent())
                    .build();
        }
    }

    /**
     * Paused leaves the collapsed text empty, shows the subtitle only when expanded, and resumes
     * through PlayIntent.
     */
    private class PausedRenderer implements ViewStateRenderer<UploadState.Paused> {

        @Override
        public Notification render(UploadState.Paused viewState, NotificationBuilder builder) {
            // not shown again once the user has dismissed it
            if (isNotificationSuppressed()) {
                return null;
            }

            // The same action icon id is used here and in BlockedRenderer.
            return builder
                    .setContentTitle(viewState.getTitle())
                    .setContentText("")
                    .setBigText(viewState.getSubtitle())
                    .setSmallIcon(R.drawable.ic_logo_notify)
                    .setSubText(viewState.getDetails())
                    .setOngoing(false)
                    .setContentIntent(getContentIntent())
                    .setDeleteIntent(getDismissIntent())
                    .addAction(new NotificationCompat.Action(
                            2131231628,
                            getResumeLabel(),
                            getPlayIntent()))
                    .build();
        }
    }

    /**
     * Uses AutoPaused and the same layout as PausedRenderer, but its resume action sends
     * ForcePlayIntent instead of PlayIntent.
     */
    private class BlockedRenderer implements ViewStateRenderer<UploadState.AutoPaused> {

        @Override
        public Notification render(UploadState.AutoPaused viewState, NotificationBuilder builder) {
            // not shown again once the user has dismissed it
            if (isNotificationSuppressed()) {
                return null;
            }

            return builder
                    .setContentTitle(viewState.getTitle())
                    .setContentText("")
                    .setBigText(viewState.getSubtitle())
                    .setSmallIcon(R.drawable.ic_logo_notify)
                    .setSubText(viewState.getDetails())
                    .setOngoing(false)
                    .setContentIntent(getContentIntent())
                    .setDeleteIntent(getDismissIntent())
                    .addAction(new NotificationCompat.Action(
                            2131231628,
                            getResumeLabel(),
                            getForcePlayIntent()))
                    .build();
        }
    }

    /**
     * TermsAndConditionsNotAccepted uses the generic dismissible layout with no action button.
     */
    private class CancelledRenderer implements ViewStateRenderer<UploadState.TermsAndConditionsNotAccepted> {

        @Override
        public Notification render(UploadState.TermsAndConditionsNotAccepted viewState, NotificationBuilder builder) {
            // not shown again once the user has dismissed it
            if (isNotificationSuppressed()) {
                return null;
            }

            return builder
                    .setContentTitle(viewState.getTitle())
                    .setContentText(viewState.getSubtitle())
                    .setBigText(viewState.getSubtitle())
                    .setSmallIcon(R.drawable.ic_logo_notify)
                    .setSubText(viewState.getDetails())
                    .setOngoing(false)
                    .setContentIntent(getContentIntent())
                    .setDeleteIntent(getDismissIntent())
                    .build();
        }
    }

    /**
     * MandatoryEmailNotSet shows its subtitle only when expanded and offers no action; tapping
     * opens the startup flow.
     */
    private class StoppedRenderer implements ViewStateRenderer<UploadState.MandatoryEmailNotSet> {

        @Override
        public Notification render(UploadState.MandatoryEmailNotSet viewState, NotificationBuilder builder) {
            // not shown again once the user has dismissed it
            if (isNotificationSuppressed()) {
                return null;
            }

            return builder
                    .setContentTitle(viewState.getTitle())
                    .setContentText("")
                    .setBigText(viewState.getSubtitle())
                    .setSmallIcon(R.drawable.ic_logo_notify)
                    .setSubText(viewState.getDetails())
                    .setOngoing(false)
                    .setContentIntent(getContentIntent())
                    .setDeleteIntent(getDismissIntent())
                    .build();
        }
    }
}
