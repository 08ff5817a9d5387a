/*
 * Mirrors troubleshooting statuses as a system notification. subscribeTroubleshooting keeps the
 * application context and takes statuses from TroubleshootingMonitor. It drops them unless auto
 * import is enabled by default and the notification was not dismissed within the last day, then
 * builds a notification for each trouble (none for ALL_RIGHT) and posts or cancels it on the main
 * thread under one fixed id. Dismissals arrive through the delete intent via handleDismissIntent
 * and through cancelAndDismiss, and both save a per-status timestamp in Configuration. Methods
 * that use context need subscribeTroubleshooting to have run first.
 */
package app.troubleshooting;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import app.wiring.AppFactory;

import com.gallavio.android.AndroidLocalization;
import com.gallavio.android.receivers.AutoImportTroubleshootingIntentReceiver;
import com.gallavio.android.work.media.autoimport.troubleshooting.TroubleShootingStatus;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.MainScreenController;
import com.gallavio.domain.service.notification.ChannelIdProvider;
import com.gallavio.util.RxUtils;
import com.gallavio.zefiro.R;

import io.reactivex.disposables.Disposable;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

import schedulers.MainThreadScheduler;

import common.Optional;

import schedulers.AppSchedulers;

public class TroubleshootingNotifier {

    /**
     * Once a notification is dismissed, it is not shown again for that status until this long has
     * passed.
     */
    private static final long DISMISS_INTERVAL = TimeUnit.DAYS.toMillis(1);
    private static TroubleshootingNotifier instance;

    /**
     * Application context set by subscribeTroubleshooting; null until then.
     */
    private Context context;

    private TroubleshootingNotifier() {

    }

    /**
     * Tapping opens the app through createContentIntent, and swiping it away fires the delete
     * intent that carries this status.
     */
    private Notification buildGenericNotification(TroubleShootingStatus status) {

        AndroidLocalization localization = new AndroidLocalization(context);

        String title = localization.getStringByName("autoimport_troubleshooting_notification_generic_title");
        String message = localization.getStringByName("autoimport_troubleshooting_notification_generic_message");

        return createNotificationBuilder()
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(createContentIntent())
                .setDeleteIntent(createDismissIntent(status))
                .build();
    }

    private Notification buildBatterySaverNotification(TroubleShootingStatus status) {
        AndroidLocalization localization = new AndroidLocalization(context);

        String title = localization.getStringByName("autoimport_troubleshooting_notification_battery_saver_title");
        String message = localization.getStringByName("autoimport_troubleshooting_notification_battery_saver_message");

        return createNotificationBuilder()
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(createContentIntent())
                .setDeleteIntent(createDismissIntent(status))
                .build();
    }

    /**
     * Shared by both notifications: it posts to the auto-import trouble channel, auto-cancels on
     * tap and is not ongoing.
     */
    private NotificationCompat.Builder createNotificationBuilder() {
        AndroidLocalization localization = new AndroidLocalization(context);
        String channelId = ChannelIdProvider.create(context, localization).getChannelId(ChannelIdProvider.Channel.AUTO_IMPORT_TROUBLE_NOTIFICATION_CHANNEL);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        builder.setColor(context.getResources().getColor(R.color.notification_background_color));

        return builder
                .setOngoing(false)
                .setAutoCancel(true)
                .setOnlyAlertOnce(false)
                .setSmallIcon(R.drawable.ic_logo_notify)
                .setPriority(0);
    }

