/*
 * Shows auto-import troubleshooting dialogs on a screen in response to statuses from
 * TroubleshootingMonitor. observeTroubleshooting drops any status whose dialog was dismissed less
 * than a day ago, moves to the main thread, skips statuses while a dialog is up, and hands the
 * rest to handleStatus. handleStatus cancels the troubleshooting notification, resets the
 * dismissal time and opens the dialog that matches the status. Each dialog action either closes
 * the trouble through the monitor or records a dismissal time and may open a system settings
 * screen. Every action resets dialogShown so the next status can show. Dismissal times and the
 * battery-optimization flag live in the shared Configuration.
 */
package app.troubleshooting;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.analytics.AnalyticsHolder;
import analytics.monitor.AnalyticsExtras;
import app.screen.ScreenView;
import schedulers.MainThreadScheduler;

import com.gallavio.analytics.constants.Event;
import com.gallavio.analytics.constants.ExtraKey;
import com.gallavio.analytics.constants.ExtraValue;
import com.gallavio.android.AndroidLocalization;
import com.gallavio.android.work.media.autoimport.troubleshooting.TroubleShootingStatus;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.platform.AndroidDialogManager;
import com.gallavio.platform.DialogManager;
import com.gallavio.util.RxUtils;
import com.gallavio.util.StringUtils;
import com.gallavio.zefiro.R;

import io.reactivex.disposables.Disposable;

import java.util.concurrent.TimeUnit;

public class TroubleshootingDialogController {

    /**
     * One day in milliseconds; after a dialog is dismissed, the same status is not shown again
     * within this window.
     */
    private static final long DISMISS_INTERVAL = TimeUnit.DAYS.toMillis(1);

    private final ScreenView host;

    /**
     * Set when a dialog is shown and cleared by every dialog action, so isNotShowing blocks
     * further dialogs in between.
     */
    private boolean dialogShown = false;

    /**
     * Instances come only from create.
     */
    private TroubleshootingDialogController(ScreenView host) {
        this.host = host;
    }

    /**
     * Serves as the viewInitializer of the auto-import dialog. It fills the three more-info texts,
     * replacing ${APP_NAME} with the app_name string, wires the expand toggles, and tracks that
     * the more-info option was shown, using the same MODE rule as showAutoImportDialog.
     */
    private void bindMoreInfoDialog(View view) {
        View learnMore = view.findViewById(R.id.learnmore);
        final View moreInfoView = view.findViewById(R.id.moreinfolayout);
        final ImageView learnMoreButton = view.findViewById(R.id.learnmoreicon);
        TextView title = view.findViewById(R.id.moreinfolayoutheader);
        String moreinfoHeader = Controller.getInstance().getSourceManager().getStringByName("autoimport_troubleshooting_dialog_moreinfo_message_header");
		title.setText(StringUtils.replace(moreinfoHeader, "${APP_NAME}", Controller.getInstance().getSourceManager().getStringByName("app_name")));
        TextView moreinfo_text1 = view.findViewById(R.id.moreinfotext1);
        String moreinfoText1 = Controller.getInstance().getSourceManager().getStringByName("autoimport_troubleshooting_dialog_moreinfo_message1");
		moreinfo_text1.setText(StringUtils.replace(moreinfoText1, "${APP_NAME}", Controller.getInstance().getSourceManager().getStringByName("app_name")));
        TextView moreinfo_text2 = view.findViewById(R.id.moreinfotext2);
        String moreinfoText2 = Controller.getInstance().getSourceManager().getStringByName("autoimport_troubleshooting_dialog_moreinfo_message2");
		moreinfo_text2.setText(StringUtils.replace(moreinfoText2, "${APP_NAME}", Controller.getInstance().getSourceManager().getStringByName("app_name")));
        // setOnClickListener keeps only the last listener, so the button ends up calling
        // onLearnMoreLinkClicked and learnMore ends up calling onMoreInfoIconClicked; every one of
        // these handlers toggles the same panel.
        learnMoreButton.setOnClickListener(v -> onMoreInfoLinkClicked(moreInfoView, learnMoreButton, v));
        learnMoreButton.setOnClickListener(v -> onLearnMoreLinkClicked(moreInfoView, learnMoreButton, v));
        learnMore.setOnClickListener(v -> onLearnMoreClicked(moreInfoView, learnMoreButton, v));
        learnMore.setOnClickListener(v -> onMoreInfoIconClicked(moreInfoView, learnMoreButton, v));


        AnalyticsExtras extras = new AnalyticsExtras();
        // The SDK check comes first because PowerManager.isIgnoringBatteryOptimizations exists
        // only from Android 6.0 (API 23).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && shouldRequestBatteryExemption()) {

            extras.putValue(ExtraKey.MODE, ExtraValue.WITH_PERMISSION_REQUEST);
        } else {
            extras.putValue(ExtraKey.MODE, ExtraValue.WITHOUT_PERMISSION_REQUEST);
        }

