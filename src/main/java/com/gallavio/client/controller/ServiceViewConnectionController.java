/*
 * Runs the screen that shows one connected external service and disconnects it. A confirmation
 * dialog leads to a background thread. That thread removes queued items coming from the service,
 * revokes authorization, sends an analytics event and schedules profile refreshes. On success it
 * reloads the service, stores it as unauthorized with no item sources, and closes the screen. On
 * failure it closes the progress dialog and shows a toast. The screen field may be cleared by
 * detachScreen while the thread runs.
 */
package com.gallavio.client.controller;

import app.analytics.AnalyticsHolder;
import com.gallavio.analytics.constants.Event;
import com.gallavio.analytics.constants.ExtraKey;
import com.gallavio.analytics.constants.ExtraValue;
import com.gallavio.client.services.ExternalServiceHandler;
import com.gallavio.client.services.ExternalServicesStore;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.sapisync.SapiException;
import com.gallavio.util.Log;
import com.gallavio.util.RxUtils;
import com.gallavio.util.StringUtils;
import app.download.CloudDeleteQueue;
import app.download.PendingDownload;
import services.ExternalService;
import app.mediametadata.MediaMetadataUtils;
import messages.MessageLookup;
import analytics.monitor.AnalyticsExtras;
import app.sync.refresh.RefreshablePlugin;
import app.screen.ScreenNavigator;
import app.screen.ToggleView;

import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Controller for the "view external service connection" screen.
 * Supports service disconnection.
 */
public class ServiceViewConnectionController {
    /**
     * Not final, because detachScreen sets it to null when the view goes away.
     */
    private ToggleView screen;
    private final ExternalService service;
    private final Controller controller;
    private final ScreenNavigator dialogs;
    private final MessageLookup strings;

    public ServiceViewConnectionController(ToggleView screen, ExternalService service, Controller controller) {
        this.screen = screen;
        this.service = service;
        this.controller = controller;
        this.dialogs = controller.getSyncManager();
        this.strings = controller.getSourceManager();
        controller.getNavigation();
    }

    /**
     * A private single-thread scheduler refreshes the profile 2, 5, 8 and 15 seconds after a
     * disconnect.
     */
    private void scheduleRefreshes() {
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

        Runnable doRefreshAfterTwoSeconds = () -> refreshAfterTwoSeconds();
        scheduler.schedule(doRefreshAfterTwoSeconds, 2, TimeUnit.SECONDS);

        Runnable doRefreshAfterFiveSeconds = () -> refreshAfterFiveSeconds();
        scheduler.schedule(doRefreshAfterFiveSeconds, 5, TimeUnit.SECONDS);

        Runnable doRefreshAfterEightSeconds = () -> refreshAfterEightSeconds();
        scheduler.schedule(doRefreshAfterEightSeconds, 8, TimeUnit.SECONDS);

        Runnable doRefreshAfterFifteenSeconds = () -> refreshAfterFifteenSeconds();
        scheduler.schedule(doRefreshAfterFifteenSeconds, 15, TimeUnit.SECONDS);
        // Shutdown stops new submissions, but delayed tasks already scheduled still run by
        // default. The thread ends after the 15-second refresh.
        scheduler.shutdown();
    }

    /**
     * Any analytics failure is logged and swallowed, so it cannot turn a completed revocation into
     * a reported disconnect failure.
     */
    private void sendDeactivationEvent() {
        try {
            AnalyticsExtras extras = new AnalyticsExtras();
            extras.putString(ExtraKey.CLOUD, service.getName());
            extras.putValue(ExtraKey.ACTION, ExtraValue.DISABLE);

            AnalyticsHolder.monitor.trackEvent(Event.XCLOUD, extras);
        } catch (Exception e) {
            Log.error("ServiceViewConnectionScreenController","Failed to send deactivation event to monitor", e);
        }
    }

    /**
     * Only a SapiException whose code is "EXT-SRV-1015" counts. Every other exception gets the
     * generic failure message.
     */
    private boolean isImportInProgressError(Exception e) {
        if (!(e instanceof SapiException)) {
            return false;
        }
        SapiException se = (SapiException)e;
        return "EXT-SRV-1015".equals(se.getCode());
    }

    /**
     * Does nothing beyond the navigator's no-connection message when offline. Otherwise it fills
     * the service display name into the confirmation text and opens a timed dialog whose action
     * starts the disconnect.
     */
    public void confirmDisconnect() {
        if (!dialogs.isConnectedOrShowMessage(screen, strings.getString("no_connection_toast"))) {
            return;
        }
        String template = strings.getString("service_viewconnection_screen_disconnect_confirmation_message");
        String message = StringUtils.replaceAll(template, "${SERVICE_NAME}", service.getDisplayName());

        dialogs.showTimedDialog(screen, message, this::retryDisconnect, null, 0);
    }

    private void retryDisconnect() {
        startDisconnect();
    }

    /**
     * Connectivity is checked again here, so a connection lost while the confirmation was open is
     * reported before any thread starts.
     */
    public void startDisconnect() {
        if (!dialogs.isConnectedOrShowMessage(screen, strings.getString("no_connection_toast"))) {
            return;
        }
        // The disconnect steps block on the network, so they run on their own thread.
        new DisconnectThread().start();
    }

