package com.gallavio.dal;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ProfilePropertiesHandler;
import com.gallavio.client.controller.ServerCaps;
import com.gallavio.dal.userfeature.FeatureActivator;
import com.gallavio.dal.userfeature.FeatureActivatorImpl;
import com.gallavio.dal.userfeature.FeatureRepository;
import com.gallavio.dal.userfeature.UserFeature;
import com.gallavio.dal.userfeature.UserFeatureRepository;
import com.gallavio.features.model.Feature;
import com.gallavio.systeminformation.model.SystemInformation;
import com.gallavio.util.LogUtils;
import com.gallavio.util.Version;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;

import common.Optional;

/**
 * Wrapper class that abstracts over the different implementations
 * the Face Feature can have depending on the server's SAPI version:
 * a user feature on newer servers, profile properties on older ones.
 */
public class FaceFeatureCompat {

    private FaceFeatureRepository faceFeatureRepository;

    private FeatureRepository userFeatureRepository;

    private FeatureActivator userFeatureToggle;

    private ProfilePropertiesHandler preferences;

    /**
     * Fixed feature emitted when a capability-only server reports facerecognition; its ACTIVE
     * status and name are set once in the constructor.
     */
    private Feature feature = new Feature();

    public FaceFeatureCompat() {
        feature.setStatus(Feature.Status.ACTIVE);
        feature.setName("facerecognition");
    }

    private Observable<Feature> getFeatureSingle() {
        if(isLegacySapiVersion()) {
            return Observable.empty();
        }

        if (isAdvancedFaceSapiVersion()) {
            return getUserFeatureRepo()
                    .observeFeature(UserFeature.FACERECOGNITION);
        } else if(isFaceCapableSapiVersion()){
            SystemInformation info = Controller.getInstance().getSystemInformation();
            try {
                // A failing capability test is printed and treated as absent, giving an empty
                // stream just like a server without the capability.
                if (ServerCaps.hasFeature("facerecognition").test(info)) {
                    return Observable.just(feature);
                }
            } catch(Exception ex) {
                ex.printStackTrace();
            }
            return Observable.empty();
        } else {
            return getFaceFeatureRepository().observeFeatureState();
        }
    }

    /**
     * The server supports face recognition if it has the facerecognition capability,
     * or if its SAPI version is at least 19.5.0 and below 19.5.1.6.
     */
    private Boolean isServerFaceSupported() {
        // Capability wins on its own; otherwise only the version window counts, and any exception
        // during the checks is logged and the method returns false.
        SystemInformation info = Controller.getInstance().getSystemInformation();
        try {
            if(ServerCaps.hasFeature("facerecognition").test(info)) {
                return true;
            } else {
                return ServerCaps.sapiVersionAtLeast(Version.parse("19.5.0")).test(info)
                        && ServerCaps.sapiVersionBelow(Version.parse("19.5.1.6")).test(info);
            }
        } catch (Exception e) {
            LogUtils.error("FaceFeatureCompat", "error checking server caps", e);
        }
        return false;
    }

    /**
     * facerecognition server caps appears from SAPI Version 19.5.1.6 and onwards
     */
    private boolean isFaceCapableSapiVersion() {
        String sapiVersion = Controller.getInstance().getSystemInformation().getSapiVersion();
        // An unknown version counts as face-capable, the same way isAdvancedFaceSapiVersion treats
        // it, so an unknown server never takes the profile property path.
        if("SAPI_VERSION_UNKNOWN".equals(sapiVersion)) {
            return true;
        }
        Version sapiVersionObj = Version.parse(sapiVersion);
        // If an older version than the minimum, compareTo returns < 0
        return sapiVersionObj.compareTo(Version.parse("19.5.1.6")) >= 0;
    }

    /**
     * From SAPI Version 19.5.1.7 the face recognition is handled as a user feature.
     */
    private boolean isAdvancedFaceSapiVersion() {
        String sapiVersion = Controller.getInstance().getSystemInformation().getSapiVersion();
        if ("SAPI_VERSION_UNKNOWN".equals(sapiVersion)) {
            return true;
        }
        Version sapiVersionObj = Version.parse(sapiVersion);
        // If an older version than the minimum, compareTo returns < 0
        return sapiVersionObj.compareTo(Version.parse("19.5.1.7")) >= 0;
    }

