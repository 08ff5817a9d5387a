/*
 * Keeps the list of features available to the user, fetched from the server's features endpoint
 * and cached in the global controller's notifier under one key. observeFeatures picks a path by
 * the age of that cached response. A response under one minute old is emitted alone, an older one
 * is emitted first and followed by a new fetch, and with no cache only the fetch runs. The
 * synchronous lookups read only the cache, while refresh fetches on the calling thread to update
 * it. Fetch failures are logged and turn into a null result, which the reactive path treats as no
 * emission.
 */
package com.gallavio.dal.userfeature;

import com.gallavio.client.controller.Controller;
import com.gallavio.features.model.Feature;
import com.gallavio.features.model.FeaturesWrapper;
import com.gallavio.json.JsonParserImpl;
import com.gallavio.sapi.BaseApiWrapper;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.util.Log;

import common.Optional;

import io.reactivex.Maybe;
import io.reactivex.MaybeSource;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import app.platform.FeatureFlags;
import app.platform.ServiceLocator;

public class UserFeatureRepository implements FeatureRepository {

    private final SapiHandler sapiHandler;
    /**
     * Only its isConnected check is used, to skip the request when offline.
     */
    private final FeatureFlags connectivity;

    protected UserFeatureRepository(SapiHandler sapiHandler, FeatureFlags connectivity) {
        this.sapiHandler = sapiHandler;
        this.connectivity = connectivity;
    }

    /**
     * Gives the JSON parser and the notifier a concrete class for the generic wrapper.
     */
    static class FeaturesAPIWrapper extends BaseApiWrapper<FeaturesWrapper> {
    }

    /**
     * Returns null, not an empty list, when offline, when the response has an error or no data, or
     * when anything throws. Only a response without error and with data is cached.
     */
    private List<Feature> fetchFeatures() throws Exception {
        try {
            Log.debug("UserFeatureRepository", () -> fetchingMessage());
            if (!connectivity.isConnected()) {
                Log.debug("UserFeatureRepository", () -> notConnectedMessage());
                return null;
            }

            org.json.JSONObject response = sapiHandler.request(
                    "features", null, null, null, null, "GET");

            Log.debug("UserFeatureRepository", () -> describeResponse(response));

            FeaturesAPIWrapper wrapper = (FeaturesAPIWrapper) JsonParserImpl.createDefault()
                    .fromJson(response.toString(), FeaturesAPIWrapper.class);

            if (wrapper.getError() == null && wrapper.getData() != null) {
                // The whole wrapper is cached, including the response time that isFresh later
                // compares with the clock.
                cacheFeatures(wrapper);
                return wrapper.getData().getFeatures();
            }
        } catch (Exception e) {
            Log.error("UserFeatureRepository", () -> fetchErrorMessage(), e);
        }
        Log.debug("UserFeatureRepository", () -> emptyFallbackMessage());
        return null;
    }

    private void cacheFeatures(BaseApiWrapper<FeaturesWrapper> wrapper) {
        Controller.getInstance().getNotifier().put("features", wrapper);
    }

    /**
     * Emits the first feature whose name equals the enum's server name, or completes empty if none
     * matches.
     */
    private Maybe<Feature> findFeature(List<Feature> features, UserFeature userFeature) {
        return Observable.fromIterable(features)
                .filter(feature -> matches(userFeature, feature))
                .firstElement();
    }

    private Optional<FeaturesAPIWrapper> cachedResponse() {
        return Controller.getInstance().getNotifier().getOptional("features", FeaturesAPIWrapper.class);
    }

    /**
     * A cached wrapper with no data or no feature list yields an empty fixed-size list instead of
     * null.
     */
    private List<Feature> extractFeatures(BaseApiWrapper<FeaturesWrapper> wrapper) {
        if (wrapper.getData() != null && wrapper.getData().getFeatures() != null) {
            return wrapper.getData().getFeatures();
        }
        return Arrays.<Feature>asList();
    }

    /**
     * Reads the cache now rather than at subscription, so the Maybe holds whatever was cached when
     * observeFeatures was called.
     */
    private Maybe<List<Feature>> cachedFeaturesObservable() {
        Optional<FeaturesAPIWrapper> cachedFeatures = cachedResponse();
        if (cachedFeatures.isPresent()) {
            return Maybe.just(extractFeatures(cachedFeatures.get()));
        }
        return Maybe.empty();
    }

