package com.gallavio.client.controller;

import app.platform.ServiceLocator;

import com.gallavio.dal.PlansRepository;
import com.gallavio.dal.userfeature.FeatureRepository;
import com.gallavio.dal.userfeature.UserFeatureRepository;
import com.gallavio.features.model.Feature;
import com.gallavio.subscription.model.Plan;
import com.gallavio.util.Log;
import com.gallavio.util.SizeFormatter;
import com.gallavio.util.StringUtils;

import io.reactivex.Maybe;
import io.reactivex.MaybeSource;
import io.reactivex.Observable;
import io.reactivex.Single;

import messages.MessageLookup;

import java.util.Arrays;
import java.util.List;

import schedulers.AppSchedulers;

/**
 * Controls the promoted plan screen via an unidirectional data flow. There is only a getter for the observable
 * returning different states of the {@link PromotedPlanScreenUpdate} object.
 *
 * The internal logic of how these objects are produced is implemented in a step by step approach using RxJava
 * operators. All the flow starts with the {@link PromotedPlanScreenController#screenUpdates} method.
 */
public class PromotedPlanScreenController {

    /**
     * Both repositories are created lazily by their getters. Always read them through those
     * getters.
     */
    private PlansRepository plansRepository;
    private FeatureRepository userFeatureRepository;

    /**
     * The status updates are shared instances and carry no plan data.
     */
    PromotedPlanScreenUpdate noConnectionUpdate = new PromotedPlanScreenUpdate() {
        @Override
        public Status getStatus() {
            return Status.NO_CONNECTION;
        }
    };

    PromotedPlanScreenUpdate loadingUpdate = new PromotedPlanScreenUpdate() {
        @Override
        public Status getStatus() {
            return Status.LOADING;
        }
    };

    private PromotedPlanScreenUpdate errorUpdate = new PromotedPlanScreenUpdate() {
        @Override
        public Status getStatus() {
            return Status.ERROR;
        }
    };

    /**
     * Step 3: Observable<VisibleFeature>
     * Produces a stream of VisibleFeature objects from the user features of the current user account
     * through the following steps:
     * 1. Get the user features from the UserFeatureRepository.
     * 2. Filter the features that are visible in the app.
     * 3. Transform each feature name into a VisibleFeature object.
     *    - Features without a subtitle translation are skipped.
     */
    private Observable<PromotedPlanScreenUpdate.VisibleFeature> visibleFeatures() {
        // firstElement takes only the first emission, so the features are a one-time snapshot and
        // later changes are not shown. If observeFeatures completes without emitting, no user
        // features are produced.
        return getUserFeatureRepository().observeFeatures()
                 .firstElement()
                 .map(FeatureListFilter::filterFeatures)
                .flatMapObservable(Observable::fromIterable)
                 .map(Feature::getName)
                 .flatMapMaybe(this::featureFor);
    }

    /**
     * msoffice and pdfviewer share one icon. Any unlisted name gets UNDEFINED.
     */
    private PromotedPlanScreenUpdate.VisibleFeature.Icon iconFor(String featureName) {
        switch (featureName) {
            case "transcoding":
                return PromotedPlanScreenUpdate.VisibleFeature.Icon.TRANSCODING;
            case "facerecognition":
                return PromotedPlanScreenUpdate.VisibleFeature.Icon.FACES;
            case "montages":
                return PromotedPlanScreenUpdate.VisibleFeature.Icon.MONTAGES;
            case "tagging":
                return PromotedPlanScreenUpdate.VisibleFeature.Icon.TAGGING;
            case "collage":
                return PromotedPlanScreenUpdate.VisibleFeature.Icon.COLLAGE;
            case "desktop":
                return PromotedPlanScreenUpdate.VisibleFeature.Icon.DESKTOP;
            case "antivirus":
                return PromotedPlanScreenUpdate.VisibleFeature.Icon.ANTIVIRUS;
            case "editpicture":
                return PromotedPlanScreenUpdate.VisibleFeature.Icon.EDIT_PICTURES;
            case "versioning":
                return PromotedPlanScreenUpdate.VisibleFeature.Icon.VERSIONING;
            case "securelinks":
                return PromotedPlanScreenUpdate.VisibleFeature.Icon.SECURELINK;
            case "phonebackup":
                return PromotedPlanScreenUpdate.VisibleFeature.Icon.BACKUP;
            case "msoffice":
            case "pdfviewer":
                return PromotedPlanScreenUpdate.VisibleFeature.Icon.VIEWANDEDIT;
            default:
                return PromotedPlanScreenUpdate.VisibleFeature.Icon.UNDEFINED;
        }
    }

