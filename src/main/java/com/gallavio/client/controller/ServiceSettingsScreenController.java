/*
 * Drives the settings screen of one external service. activate runs the import activation on the
 * io scheduler and shows a wait dialog. It then returns to the Android main thread to close the
 * dialog and either record success or show an error toast. On success it sends analytics, stores
 * pending source origins on the service, starts the import, closes the screen and refreshes the
 * affected sources. onVisibilityChanged reloads the service before activating, and onRetry checks
 * connectivity before reactivating or rerunning authentication. detach only drops the screen
 * reference, so late callbacks skip the screen-specific steps.
 */
package com.gallavio.client.controller;

import app.platform.ServiceLocator;

import com.gallavio.analytics.constants.Event;
import com.gallavio.analytics.constants.ExtraKey;
import com.gallavio.analytics.constants.ExtraValue;
import com.gallavio.client.services.ExternalServiceHandler;
import com.gallavio.client.services.ExternalServicesStore;
import com.gallavio.client.source.AbstractSource;
import com.gallavio.client.source.GallavioMediaSyncSource;
import com.gallavio.sapisync.SapiException;
import com.gallavio.util.LogUtils;
import com.gallavio.util.StringUtils;

import app.screen.OptionsView;
import app.screen.ScreenNavigator;
import app.analytics.AnalyticsHolder;
import analytics.monitor.AnalyticsExtras;
import messages.MessageLookup;
import services.ExternalService;

import io.reactivex.Completable;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

public class ServiceSettingsScreenController {

    private final Controller controller;
    private final ScreenNavigator screenView;
    private final RefreshImportStatusController serviceListener;
    private final MessageLookup resources;
    private final ServiceAuthenticatorLauncher connectionFlow;
    private OptionsView screen;
    /**
     * Set by showWaitMessage and read by both completion callbacks to close that same dialog.
     * Calling activate again before the first run finishes overwrites it.
     */
    private int dialogId;
    /**
     * reloadService replaces this with the store's current copy, so later reads see changes stored
     * elsewhere.
     */
    private ExternalService service;

    public ServiceSettingsScreenController(OptionsView screen, ExternalService service, final Controller controller) {
        this.screen = screen;
        this.service = service;
        this.controller = controller;
        this.screenView = controller.getSyncManager();
        this.resources = controller.getSourceManager();
        this.serviceListener = controller.getNavigation();
        this.connectionFlow = new ServiceAuthenticatorLauncher(screen, service, controller);
    }

    /**
     * Reloading first makes activation use the stored service rather than the instance passed at
     * construction. Hiding the screen does nothing.
     */
    public void onVisibilityChanged(boolean show) {
        if (show) {
            reloadService();
            activate();
        }
    }

    /**
     * Runs on the main thread. It closes the wait dialog and refreshes the menu, then leaves the
     * choice of toast to showError.
     */
    private void onActivateFailed(Throwable t) {
        LogUtils.error("ServiceSettingsScreenController", () -> activationFailedMessage(), t);
        screenView.closeProgressDialog(screen, dialogId);
        refreshMenu();
        showError(t);
    }

    public void openConnectionScreen() {
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("SERVICE_NAME_PARAM", service.getName());
        screenView.showScreenWithArgs(Controller.ScreenID.SERVICE_VIEW_CONNECTION_SCREEN_ID, screen, data);
    }

    private void reloadService() {
        service = controller.getServices().getService(service.getName());
    }

    /**
     * doOnSubscribe sits below both scheduler operators, so the wait dialog is shown on the thread
     * that calls activate, before runImportTask starts on io. The subscription is not kept, so
     * detach does not cancel running work.
     */
    public void activate() {
         Completable
                .fromAction(() -> ServiceSettingsScreenController.this.runImportTask())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnSubscribe(d -> ServiceSettingsScreenController.this.showWaitMessage(d))
                .subscribe(
                        () -> ServiceSettingsScreenController.this.onActivateComplete(),
                        (t) -> ServiceSettingsScreenController.this.onActivateFailed(t));
    }

    private void showWaitMessage(Disposable disposable) {
        dialogId = screenView.showDialogWithAction(screen, resources.getString("message_please_wait"), null);
    }

    private void onActivateComplete() {
        screenView.closeProgressDialog(screen, dialogId);
        refreshMenu();
        onActivateSucceeded();
    }

    private void sendEnableAnalyticsEvent() {
        AnalyticsExtras extras = new AnalyticsExtras();
        extras.putString(ExtraKey.CLOUD, service.getName());
        extras.putValue(ExtraKey.ACTION, ExtraValue.ENABLE);
        AnalyticsHolder.monitor.trackEvent(Event.XCLOUD, extras);
    }

    private void showActivateFailed() {
        String alert = resources.getPairMessage("service_settings_screen_activate_failed_message", service.getName());
        screenView.showToast(screen, alert);
    }

    private void showDeletionInProgress() {
        // The looked-up message may contain ${SERVICE_NAME}. It is filled with the display name,
        // not the internal name used for the lookup.
        String alert = resources.getPairMessage("service_settings_screen_activate_failed_deletioninprogress_message", service.getName());

        alert = StringUtils.replaceAll(alert, "${SERVICE_NAME}", service.getDisplayName());

        screenView.showToast(screen, alert);
    }

    private void showActivateSucceeded() {
        String alert = resources.getPairMessage("service_settings_screen_activate_succeeded_message", service.getName());
        alert = StringUtils.replaceAll(alert, "${SERVICE_NAME}", service.getDisplayName());
        screenView.showToast(screen, alert);
    }