    /**
     * The fixed request code with FLAG_UPDATE_CURRENT means one pending intent is reused and its
     * extras are replaced by the latest status. FLAG_IMMUTABLE is added only from Android 6.0,
     * where the flag exists.
     */
    private PendingIntent createDismissIntent(TroubleShootingStatus status) {
        Intent intent = new Intent(context, AutoImportTroubleshootingIntentReceiver.class);
        intent.putExtra("EXTRA_NOTIFICATION_DISMISSED", true);
        intent.putExtra("EXTRA_TROUBLESHOOTING_STATUS", status);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return PendingIntent.getBroadcast(context, 2222, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        return PendingIntent.getBroadcast(context, 2222, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private PendingIntent createContentIntent() {
        // Builds the startup intent without clearing the task and asks it to open the highlight
        // widget.
        Intent intent = AppFactory.createStartupFlow(true, context).setClearTaskFlag(false).apply(context);
        intent.putExtra("EXTRA_WIDGET_ID", MainScreenController.WidgetId.HIGHLIGHT_WIDGET);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return PendingIntent.getActivity(context, 1111, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }

        return PendingIntent.getActivity(context, 1111, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Created lazily on the first call.
     */
    public static TroubleshootingNotifier getInstance() {

        if (instance == null) {
            instance = new TroubleshootingNotifier();
        }
        return instance;
    }

    /**
     * Uses the customization default for auto import; the status plays no part.
     */
    private boolean isNotificationAllowed(TroubleShootingStatus status) {
        return Controller.getInstance().getCustomization().isAutoImportEnabledByDefault();
    }

    /**
     * Same rule as the dialog's check, but with its own key: -1 and 0 pass, and a time within the
     * last day blocks. Example: dismissed at T, a status at T plus 2 hours is dropped.
     */
    private boolean isDismissExpired(TroubleShootingStatus status) {
        long lastDismissed = Controller.getInstance().getConfiguration()
                .getLongSetting(
                        String.format("AUTO_IMPORT_NOTIFICATION_LAST_DISMISSED_%s", status.toString()),
                        -1
                );

        return lastDismissed <=0 || lastDismissed + DISMISS_INTERVAL < System.currentTimeMillis();
    }

    /**
     * ALL_RIGHT and any other status yield an empty Optional, which showOrCancel turns into a
     * cancel.
     */
    private Optional<Notification> buildOptionalNotification(TroubleShootingStatus status) {

        switch (status) {
            case BATTERY_SAVER_TROUBLE:
                return Optional.of(buildBatterySaverNotification(TroubleShootingStatus.BATTERY_SAVER_TROUBLE));
            case AUTO_IMPORT_TROUBLE:
                return Optional.of(buildGenericNotification(TroubleShootingStatus.AUTO_IMPORT_TROUBLE));
        }

        return Optional.empty();
    }

    /**
     * Both troubles use one fixed id, so a new notification replaces the previous one and a cancel
     * removes whichever is showing.
     */
    private void showOrCancel(Optional<Notification> notify) {
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notify.isPresent()) {
            notificationManager.notify(9998777, notify.get());
        } else {
            notificationManager.cancel(9998777);
        }
    }

    private void saveDismissal(TroubleShootingStatus status) {
        Configuration configuration = Controller.getInstance().getConfiguration();
        configuration.saveLong(
                String.format("AUTO_IMPORT_NOTIFICATION_LAST_DISMISSED_%s", status.toString()),
                System.currentTimeMillis()
        );
        configuration.notifyConfigurationChanged();
    }

    /**
     * The dialog controller calls this whenever it handles a status or records a dismissal, so a
     * notification for that status is held back for a day. The cancel applies to whichever
     * notification is showing.
     */
    public void cancelAndDismiss(TroubleShootingStatus status) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(9998777);
        saveDismissal(status);
    }

    /**
     * Ignores intents that lack either extra or whose status extra is not a TroubleShootingStatus;
     * it only saves the dismissal time.
     */
    public void handleDismissIntent(Intent intent) {
        if (intent != null) {
            Bundle extras = intent.getExtras();

            if (extras.containsKey("EXTRA_NOTIFICATION_DISMISSED") && extras.containsKey("EXTRA_TROUBLESHOOTING_STATUS")) {
                Serializable extra = extras.getSerializable("EXTRA_TROUBLESHOOTING_STATUS");
                if (extra instanceof TroubleShootingStatus) {
                    saveDismissal(((TroubleShootingStatus) extra));
                }
            }

        }
    }

    /**
     * Subscription happens on the io scheduler, and showOrCancel runs on the main thread. The
     * caller owns the returned Disposable.
     */
    public Disposable subscribeTroubleshooting(Context context) {
        // Keeping the application context rather than the passed one means the singleton holds no
        // activity.
        this.context = context.getApplicationContext();
        return TroubleshootingMonitor
                .getInstance()
                .observeStatus()
                .filter(this::isNotificationAllowed)
                .filter(this::isDismissExpired)
                .map(this::buildOptionalNotification)
                .subscribeOn(AppSchedulers.io())
                .observeOn(MainThreadScheduler.mainThread())
                .subscribe(this::showOrCancel, RxUtils.LOG_ERROR);
    }
}