    /**
     * Gives an empty list when the repository finds no feature by that name. blockingGet blocks
     * the calling thread.
     */
    private List<String> featurePackages(String feature) {
        if (getUserFeatureRepository().findByName(feature) != null) {
            return getUserFeatureRepository().findByName(feature).get().getPackages();
        } else {
            return Arrays.asList();
        }
    }

    private String subtitleFor(String feature) {
        // Sets the app name in the subtitle.
        MessageLookup messages = Controller.getInstance().getSourceManager();
        // getMessageWithFallback takes the base key and the feature name.
        String template = messages.getMessageWithFallback("promoted_plan_feature_description_subtitle", feature);
        // "${APP_NAME}" in the template is replaced with the app_name string.
        return StringUtils.replace(template,
                "${APP_NAME}", messages.getString("app_name"));
    }

    private static String titleFor(String feature) {
        return Controller.getInstance().getSourceManager()
                .getMessageWithFallback("promoted_plan_feature_description_title", feature);
    }

    /**
     * A different plan is available if the account is not upgradable and the plans repository
     * lists a plan whose name differs from the current one.
     *
     * @param currentPlan the plan currently shown.
     * @return true if a different plan is available, false otherwise.
     */
    private boolean isDifferentPlanAvailable(Plan currentPlan) {
        // An upgradable account always reports no different plan, without querying the plans list.
        boolean isMover = new SubscriptionHelper().isAccountUpgradable();
        if (isMover) {
            return false;
        } else {
            // blockingGet waits for the plans list. Returns true at the first plan whose name
            // differs from the current one. An empty list yields false.
            List<Plan> plans = getPlansRepository().getPlansList().blockingGet();
            for (Plan plan : plans) {
                if (!currentPlan.getName().equals(plan.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    private PlansRepository getPlansRepository() {
        if (plansRepository == null) {
            plansRepository = new PlansRepository();
        }
        return plansRepository;
    }

    /**
     * Step 2: Maybe<PromotedPlanScreenUpdate>
     * Produces a {@link PromotedPlanScreenUpdate} object from the plan stored in the
     * {@link PlansRepository} through the following steps:
     * 1. Get the user's plan.
     * 2. Map the plan to a {@link PromotedPlanScreenUpdate} object.
     */
    private Maybe<PromotedPlanScreenUpdate> plansUpdates() {
        // An empty getPlan produces no plan update, so screenUpdates emits only the loading update
        // and completes.
        return getPlansRepository().getPromotedPlan()
                                   .flatMap(this::updateFor);
    }

    /**
     * Step 3.1: a Maybe<PromotedPlanScreenUpdate.VisibleFeature> with quota feature
     * Produces a VisibleFeature object from the plan stored in the {@link PlansRepository} through
     * the following steps:
     * 1. Format the quota of the plan.
     * 2. Create the Quota VisibleFeature.
     *
     * @param plan the Plan object taken as input to produce the VISIBLE FEATURE.
     * @return a Maybe<PromotedPlanScreenUpdate.VisibleFeature> representing the quota, empty if the quota
     *         cannot be parsed.
     */
    private Maybe<PromotedPlanScreenUpdate.VisibleFeature> quotaFeature(Plan plan) {
        String title;
        String subtitle;
        PromotedPlanScreenUpdate.VisibleFeature.Icon icon;
        // Creates the VisibleFeature object representing the quota feature.
        if (plan.getNolimit()) {
            title = titleFor("unlimited_quota");
            subtitle = subtitleFor("unlimited_quota");
            icon = PromotedPlanScreenUpdate.VisibleFeature.Icon.UNLIMITED_STORAGE;
        } else {
            try {
                // The quota is parsed as a byte count. A null or non-numeric quota makes the parse
                // throw, and then only the quota entry is dropped; the other features are still
                // shown.
                long sizeAvaialbleInBytes = Long.parseLong(plan.getQuota());
                // "${QUOTA}" in the title template is replaced with the formatted size.
                title = titleFor("limited_quota").replace("${QUOTA}", SizeFormatter.format(sizeAvaialbleInBytes));
            } catch (Exception ex) {
                return Maybe.empty();
            }
            // These calls sit outside the try, so a failure here is not turned into an empty
            // Maybe. It reaches screenUpdates as the error update.
            subtitle = subtitleFor("limited_quota");
            icon = PromotedPlanScreenUpdate.VisibleFeature.Icon.LIMITED_STORAGE;
        }
        // The quota entry never lists packages.
        return Maybe.just(new PromotedPlanScreenUpdate.VisibleFeature(title,
                subtitle, icon, Arrays.asList()));
    }

    private FeatureRepository getUserFeatureRepository() {
        if (userFeatureRepository == null) {
            userFeatureRepository = UserFeatureRepository.create();
        }
        return this.userFeatureRepository;
    }

    /**
     * A feature is shown only if a subtitle flag exists with the name
     * promoted_plan_feature_description_subtitle__${PROMOTED_FEATURE_NAME}.
     *
     * @param feature the string feature code.
     * @return a Maybe with the VisibleFeature if there is a subtitle, empty otherwise.
     */
    private Maybe<PromotedPlanScreenUpdate.VisibleFeature> featureFor(String feature) {
        // Title, icon and packages are looked up only for features that have a subtitle.
        if (hasSubtitle(feature)) {
            return Maybe.just(new PromotedPlanScreenUpdate.VisibleFeature(titleFor(feature),
                    subtitleFor(feature),
                    iconFor(feature),
                    featurePackages(feature)));
        } else {
            return Maybe.empty();
        }
    }

    /**
     * The key is the base subtitle key, two underscores and the feature name, e.g.
     * "promoted_plan_feature_description_subtitle__tagging".
     */
    private boolean hasSubtitle(String feature) {
        return Controller.getInstance().getSourceManager()
                .hasMessage("promoted_plan_feature_description_subtitle__" + feature);
    }

    /**
     * Maps a plan to a {@link PromotedPlanScreenUpdate} object.
     * @param plan the plan to map to a {@link PromotedPlanScreenUpdate} object.
     * @return a Maybe containing the {@link PromotedPlanScreenUpdate} object.
     */
    private MaybeSource<? extends PromotedPlanScreenUpdate> updateFor(Plan plan) {
        // isDifferentPlanAvailable runs inside the lambda, so its blocking plans query happens
        // once the feature list is ready.
        return visibleFeaturesFor(plan)
                .flatMapMaybe(features -> Maybe.just(
                        new PromotedPlanScreenUpdate(plan, features, isDifferentPlanAvailable(plan))));
    }

    /**
     * Step 1: Observable<PromotedPlanScreenUpdate>
     * In case there is no connection, return a no connection status update. Otherwise, a loading state update is
     * returned first followed by the final plan or an error state update.
     * @return Observable<PromotedPlanScreenUpdate> observable entry point for the promoted plan use case.
     */
    public Observable<PromotedPlanScreenUpdate> screenUpdates() {
        // Connectivity is checked once, when this method is called, not on each subscription. When
        // offline, the stream is only the shared no-connection update, with no loading state.
        if (!ServiceLocator.getFeatureFlags().isConnected()) {
            Log.info("PromotedPlanScreenController", "no network, returning no connection promoted plan screen status");
            return Observable.just(noConnectionUpdate);
        } else {
            // concat keeps loading first and the plan update second. onErrorReturnItem turns any
            // failure after loading into one error update and completes. subscribeOn moves the
            // blocking repository calls onto the background scheduler.
            return Observable.concat(Observable.just(loadingUpdate), plansUpdates().toObservable())
                             .onErrorReturnItem(errorUpdate)
                             .subscribeOn(AppSchedulers.background());
        }
    }

    /**
     * Step 3.2: Single<List<PromotedPlanScreenUpdate.VisibleFeature>> with PROMOTED user features.
     * Produces the VisibleFeature objects from the user features of the current user account
     * through the following steps:
     * 1. Get the visible features of the user.
     * 2. Add the quota feature representing the maximum size available for the
     *    {@link com.gallavio.subscription.model.Plan Plan} in front of them.
     * 3. Collect all the {@link PromotedPlanScreenUpdate.VisibleFeature VisibleFeatures} into a list.
     *
     * @param plan the plan to use to get the quota feature.
     * @return a single list of {@link PromotedPlanScreenUpdate.VisibleFeature VisibleFeatures}.
     */
    public Single<List<PromotedPlanScreenUpdate.VisibleFeature>> visibleFeaturesFor(Plan plan) {
        // startWith puts the quota feature at the front of the list. If quotaFeature is empty, the
        // list starts with the user features. toList emits an empty list when neither produces
        // anything.
        return visibleFeatures()
                .startWith(quotaFeature(plan).toObservable())
                .toList();
    }

}
