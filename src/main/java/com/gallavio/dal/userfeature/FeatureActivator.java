package com.gallavio.dal.userfeature;

import com.gallavio.features.model.Feature;

import io.reactivex.Completable;

/**
 * Activates and deactivates features of the user on the server.
 */
public interface FeatureActivator {

    /**
     * Both calls need a feature whose name is not null.
     */
    Completable deactivate(Feature feature);

    Completable activate(Feature feature);
}