        AnalyticsHolder.monitor.trackEvent(Event.AUTOIMPORT_STATUS_ERROR_SHOWING_DIALOG_WITH_MOREINFO_OPTION,
                extras);
    }

    private void onLearnMoreClicked(View moreInfoView, ImageView learnMoreButton, View v) {
        toggleMoreInfoView(moreInfoView, learnMoreButton);
    }

    private void onMoreInfoIconClicked(View moreInfoView, ImageView learnMoreButton, View v) {
        toggleMoreInfoView(moreInfoView, learnMoreButton);
    }


    private void onLearnMoreLinkClicked(View moreInfoView, ImageView learnMoreButton, View view) {
        toggleMoreInfoView(moreInfoView, learnMoreButton);
    }


    private void onMoreInfoLinkClicked(View moreInfoView, ImageView learnMoreButton, View view) {
        toggleMoreInfoView(moreInfoView, learnMoreButton);
    }

    /**
     * Reads the per-status dialog dismissal time; -1 (never saved) and 0 (cleared) both count as
     * expired. Example: dismissed at time T, a status arriving at T plus 23 hours is dropped,
     * while one at T plus 25 hours passes.
     */
    private boolean isDismissalExpired(TroubleShootingStatus status) {
        long lastDismissed = Controller.getInstance().getConfiguration()
                .getLongSetting(
                String.format("AUTO_IMPORT_DIALOG_LAST_DISMISSED_%s", status.toString()),
                -1
        );

        return lastDismissed <= 0 || lastDismissed + DISMISS_INTERVAL < System.currentTimeMillis();
    }

    /**
     * Runs on the main thread for each status that passes the filters, including ALL_RIGHT, which
     * still cancels the notification and resets the dismissal but shows no dialog.
     */
    private void handleStatus(TroubleShootingStatus status) {

        AnalyticsHolder.monitor.logEvent(Event.AUTOIMPORT_STATUS_CHECK);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // May set the battery-optimization flag before any dialog reads it through
            // shouldRequestBatteryExemption.
            clearBatteryOptimizationFlagIfGranted();
        }

        markNotificationDismissed(status);
        // Saving 0 lets the next status of this kind pass isDismissalExpired again, unless a
        // dialog action later stores a real time.
        clearDismissal(status);

        switch (status) {
            case AUTO_IMPORT_TROUBLE:
                showAutoImportDialog();
                break;
            case BATTERY_SAVER_TROUBLE:
                showBatterySaverDialog();
                break;
            case ALL_RIGHT:
                break;
        }
    }

    private static void clearDismissal(TroubleShootingStatus status) {
        saveDismissal(status, 0);
    }

    /**
     * Persists the dialog dismissal time under a key built from the status name, then notifies
     * configuration listeners.
     */
    private static void saveDismissal(TroubleShootingStatus status, long timestamp) {
        Configuration configuration = Controller.getInstance().getConfiguration();
        configuration.saveLong(String.format("AUTO_IMPORT_DIALOG_LAST_DISMISSED_%s", status.toString()), timestamp);
        configuration.notifyConfigurationChanged();
    }

    private static void setBatteryOptimizationFlag() {
        Configuration configuration = Controller.getInstance().getConfiguration();
        configuration.saveBoolean("CONF_KEY_BATTERY_OPTIMIZATION_FLAG_ENABLED", true);
        configuration.notifyConfigurationChanged();
    }

    /**
     * && binds tighter than ||, so this returns true when the flag is unset, or when the
     * permission is granted and the app is not yet exempt from battery optimizations. Example:
     * flag true, permission granted and not exempt gives true; flag true and already exempt gives
     * false.
     */
    private boolean shouldRequestBatteryExemption() {
        final Context context = host.getScreenActivity().getApplicationContext();
        boolean resultFlag = isBatteryOptimizationFlagEnabled();
        final PowerManager manager = (PowerManager) host.getScreenActivity().getSystemService(Context.POWER_SERVICE);
        return !resultFlag ||
                ContextCompat.checkSelfPermission(host.getScreenActivity(), "android.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS") == PackageManager.PERMISSION_GRANTED &&
                        !manager.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    /**
     * The message and the analytics MODE both follow whether a battery exemption will be
     * requested. Positive and cancel record a dismissal and may open the exemption screen;
     * negative closes the trouble through the monitor.
     */
    private void showAutoImportDialog() {
        AndroidLocalization localization = new AndroidLocalization(host.getScreenActivity());

        DialogManager.AlertConfig config = new DialogManager.AlertConfig();
        config.title = localization.getStringByName("autoimport_troubleshooting_dialog_generic_title");

        boolean requestBatteryExemption = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && shouldRequestBatteryExemption();

        if (requestBatteryExemption) {
            config.message = localization.getStringByName("autoimport_troubleshooting_dialog_background_generic_message");
        } else {
            config.message = localization.getStringByName("autoimport_troubleshooting_dialog_generic_message");
        }

        config.positiveLabel = localization.getStringByName("autoimport_troubleshooting_dialog_generic_positive_action");
        config.negativeLabel = localization.getStringByName("autoimport_troubleshooting_dialog_generic_negative_action");
        config.cancelable = true;
        config.negativeAction = createDismissAction(TroubleShootingStatus.AUTO_IMPORT_TROUBLE);

        config.positiveAction = createOpenSettingsAction(TroubleShootingStatus.AUTO_IMPORT_TROUBLE);
        config.cancelAction = createOpenSettingsAction(TroubleShootingStatus.AUTO_IMPORT_TROUBLE);

        config.layoutId = R.layout.lay_dialog_moreinfo;
        config.viewInitializer = this::bindMoreInfoDialog;

        AnalyticsExtras extras = new AnalyticsExtras();
        if (requestBatteryExemption) {

            extras.putValue(ExtraKey.MODE, ExtraValue.WITH_PERMISSION_REQUEST);
        } else {
            extras.putValue(ExtraKey.MODE, ExtraValue.WITHOUT_PERMISSION_REQUEST);
        }

        AnalyticsHolder.monitor.trackEvent(Event.AUTOIMPORT_STATUS_ERROR, extras);

        new AndroidDialogManager().showDialog(host, config);
        // From here on isNotShowing blocks further statuses until one of the dialog actions resets
        // the flag.
        dialogShown = true;
    }

    /**
     * Positive opens battery saver settings and negative closes the trouble through the monitor;
     * neutral and cancel record a dismissal.
     */
    private void showBatterySaverDialog() {
        AndroidLocalization localization = new AndroidLocalization(host.getScreenActivity());

        DialogManager.AlertConfig config = new DialogManager.AlertConfig();
        config.title = localization.getStringByName("autoimport_troubleshooting_dialog_battery_saver_title");
        config.message = localization.getStringByName("autoimport_troubleshooting_dialog_battery_saver_message");
        config.positiveLabel = localization.getStringByName("autoimport_troubleshooting_dialog_battery_saver_positive_action");
        config.negativeLabel = localization.getStringByName("autoimport_troubleshooting_dialog_battery_saver_negative_action");
        config.neutralLabel = localization.getStringByName("autoimport_troubleshooting_dialog_battery_saver_neutral_action");
        config.cancelable = true;
        config.positiveAction = createBatterySaverAction();
        config.negativeAction = createDismissAction(TroubleShootingStatus.BATTERY_SAVER_TROUBLE);
        config.neutralAction = createOpenSettingsAction(TroubleShootingStatus.BATTERY_SAVER_TROUBLE);
        config.cancelAction = createOpenSettingsAction(TroubleShootingStatus.BATTERY_SAVER_TROUBLE);

        new AndroidDialogManager().showDialog(host, config);
        dialogShown = true;
    }

    /**
     * Runs the open-settings action first, which resets dialogShown and records both dismissals;
     * its openSystemScreenIfNeeded does nothing for BATTERY_SAVER_TROUBLE. Battery saver settings
     * are tried only from Android 5.1 (API 22), where that settings action exists, with general
     * settings as the fallback.
     */
    private void onBatterySaverActionClicked() {

        createOpenSettingsAction(TroubleShootingStatus.BATTERY_SAVER_TROUBLE).run();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            boolean result = openBatterySaverSettings();
            if (!result) {
                openSettings();
            }
        } else {
            openSettings();
        }
    }

    /**
     * Returns false when startActivity throws, for example when no activity handles the intent, so
     * the caller can fall back.
     */
    private boolean openBatterySaverSettings() {
        try {
            host.getScreenActivity().startActivity(new Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS));
            return true;
        } catch (Exception e) {

        }

        return false;
    }

    private boolean openSettings() {
        try {
            host.getScreenActivity().startActivity(new Intent(Settings.ACTION_SETTINGS));
            return true;
        } catch (Exception e) {

        }

        return false;
    }

    /**
     * A system screen opens only for the auto-import trouble on Android 6.0 and up, and only if
     * shouldRequestBatteryExemption still holds when the action runs.
     */
    private void openSystemScreenIfNeeded(TroubleShootingStatus status) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && status == TroubleShootingStatus.AUTO_IMPORT_TROUBLE && shouldRequestBatteryExemption()) {
            openBatteryOptimizationSettings();
            AnalyticsHolder.monitor.logEvent(Event.AUTOIMPORT_STATUS_ERROR_SHOWING_SYSTEM_SCREEN);
        }
    }

    /**
     * Switches the panel between GONE and VISIBLE and swaps the button image to match; the
     * analytics event is logged only when the panel opens.
     */
    private void toggleMoreInfoView(View moreInfoView, ImageView learnMoreButton) {
        if (moreInfoView.getVisibility() == View.VISIBLE) {
            moreInfoView.setVisibility(View.GONE);
            learnMoreButton.setImageResource(2131230823);
        } else {
            learnMoreButton.setImageResource(2131230824);
            moreInfoView.setVisibility(View.VISIBLE);
            AnalyticsHolder.monitor.logEvent(Event.AUTOIMPORT_STATUS_ERROR_SHOWING_DIALOG_WITH_MOREINFO_OPTION_CLICKINGIT);
        }
    }

    /**
     * Opens the system prompt that asks to exempt this package from battery optimizations; the
     * package: URI tells the system which app is meant.
     */
    private void openBatteryOptimizationSettings() {
        Context context = host.getScreenActivity().getApplicationContext();
        String appPackageName = context.getPackageName();
        host.getScreenActivity().startActivity(new Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + appPackageName)));
    }

    /**
     * Reads false when the flag was never saved.
     */
    private boolean isBatteryOptimizationFlagEnabled() {
        Configuration configuration = Controller.getInstance().getConfiguration();
        return configuration.getBooleanSetting("CONF_KEY_BATTERY_OPTIMIZATION_FLAG_ENABLED", false);
    }

    /**
     * Sets the flag to true when it is unset, or when the permission is granted and the app is
     * already exempt. Once this has run, the flag is always true, so from then on
     * shouldRequestBatteryExemption depends only on the permission and exemption state.
     */
    private void clearBatteryOptimizationFlagIfGranted() {
        final Context context = host.getScreenActivity().getApplicationContext();
        final PowerManager manager = (PowerManager) host.getScreenActivity().getSystemService(Context.POWER_SERVICE);

        if (!isBatteryOptimizationFlagEnabled() ||
                ContextCompat.checkSelfPermission(host.getScreenActivity(), "android.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS") == PackageManager.PERMISSION_GRANTED &&
                        manager.isIgnoringBatteryOptimizations(context.getPackageName())) {
            setBatteryOptimizationFlag();
        }
    }

    /**
     * isDismissalExpired runs on the monitor's emitting thread before observeOn, while
     * isNotShowing reads dialogShown on the main thread, where it is also written. The caller owns
     * the returned Disposable and must dispose it to stop dialogs for this screen.
     */
    public Disposable observeTroubleshooting() {
        return TroubleshootingMonitor.getInstance()
                .observeStatus()
                .filter(this::isDismissalExpired)
                .observeOn(MainThreadScheduler.mainThread())
                .filter(this::isNotShowing)
                .subscribe(this::handleStatus, RxUtils.LOG_ERROR);
    }

    /**
     * The returned action records a dismissal; a settings screen opens only if
     * openSystemScreenIfNeeded allows it.
     */
    private Runnable createOpenSettingsAction(TroubleShootingStatus trouble) {
        return () -> onDialogDismissedLater(trouble);
    }

    /**
     * Saving the current time makes isDismissalExpired drop this status for the next day; the
     * notification is cancelled and its own dismissal time is saved as well.
     */
    private void onDialogDismissedLater(TroubleShootingStatus trouble) {
        dialogShown = false;
        markNotificationDismissed(trouble);
        saveDismissal(trouble, System.currentTimeMillis());
        openSystemScreenIfNeeded(trouble);
    }

    private Runnable createDismissAction(TroubleShootingStatus trouble) {
        return () -> onDialogClosed(trouble);
    }

    private Runnable createBatterySaverAction() {
        return this::onBatterySaverActionClicked;
    }

    /**
     * markClosed persists the closed flag and feeds the status back to the monitor, which from
     * then on reports ALL_RIGHT instead of that trouble.
     */
    private void onDialogClosed(TroubleShootingStatus trouble) {
        dialogShown = false;
        TroubleshootingMonitor.getInstance().markClosed(trouble);
    }

    /**
     * The status is ignored; only the dialog flag matters.
     */
    private boolean isNotShowing(TroubleShootingStatus status) {
        return !dialogShown;
    }

    /**
     * Goes through the notifier, which must already have a context from subscribeTroubleshooting.
     */
    private void markNotificationDismissed(TroubleShootingStatus status) {

        TroubleshootingNotifier.getInstance().cancelAndDismiss(status);
    }

    public static TroubleshootingDialogController create(ScreenView screenView) {
        return new TroubleshootingDialogController(screenView);
    }
}
