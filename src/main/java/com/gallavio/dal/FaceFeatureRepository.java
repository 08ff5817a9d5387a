/*
 * Derives a face recognition Feature for servers that keep consent in profile properties. It
 * fetches two property keys through ProfilePropertiesHandler, records only whether each key is
 * present in a FaceFeatureInfo, saves that info in the controller's configuration, and maps it to
 * a status using the consent flag, whether a source holds face-origin items, and a gallery item
 * count. observeFeature performs one fetch; observeFeatureState first emits the saved info and
 * then appends a fresh fetch.
 */
package com.gallavio.dal;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.EnableFaceNotifier;
import com.gallavio.client.controller.ProfilePropertiesHandler;
import com.gallavio.client.source.AbstractSource;
import com.gallavio.client.source.Labels;
import com.gallavio.features.model.Feature;
import com.gallavio.json.JsonParserImpl;
import com.gallavio.util.LogUtils;

import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

public class FaceFeatureRepository {

    private static FaceFeatureRepository instance;
    private ProfilePropertiesHandler preferences;

    private FaceFeatureRepository() {
        setPreferences(new ProfilePropertiesHandler(Controller.getInstance()));
    }

    public static FaceFeatureRepository getInstance() {
        if(instance == null) {
            instance = new FaceFeatureRepository();
        }
        return instance;
    }

    public Maybe<Feature> observeFeature() {
        return fetchFaceFeatureInfo().map(this::getFeatureFromInfo);
    }

    private Feature getFeatureFromInfo(FaceFeatureInfo info) throws Exception {
        return buildFeature(info);
    }

    private Feature getFeatureFromInfoForStatus(FaceFeatureInfo info) throws Exception {
        return buildFeature(info);
    }

    /**
     * A null read completes the Maybe empty and onErrorComplete turns any failure into an empty
     * completion, so callers see no feature rather than an error; only successful reads are saved.
     */
    private Maybe<FaceFeatureInfo> fetchFaceFeatureInfo() {
        Vector keys = new Vector();
        keys.add("face-recognition.enable");
        keys.add("face-recognition.enable-date");

        return Maybe
                .fromCallable(() -> readFaceFeatureInfo(keys))
                .doOnSuccess(this::saveFaceFeatureInfo).onErrorComplete();
    }

    private FaceFeatureInfo readFaceFeatureInfo(Vector keys) throws Exception {
        HashMap<String, String> attributeMap = preferences.fetchProperties(keys);
        if (attributeMap == null) {
            return null;
        }
        // Only the presence of each key is recorded; the property values themselves are not read.
        return new FaceFeatureInfo()
                .withIsDisplayedQuestion(attributeMap.containsKey("face-recognition.enable-date"))
                .withFaceConsentBeenGiven(attributeMap.containsKey("face-recognition.enable"));
    }

    private Feature buildFeature(FaceFeatureInfo info) {
        Feature feature = new Feature();
        feature.setName("facerecognition");
        feature.setPackages(new ArrayList<>());
        // With consent: ACTIVE when face-origin items exist, else ACTIVATING. Without consent:
        // ACTIVATABLE when the question was shown or the gallery holds at least 100 items, else
        // NOTACTIVATABLE. Example: no keys and 99 items gives NOTACTIVATABLE, while 100 items
        // gives ACTIVATABLE.
        Feature.Status status = info.isFaceConsentBeenGiven() ?
            hasFaceOrigin()
                ? Feature.Status.ACTIVE
                : Feature.Status.ACTIVATING
            : info.isDisplayedQuestion()
                ? Feature.Status.ACTIVATABLE
                : isAboveThreshold()
                    ? Feature.Status.ACTIVATABLE
                    : Feature.Status.NOTACTIVATABLE
            ;
        feature.setStatus(status);
        return feature;
    }

    protected boolean isAboveThreshold() {
        // Counts gallery items on every call through a new notifier; protected so the threshold
        // check can be overridden.
        EnableFaceNotifier notifier = new EnableFaceNotifier(Controller.getInstance());
        int countGalleryItems = notifier.countGalleryItems();
        return countGalleryItems >= 100;
    }

    public Observable<Feature> observeFeatureState() {
        return loadFaceFeatureInfo().map(this::getFeatureFromInfoForStatus);
    }

    @Deprecated
    Observable<FaceFeatureInfo> loadFaceFeatureInfo() {
        // concatWith subscribes to the fetch only after the saved-info source completes, so the
        // saved state is emitted before the freshly read one, and each fetch is saved again.
        return Controller.getInstance().getConfiguration()
                .getFaceFeatureInfoObservable()
                .subscribeOn(Schedulers.io())
                .concatWith(fetchFaceFeatureInfo())
                .toObservable();
    }

    protected boolean hasFaceOrigin() {
        // The source returned for this id is cast to AbstractSource; any other type would throw
        // ClassCastException here.
        return ((AbstractSource) Controller.getInstance().getConnector().getSourceById(2048))
                .hasItems(Labels.Origin.FACE);
    }

    void saveFaceFeatureInfo(FaceFeatureInfo info) {
        LogUtils.info("FaceFeatureRepository", "saving facefeature info" + info);
        Controller.getInstance().getConfiguration().setFaceFeatureInfo(info);
    }

    void setPreferences(ProfilePropertiesHandler preferences) {
        this.preferences = preferences;
    }

    /**
     * Used to model the status
     */
    @Deprecated
    public static class FaceFeatureInfo implements Serializable {
        private boolean displayedQuestion;

        private boolean faceConsentBeenGiven;

        public boolean isDisplayedQuestion() {
            return displayedQuestion;
        }

        public boolean isFaceConsentBeenGiven() {
            return faceConsentBeenGiven;
        }

        public void setDisplayedQuestion(boolean displayedQuestion) {
            this.displayedQuestion = displayedQuestion;
        }

        public void setFaceConsentBeenGiven(boolean faceConsentBeenGiven) {
            this.faceConsentBeenGiven = faceConsentBeenGiven;
        }

        /**
         * The fluent setters return the same instance so readFaceFeatureInfo can build it in a
         * single expression.
         */
        public FaceFeatureInfo withIsDisplayedQuestion(boolean displayedQuestion) {
            setDisplayedQuestion(displayedQuestion);
            return this;
        }

        public FaceFeatureInfo withFaceConsentBeenGiven(boolean faceConsentBeenGiven) {
            setFaceConsentBeenGiven(faceConsentBeenGiven);
            return this;
        }

        @Override
        public String toString() {
            return JsonParserImpl.createDefault().toJson(this);
        }
    }
}
