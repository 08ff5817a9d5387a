/*
 * Reports the scenes feature status as a stream. On supported servers it follows the user feature
 * repository, mapping each emitted Feature to its status. On older servers it emits one fixed
 * value.
 */
package com.gallavio.dal;

import com.gallavio.client.controller.Controller;
import com.gallavio.dal.userfeature.FeatureRepository;
import com.gallavio.dal.userfeature.UserFeature;
import com.gallavio.dal.userfeature.UserFeatureRepository;
import com.gallavio.features.model.Feature;
import com.gallavio.util.Version;

import io.reactivex.Observable;

/**
 * Provides the status of the scenes feature. Servers older than 20.0.1-SNAPSHOT
 * are treated as having the feature active.
 */
public class ScenesStatusProvider {
    private FeatureRepository userFeatureRepository;

    /**
     * Created on first use and reused for later calls.
     */
    private FeatureRepository getUserFeatureRepository() {
        if (userFeatureRepository == null) {
            userFeatureRepository = UserFeatureRepository.create();
        }
        return userFeatureRepository;
    }


    private boolean isSapiVersionSupported() {
        String sapi = Controller.getInstance().getSystemInformation().getSapiVersion();
        // An unknown SAPI version counts as supported, so the repository path is taken.
        if ("SAPI_VERSION_UNKNOWN".equals(sapi)) {
            return true;
        }
        return Version.parse(sapi).compareTo(Version.parse("20.0.1-SNAPSHOT")) >= 0;
    }

    private static Feature.Status getFeatureStatus(Feature feature) throws Exception {
        return feature.getStatus();
    }


    public Observable<Feature.Status> getScenesStatus() {
        if (isSapiVersionSupported()) {
            return getUserFeatureRepository().observeFeature(UserFeature.SCENES)
                    .map(ScenesStatusProvider::getFeatureStatus)
                    .defaultIfEmpty(Feature.Status.NOTACTIVATABLE);
        } else {
            return Observable.just(Feature.Status.ACTIVE);
        }
    }
}