    /**
     * Runs the fetch on the io scheduler for each subscription. A null result completes empty and
     * onErrorComplete swallows errors, so subscribers get at most one list and no error.
     */
    private Maybe<List<Feature>> fetchFeaturesObservable() {
        return Maybe.fromCallable(fetchTask())
                .subscribeOn(Schedulers.io())
                .onErrorComplete();
    }

    private Callable<List<Feature>> fetchTask() {
        return () -> this.fetchFeatures();
    }

    public static FeatureRepository create() {
        return new UserFeatureRepository(
                new SapiHandler(Controller.getInstance().getConfiguration(),
                        Controller.getInstance().getConfiguration().createCredentialsHandler()),
                ServiceLocator.getFeatureFlags());
    }

    // Cached data younger than one minute is used without asking the server
    private boolean isFresh(BaseApiWrapper<FeaturesWrapper> wrapper) {
        // Math.abs also accepts a response time slightly ahead of the clock. Example: a response
        // stamped 1,000,000 ms is fresh when checked at 1,059,999 ms and stale at 1,060,000 ms.
        return Math.abs(wrapper.getResponsetime() - System.currentTimeMillis()) < 60000L;
    }

    private static boolean matches(UserFeature f, Feature candidate) throws Exception {
        return candidate.getName().equals(f.getFeatureName());
    }

    /**
     * A list without the feature yields nothing, so observeFeature emits only for lists that
     * contain it.
     */
    private MaybeSource findFeatureMaybe(UserFeature userFeat, List ls) throws Exception {
        return findFeature(ls, userFeat);
    }

    @Override
    public Optional<Feature> findByName(String name) {
        // Looks only at the cache and never starts a fetch, so it returns empty until a fetch or
        // refresh has cached a response.
        Optional<List<Feature>> cache = getFeatures2();
        if (cache.isPresent()) {
            for (Feature f : cache.get()) {
                if (f.getName().equals(name)) {
                    return Optional.of(f);
                }
            }
        }
        return Optional.empty();
    }

    @Override
    public Optional<Feature> getFeature(UserFeature userFeature) {
        // Same cache-only search as findByName, matching on the enum's server name.
        Optional<List<Feature>> cache = getFeatures2();
        if (cache.isPresent()) {
            for (Feature candidate : cache.get()) {
                if (candidate.getName().equals(userFeature.getFeatureName())) {
                    return Optional.of(candidate);
                }
            }
        }
        return Optional.empty();
    }

    @Override
    public Observable<Feature> observeFeature(UserFeature userFeature) {
        return observeFeatures()
                .flatMapMaybe(ls -> findFeatureMaybe(userFeature, ls));
    }

    @Override
    public void refresh() {
        try {
            // Fetches synchronously on the caller's thread. The returned list is dropped, and only
            // the cache update inside fetchFeatures matters.
            fetchTask().call();
        } catch (Exception e) {
            Log.error("UserFeatureRepository", () -> refreshErrorMessage(), e);
        }
    }

    @Override
    public Observable<List<Feature>> observeFeatures() {
        // Both Maybes are built before the branch. The fetch sends nothing until it is subscribed,
        // while the cache Maybe already holds the current value.
        Maybe<List<Feature>> newRequest = fetchFeaturesObservable();
        Maybe<List<Feature>> fromCache = cachedFeaturesObservable();

        Optional<FeaturesAPIWrapper> cachedResponse = cachedResponse();
        if (cachedResponse.isPresent()) {
            if (isFresh(cachedResponse.get())) {
                return fromCache.toObservable();
            } else {
                // Example: with a response cached 90 seconds ago, the cached list is emitted first
                // and then the server list, if the fetch yields one.
                return fromCache.concatWith(newRequest).toObservable();
            }
        } else {
            return newRequest.toObservable();
        }
    }

    /**
     * Empty when nothing is cached. A cached response without data gives a present, empty list.
     */
    public Optional<List<Feature>> getFeatures2() {
        Optional<FeaturesAPIWrapper> cachedFeatures = cachedResponse();
        if (cachedFeatures.isPresent()) {
            return Optional.of(extractFeatures(cachedFeatures.get()));
        }
        return Optional.empty();
    }

    private static String notConnectedMessage() {
        return "not connected";
    }

    private static String fetchErrorMessage() {
        return "error getting features from server";
    }

    private static String emptyFallbackMessage() {
        return "unable to get features from server, returning empty";
    }

    private static String refreshErrorMessage() {
        return "failed to refresh local data from server";
    }

    private static String fetchingMessage() {
        return "getting features from server";
    }

    private static String describeResponse(org.json.JSONObject response) {
        return "features from server: " + response.toString();
    }
}
