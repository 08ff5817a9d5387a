package com.gallavio.dal;

import com.gallavio.client.controller.Controller;
import com.gallavio.dal.userfeature.FeatureRepository;
import com.gallavio.dal.userfeature.UserFeature;
import com.gallavio.dal.userfeature.UserFeatureRepository;
import com.gallavio.features.model.Feature;
import com.gallavio.util.RxUtils;
import com.gallavio.util.Version;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.BehaviorSubject;

import common.Optional;

/**
 * Caches if the Edit Picture feature is enabled/disabled
 */
public class EditPictureFeature {
    private static EditPictureFeature instance;
    private FeatureRepository userFeatureRepository;
    /**
     * Holds the last known enabled value. It starts empty, so isEnabled reports false until the
     * first emission.
     */
    private final BehaviorSubject<Boolean> enabledSubject;
    private Disposable enabledDisposable;

    private EditPictureFeature() {
        this.enabledSubject = BehaviorSubject.create();
    }

    public static synchronized EditPictureFeature getInstance() {
        if (instance == null) {
            instance = new EditPictureFeature();
        }

        return instance;
    }

    /**
     * A missing feature maps to false, and repeated values are dropped.
     */
    private Observable<Boolean> observeEditPictureEnabled() {
        return getUserFeatureRepository()
                .observeFeature(UserFeature.EDITPICTURE)
                .map(EditPictureFeature::isFeatureActive)
                .defaultIfEmpty(false)
                .distinctUntilChanged();
    }

    /**
     * The edit picture feature is only available from sapi version 20.0.1-SNAPSHOT.
     *
     * It is possible that the sapi version is unknown, if `system/information`
     * hasn't yet been called and cached in the controller.
     * In this case the version is assumed to be supported.
     */
    private boolean isSapiVersionSupported() {
        String sapiVersion = Controller.getInstance().getSystemInformation().getSapiVersion();
        if ("SAPI_VERSION_UNKNOWN".equals(sapiVersion)) {
            return true;
        }

        Version sapiVersionObj = Version.parse(sapiVersion);

        // A version equal to 20.0.1-SNAPSHOT counts as supported.
        return sapiVersionObj.compareTo(Version.parse("20.0.1-SNAPSHOT")) < 0
                ? false
                : true;
    }

    private static Boolean isFeatureActive(Feature f) throws Exception {
        return f.getStatus() == Feature.Status.ACTIVE;
    }

    /**
     * The argument is unused. Each call starts a new subscription that feeds enabledSubject, and
     * that subscription replaces and disposes the previous one.
     */
    private synchronized void subscribeToEnabled(Disposable d) {
        if (enabledDisposable != null) {
            enabledDisposable.dispose();
        }
        enabledDisposable = observeEditPictureEnabled()
                .distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(enabledSubject::onNext, RxUtils.LOG_ERROR);
    }

    public FeatureRepository getUserFeatureRepository() {
        if (userFeatureRepository == null) {
            userFeatureRepository = UserFeatureRepository.create();
        }
        return userFeatureRepository;
    }

    public Observable<Boolean> observeEnabled() {
        // The customization switch takes precedence over any server state.
        if (!Controller.getInstance().getCustomization().isEditPictureEnabled()) {
            return Observable.just(false);
        }

        if(!isSapiVersionSupported()) {
            // Older servers have no user feature for edit picture, so it is always enabled
            return Observable.just(true);
        }

        // With share, one subscription to enabledSubject serves all subscribers, so
        // subscribeToEnabled runs again only after every subscriber has left and a new one
        // arrives.
        return enabledSubject.doOnSubscribe(this::subscribeToEnabled).share();
    }

    /**
     * Synchronous check if the edit picture feature is enabled.
     *
     * This never triggers new request, it only returns the last known value received from the
     * server. If no value for the feature has been received yet this method returns disabled.
     *
     * @return true if the user is enabled to use the feature, false otherwise.
     */
    public boolean isEnabled() {
        Boolean enabled = enabledSubject.getValue();
        // A subject that has received nothing gives null here, which is read as false.
        return enabled != null ? enabled : false;
    }

    public boolean isEditPictureActive() {
        // Reads the repository directly, independent of enabledSubject. An absent feature gives
        // false.
        Optional<Feature> feature = getUserFeatureRepository().getFeature(UserFeature.EDITPICTURE);
        return feature.isPresent() && feature.get().getStatus() == Feature.Status.ACTIVE;
    }
}