    /**
     * Collects the ids of enabled, configured sources whose GallavioMediaSyncSource lists this
     * service among its origins. It hands them to the refresh scheduler, passing an empty list
     * when none match.
     */
    private void refreshImportItems() {
        ArrayList<Integer> sourceIds = new ArrayList<Integer>();
        Enumeration e = controller.getConnector().getRegisteredSources();
        while(e.hasMoreElements()) {
            AbstractSource source = (AbstractSource)e.nextElement();
            if (source.isEnabled() && source.getConfig() != null && source.getSyncSource() instanceof GallavioMediaSyncSource) {
                GallavioMediaSyncSource funsource = (GallavioMediaSyncSource)source.getSyncSource();
                if (funsource.getOrigins().contains(service.getName())) {
                    sourceIds.add(source.getId());
                }
            }
        }
        ServiceLocator.getRefreshScheduler().onItemsChecked(sourceIds);
    }

    private void connectAgain() {
        connectionFlow.showServiceAuthenticator();
    }

    /**
     * If the service already has import sources, the server has already started the import. This
     * then returns normally, so activation still takes the success path without calling
     * activateImport.
     */
    private void runImport() throws Exception {
        if (service.getImportSources() != null && service.getImportSources().isEmpty()==false) {
            LogUtils.infoLazy("ServiceSettingsScreenController", () -> importAlreadyTriggeredMessage());
            return;
        }
        ExternalServiceHandler handler = createExternalServiceHandler();
        handler.activateImport(service);
    }

    /**
     * A SapiException with code EXT-SRV-1015 gets the deletion-in-progress toast. Every other
     * failure gets the generic activation-failed toast.
     */
    private void showError(Throwable t) {
        if (isDeletionInProgress(t)) {
            showDeletionInProgress();
            return;
        }
        showActivateFailed();
    }

    /**
     * The null checks on serviceListener and screen let this finish after detach. The toast and
     * the source refresh still happen in that case.
     */
    private void onActivateSucceeded() {
        sendEnableAnalyticsEvent();
        updateSourceSettings();
        if (serviceListener != null) {
            serviceListener.startImport(service);
        }
        if (screen != null) {
            screen.setImportActivatedResult(true);
        }
        screenView.closeScreen(screen);
        showActivateSucceeded();
        refreshImportItems();
    }

    /**
     * Uses the same source match as refreshImportItems and adds each pending origin to the
     * service. The service is stored once after the loop, even when nothing was added.
     */
    private void updateSourceSettings() {
        Enumeration e = controller.getConnector().getRegisteredSources();
        while(e.hasMoreElements()) {
            AbstractSource source = (AbstractSource)e.nextElement();
            if (source.isEnabled() && source.getConfig() != null && source.getSyncSource() instanceof GallavioMediaSyncSource) {
                GallavioMediaSyncSource funsource = (GallavioMediaSyncSource)source.getSyncSource();
                if (funsource.getOrigins().contains(service.getName())) {
                    for (String s : source.getPendingOrigins()) {
                        service.addItemSource(s);
                    }
                }
            }
        }
        getServiceManager().storeService(service);
    }

    /**
     * Protected so that a subclass can supply a different handler to runImport.
     */
    protected ExternalServiceHandler createExternalServiceHandler() {
        return new ExternalServiceHandler(controller);
    }

    private ExternalServicesStore getServiceManager() {
        return controller.getServices();
    }

    private void refreshMenu() {
        if (screen != null) {
            screen.invalidateMenu();
        }
    }

    private boolean isDeletionInProgress(Throwable t) {
        if (t instanceof SapiException) {
            return "EXT-SRV-1015".equals(((SapiException) t).getCode());
        }
        return false;
    }

    private boolean isServiceActive() {
        return service.isAuthorized();
    }

    private static String activationFailedMessage() {
        return "External service: activation failed";
    }

    private static String importAlreadyTriggeredMessage() {
        return "Import already triggered by the server";
    }

    private void runImportTask() throws Exception {
        runImport();
    }

    /**
     * Running activations continue after this. Their callbacks still call the navigator, but with
     * a null screen.
     */
    public void detach() {
        screen = null;
    }

    /**
     * Does nothing unless isConnectedOrShowMessage finds a connection. An activated service is activated
     * again; otherwise the authentication flow is restarted.
     */
    public void onRetry() {
        if (!screenView.isConnectedOrShowMessage(screen, resources.getString("no_connection_toast"))) {
            return;
        }
        if (isServiceActive()) {
            activate();
            return;
        }
        connectAgain();
    }

    public String getActivateButtonText() {
        String text = resources.getPairMessage("service_settings_screen_activate_button", service.getName());
        text = StringUtils.replaceAll(text, "${SERVICE_NAME}", service.getDisplayName());
        return text;
    }

    public String getDescriptionLine1() {
        return resources.getPairMessage("service_settings_screen_description_line1", service.getName());
    }

    public String getDescriptionLine2() {
        return resources.getPairMessage("service_settings_screen_description_line2", service.getName());
    }
    public String getServiceName() {
        return service.getDisplayName();
    }
    public boolean isServiceEnabled() {
        return isServiceActive();
    }

    /**
     * Fills ${SERVICE_NAME} with the service display name and ${APP_SERVICE_NAME} with the app's
     * service_name string.
     */
    public String getTitle() {
        String text = resources.getPairMessage("service_settings_screen_title", service.getName());
        text = StringUtils.replaceAll(text, "${SERVICE_NAME}", service.getDisplayName());
        text = StringUtils.replaceAll(text,	"${APP_SERVICE_NAME}", resources.getString("service_name"));
        return text;
    }

    /**
     * Reports the same value as isServiceEnabled: whether the service is authorized.
     */
    public boolean hasRemoteAccess() {
        return service.isAuthorized();
    }

}