    private static void refreshAfterTwoSeconds() {
        Controller.getInstance().getProfile().refresh();
    }

    private static void refreshAfterFiveSeconds() {
        Controller.getInstance().getProfile().refresh();
    }

    private static void refreshAfterEightSeconds() {
        Controller.getInstance().getProfile().refresh();
    }

    private static void refreshAfterFifteenSeconds() {
        Controller.getInstance().getProfile().refresh();
    }

    /**
     * After this, the success callback skips the result flag on the view, but it still passes the
     * null screen to the close calls.
     */
    public void detachScreen() {
        screen = null;
    }

    /**
     * Protected so a subclass can supply a different handler for revoking authorization.
     */
    protected ExternalServiceHandler createServiceHandler() {
        return new ExternalServiceHandler(controller);
    }

    private class DisconnectThread extends Thread {

        /**
         * A queued item matches if its plugin exists and either it has no local record or the
         * record's "origin" field equals the service name. A missing plugin or a null origin means
         * no match.
         */
        private boolean matchesService(PendingDownload item) {
            RefreshablePlugin plugin = controller.getConnector().getSourceById(item.getRefreshableId());
            if (plugin != null) {
                Table table = plugin.getActiveTable();
                StorageRecord record = MediaMetadataUtils.getItemByKey(item.getItemId(), table);
                // An item without a local record always matches.
                if (record == null) return true;
                String origin = MediaMetadataUtils.getStringField("origin", record);
                if (origin != null) {
                    return origin.equals(service.getName());
                }
            }
            return false;
        }

        /**
         * take(1) handles only the first emitted list, so this is a single pass over the current
         * queue and not a lasting subscription. Errors are logged through RxUtils.LOG_ERROR.
         */
        private void revokeMatchingItems() {
            CloudDeleteQueue bus = controller.getEventBus();
            if (bus != null) {
                // @formatter:off
                bus.observeItems()
                    .take(1)
                    .flatMapIterable(list -> list)
                    .filter(item -> matchesService(item))
                    .subscribe(item -> deleteItem(item), RxUtils.LOG_ERROR);
                // @formatter:on
            }
        }

        private void deleteItem(PendingDownload item) {
            controller.getEventBus().remove(item);
        }

        @Override
        public void run() {
            Exception disconnectException = null;
            // The id is kept so that both the success and the failure path can close this progress
            // dialog.
            int dialogId = dialogs.showDialogWithAction(screen, strings.getString("message_please_wait"), null);
            // The order matters. Queued items are removed before revocation, so they are gone even
            // if revocation then throws. Any exception skips the later steps, so a failed
            // revocation sends no event and schedules no refreshes.
            try {
                revokeMatchingItems();
                createServiceHandler().revokeAuthorization(service);
                sendDeactivationEvent();
                scheduleRefreshes();
            } catch (Exception e) {
                disconnectException = e;
                Log.error("ServiceViewConnectionScreenController","Failed to revoke service authorization", e);
            }
            if (disconnectException == null) {
                // Local state is only changed after the service list reloads. onResult applies the
                // same changes whether or not the result is fresh.
                controller.getServices().loadAsync(service.getName(), new ExternalServicesStore.Callback() {
                    @Override
                    public void onStart() {
                    }
                    @Override
                    public void onResult(boolean fresh) {
                        service.setItemSources(new Vector<>());
                        service.setAuthorized(false);
                        controller.getServices().storeService(service);
                        // The field is read once into a local, so a concurrent detachScreen cannot
                        // null it between the check and the call.
                        ToggleView currentScreen = screen;
                        if (currentScreen != null) currentScreen.setAccountDisconnectedResult(true);
                        dialogs.closeProgressDialog(screen, dialogId);
                        dialogs.closeScreen(screen);
                    }
                });
            } else {
                // For example, an EXT-SRV-1015 error yields the import-in-progress text with
                // ${SERVICE_NAME} replaced by the display name. Any other error yields the generic
                // message.
                String title = isImportInProgressError(disconnectException)
                        ? StringUtils.replaceAll(
                                strings.getString("service_viewconnection_screen_disconnect_failed_importinprogress_message"),
                                "${SERVICE_NAME}", service.getDisplayName())
                        : strings.getString("service_viewconnection_screen_disconnect_failed_message");
                dialogs.closeProgressDialog(screen, dialogId);
                dialogs.showToast(screen, title);
            }
        }
    }

    public String getServiceId() {
        return service.getName();
    }

    public String getDescription() {
        // The description is looked up with the service name as a second key, then ${SERVICE_NAME}
        // in the pattern becomes the display name.
        String pattern = strings.getPairMessage("service_viewconnection_screen_description", service.getName());
        return StringUtils.replaceAll(pattern, "${SERVICE_NAME}", service.getDisplayName());
    }

    public String getIntro() {
        return strings.getString("service_viewconnection_screen_intro");
    }

    public String getTitle() {
        String pattern = strings.getString("service_viewconnection_screen_title");
        return StringUtils.replaceAll(pattern, "${SERVICE_NAME}", service.getDisplayName());
    }
}
