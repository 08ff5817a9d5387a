/*
 * Turns activate and deactivate requests into Completables that POST to the server's
 * features/<name> endpoint, passing the action name as the second request argument, and then
 * refresh the feature repository so later reads see the change. The work runs on the io scheduler
 * only when the Completable is subscribed. A feature with a null name yields a Completable that
 * fails with NullPointerException and sends no request. A 304 response counts as success, and any
 * other HTTP error fails the Completable.
 */
package com.gallavio.dal.userfeature;

import com.gallavio.client.controller.Controller;
import com.gallavio.features.model.Feature;
import com.gallavio.sapi.exceptions.HttpErrorException;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.util.Log;

import io.reactivex.Completable;
import io.reactivex.functions.Action;
import io.reactivex.schedulers.Schedulers;

public class FeatureActivatorImpl implements FeatureActivator {

    private final SapiHandler sapiHandler;
    private final FeatureRepository repository;

    protected FeatureActivatorImpl(SapiHandler sapiHandler, FeatureRepository repository) {
        this.sapiHandler = sapiHandler;
        this.repository = repository;
    }

    /**
     * Wraps performAction so nothing is sent until the Completable runs. Activate and deactivate
     * differ only in the action string passed here.
     */
    private Action actionTask(final Feature feature, final String action) {
        return () -> performAction(action, feature);
    }

    private Action activateTask(final Feature feature) {
        return actionTask(feature, "activate");
    }

    private Action deactivateTask(final Feature feature) {
        return actionTask(feature, "deactivate");
    }

    /**
     * Pairs a request handler, built from the global controller's configuration and its
     * credentials handler, with a new UserFeatureRepository.
     */
    public static FeatureActivator create() {
        return new FeatureActivatorImpl(
                new SapiHandler(Controller.getInstance().getConfiguration(),
                        Controller.getInstance().getConfiguration().createCredentialsHandler()),
                UserFeatureRepository.create());
    }

    private static String actionMessage(String action, Feature feature) {
        return String.format("Performing '%s' action on feature '%s'", action, feature.getName());
    }

    private void performAction(String action, Feature feature) throws Exception {
        try {
            Log.info("UserFeatureActivator", () -> actionMessage(action, feature));
            sapiHandler.request(String.format("%s/%s", "features", feature.getName()), action, null, null, null, "POST");
            // With UserFeatureRepository, refresh catches and logs its own failures, so a failed
            // refresh does not fail an action the server accepted.
            repository.refresh();
        } catch (HttpErrorException e) {
            // fail on everything, except "Not Modified"
            if (e.getCode() != 304) throw e;
        }
    }

    @Override
    public Completable deactivate(Feature feature) {
        // This check runs when the Completable is built, not when it is subscribed, and the error
        // reaches subscribers without any network call.
        if (feature.getName() == null) {
            return Completable.error(new NullPointerException());
        }
        return Completable.fromAction(deactivateTask(feature))
                .subscribeOn(Schedulers.io());
    }

    @Override
    public Completable activate(Feature feature) {
        if (feature.getName() == null) {
            return Completable.error(new NullPointerException());
        }
        return Completable.fromAction(activateTask(feature))
                .subscribeOn(Schedulers.io());
    }
}
