package com.gallavio.dal.userfeature;

import com.gallavio.features.model.Feature;

import common.Optional;

import io.reactivex.Observable;

import java.util.List;

/**
 * This repository's implementation is responsible of maintaining the latest information
 * about features available to the user.
 *
 * It supports a local cache for a period of time (60 seconds)
 *
 * This class takes care of asking SAPI whenever there's no fresh info in its local cache.
 */
public interface FeatureRepository {

    /**
     * Matches the name the server uses for a feature.
     */
    Optional<Feature> findByName(String name);

    Optional<Feature> getFeature(UserFeature userFeat);

    /**
     * May emit again whenever the feature list is delivered anew.
     */
    Observable<Feature> observeFeature(UserFeature userFeat);

    /**
     * Blocks the calling thread while the server is asked.
     */
    void refresh();

    Observable<List<Feature>> observeFeatures();
}
