/*
 * Refreshes server-side state for the client. It compares the cached system information with a
 * fresh copy and hands every feature that became supported to a feature listener. It then checks
 * whether subscription plans exist, refreshes the premium subscription info and refreshes the
 * profile. The work runs on the calling thread or on a new thread. Results reach the Configuration
 * through setSubscriptionsEnabled plus a change notification, and a server-caps-updated flag is
 * put into the controller's notifier.
 */
package com.gallavio.client.controller;

import app.upgrade.FeatureListener;
import app.upgrade.NewFeaturesHandler;
import com.gallavio.client.account.SubscriptionHandler;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.dal.profile.ProfileFieldsSource;
import com.gallavio.sapi.exceptions.NotSupportedCallException;
import com.gallavio.subscription.model.Plan;
import com.gallavio.systeminformation.model.SystemInformation;
import com.gallavio.util.LogUtils;
import com.gallavio.util.RxUtils;
import java.util.ArrayList;
import java.util.List;
import systeminformation.SystemInformationSource;

/**
 * This class checks the server capabilities, the available subscriptions
 * and the premium subscription.
 */
public class ServerCapsHandler {

    private Configuration configuration = null;
    private SubscriptionHandler subscriptions = null;
    private final SystemInformationSource capsSource;

    private final ProfileFieldsSource profile;

    /**
     * Takes the system information source and profile source from the controller; the
     * four-argument constructor does the field setup.
     */
    public ServerCapsHandler(Controller controller, SubscriptionHandler subscriptions) {
        this(controller, subscriptions, controller.getDataProvider(), controller.getProfile());
    }

    private void checkSubscriptions() {
        LogUtils.traceLazy("ServerCapsHandler", ServerCapsHandler::getCheckMessage);

        try {
            // Plans count as available only for a non-null, non-empty list, so an empty list
            // disables subscriptions. A call the server does not support also disables them, but
            // any other exception is only logged and leaves the previous setting in place.
            List<Plan> availablePlans = subscriptions.getAvailablePlans(false);
            setSubscriptionAvailable(availablePlans != null && availablePlans.size() > 0);
        } catch (NotSupportedCallException ignored) {
            if (LogUtils.isLoggable(2)) {
                LogUtils.debugLazy("ServerCapsHandler", ServerCapsHandler::getNoSubscriptionMessage);
            }
            setSubscriptionAvailable(false);
        } catch (Exception e) {
            LogUtils.errorLazy("ServerCapsHandler", ServerCapsHandler::getSubscriptionErrorMessage, e);
        }
    }

    /**
     * When a credential check is requested and one is still pending, the subscription check is
     * skipped and only logged; otherwise it runs.
     */
    private void checkCapsOrSubscriptions(boolean runCredentialsCheck) {
        if (runCredentialsCheck && configuration.isCredCheckPending()) {
            LogUtils.debugLazy("ServerCapsHandler", ServerCapsHandler::getCredentialsNotReadyMessage);
        } else {
            checkSubscriptions();
        }
    }

    /**
     * Collects, in enum order, only the features missing from the local caps and present in the
     * remote caps. Example: local {A} and remote {A, B} give [B], and a feature dropped remotely
     * is not reported. A feature whose check throws is skipped.
     */
    private List<ServerCaps.Feature> collectNewFeatures(SystemInformation localCaps, SystemInformation remoteCaps) {
        List<ServerCaps.Feature> newFeatures = new ArrayList<>();
        ServerCaps prevCaps = ServerCaps.fromSystemInformation(localCaps);
        ServerCaps newCaps = ServerCaps.fromSystemInformation(remoteCaps);
        for (ServerCaps.Feature feature : ServerCaps.Feature.values()) {
            try {
                if (!prevCaps.isSupported(feature) && newCaps.isSupported(feature)) {
                    newFeatures.add(feature);
                }
            } catch (Exception ignored) {
            }
        }
        return newFeatures;
    }

    /**
     * Any exception from the listener or the notifier is swallowed, so the updated flag is set
     * only when handleFeatures returns normally, and nothing is thrown to the caller.
     */
    private void storeCaps(List c) throws Exception {
        try {
            getCapsStore().handleFeatures(c);
            Controller.getInstance().getNotifier().put("STORE_KEY_SERVER_CAPS_UPDATED", Boolean.TRUE);
        } catch (Exception ignored) {
        }
    }

    private void runCapsCheck(boolean runCredentialsCheck) {
        checkServerCaps(runCredentialsCheck);
    }

    private void setSubscriptionAvailable(boolean available) {
        configuration.setSubscriptionsEnabled(available);
        configuration.notifyConfigurationChanged();
    }

    /**
     * Protected so a subclass can supply a different listener; a new handler is created on each
     * call.
     */
    protected FeatureListener getCapsStore() {
        return NewFeaturesHandler.create();
    }

    protected void checkServerCaps(boolean runCredentialsCheck) {
        // The zip combines the cached system information with a fresh fetch via get(true) and
        // passes them as local and remote caps; errors go to RxUtils.LOG_ERROR.
        io.reactivex.Single.zip(capsSource.getSystemInformation(),
                capsSource.get(true), this::collectNewFeatures)
                .subscribe(this::storeCaps, RxUtils.LOG_ERROR);

        checkCapsOrSubscriptions(runCredentialsCheck);

        /*
         * We also need to check if the user has Premium Subscription
         */
        try {
            // A failure here is logged, so the profile refresh below still runs.
            subscriptions.refreshSubscriptionInfo();
        } catch (Exception e) {
            LogUtils.errorLazy("ServerCapsHandler", ServerCapsHandler::getPremiumErrorMessage, e);
        }

        profile.refresh();
    }

    public void startServerCapsCheck(boolean runCredentialsCheck, boolean runAsychronously) {

        LogUtils.traceLazy("ServerCapsHandler", ServerCapsHandler::getStartMessage);

        // Asynchronous mode starts a new thread for each call, so two calls can run checks at the
        // same time against the same configuration.
        if (runAsychronously) {
            new Thread(() -> runCapsCheck(runCredentialsCheck)).start();
        } else {
            checkServerCaps(runCredentialsCheck);
        }
    }

    public ServerCapsHandler(Controller c, SubscriptionHandler sh, SystemInformationSource s, ProfileFieldsSource profile) {
        this.configuration = c.getConfiguration();
        this.subscriptions = sh;
        this.capsSource = s;
        this.profile = profile;
    }

    private static String getCredentialsNotReadyMessage() {
        return "Credentials are not ready to check server caps";
    }

    private static String getCheckMessage() {
        return "checkAvailableSubscriptions";
    }

    private static String getNoSubscriptionMessage() {
        return "Subscriptions are not supported by the server";
    }

    private static String getSubscriptionErrorMessage() {
        return "Cannot check subscriptions";
    }

    private static String getPremiumErrorMessage() {
        return "Cannot get the Premium Subscription";
    }

    private static String getStartMessage() {
        return "startServerCapsCheck";
    }
}