    /**
     * SAPI versions before 19.5.0 have no face feature
     */
    private boolean isLegacySapiVersion() {
        String sapiVersion = Controller.getInstance().getSystemInformation().getSapiVersion();
        if("SAPI_VERSION_UNKNOWN".equals(sapiVersion)) {
            // Here an unknown version counts as not legacy, so it never short-circuits to "not
            // available" and goes on to the user feature branch.
            return false;
        }
        Version sapiVersionObj = Version.parse(sapiVersion);
        return sapiVersionObj.compareTo(Version.parse("19.5.0")) < 0;
    }

    /**
     * Only a feature that is deactivatable by the user can be disabled.
     */
    private CompletableSource disableFaceFeature(Feature feature) throws Exception {
        // Only a feature the user may deactivate is passed to the activator; any other yields an
        // error completable without contacting the server.
        if(feature.isDeactivatableByUser()) {
            return getUserFeatureToggle()
                    .deactivate(feature);
        } else {
            return Completable.error(new Exception("Face feature cannot be disabled: server does not support the disable"));
        }
    }

    public Completable enableFaceFeature() {
        if(isLegacySapiVersion()) {
            return Completable.error(new Exception("Face feature is not available"));
        } else if(isAdvancedFaceSapiVersion()) {
            // Uses the last Feature the status stream emits before completing; if the stream
            // completes empty, lastOrError fails with NoSuchElementException and nothing is
            // activated.
            return getFeatureStatus()
                    .lastOrError()
                    .flatMapCompletable(getUserFeatureToggle()::activate);
        } else {
            if(isFaceCapableSapiVersion()) {
                SystemInformation info = Controller.getInstance().getSystemInformation();
                try {
                    // Only on capable but not advanced versions must the capability be present; if
                    // the capability test itself throws, the error is printed and enabling
                    // proceeds.
                    if (!ServerCaps.hasFeature("facerecognition").test(info)) {
                        return Completable.error(new Exception("Face feature is not available"));
                    }
                } catch(Exception ex) {
                    ex.printStackTrace();
                }
            }

            // Older servers are enabled by uploading the profile property as "true", then
            // re-reading the properties through the repository, which saves the fresh info; the
            // whole chain is subscribed on the io scheduler.
            HashMap<String,String> properties = new HashMap<>();
            properties.put("face-recognition.enable", String.valueOf(true));

            return getPreferences().createUploadCompletable(properties)
                    .andThen(Completable.fromObservable(getFaceFeatureRepository().observeFeature().toObservable()))
                    .subscribeOn(Schedulers.io());
        }
    }

    public Completable disableFaceFeatureCompletable() {
        if(isLegacySapiVersion()) {
            return Completable.error(new Exception("Face feature is not available"));
        } else if(isAdvancedFaceSapiVersion()) {
            return getFeatureStatus()
                    .lastOrError()
                    .flatMapCompletable(this::disableFaceFeature);
        } else {
            return Completable.error(new Exception("Face feature cannot be disabled: server does not support the disable"));
        }
    }

    public Observable<Feature> getFeatureStatus() {
        // The source is chosen at call time from the version checks; only the subscription to that
        // source moves to the io scheduler.
        return getFeatureSingle().subscribeOn(Schedulers.io());
    }

    /**
     * Reads the user feature repository directly, whatever the server version.
     */
    public Optional<Feature> getFeatureOptional() {
        return getUserFeatureRepo()
                .getFeature(UserFeature.FACERECOGNITION);
    }

    FaceFeatureRepository getFaceFeatureRepository() {
        if(faceFeatureRepository == null) {
            faceFeatureRepository = FaceFeatureRepository.getInstance();
        }
        return faceFeatureRepository;
    }

    protected ProfilePropertiesHandler getPreferences() {
        if(preferences == null) {
            preferences = new ProfilePropertiesHandler(Controller.getInstance());
        }
        return preferences;
    }

    FeatureActivator getUserFeatureToggle() {
        if(userFeatureToggle== null) {
            userFeatureToggle = FeatureActivatorImpl.create();
        }
        return userFeatureToggle;
    }

    FeatureRepository getUserFeatureRepo() {
        if(userFeatureRepository == null) {
            userFeatureRepository = UserFeatureRepository.create();
        }
        return userFeatureRepository;
    }

    public Boolean isFaceFeatureEnabled() {
        // On newer servers any face recognition entry in the repository counts as enabled,
        // whatever its status; older servers go by capability or the version window.
        if (isAdvancedFaceSapiVersion()) {
            return getUserFeatureRepo().getFeature(UserFeature.FACERECOGNITION).isPresent();
        } else {
            return isServerFaceSupported();
        }
    }
}
