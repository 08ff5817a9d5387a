/*
 * Drives an OAuth sign-in shown in a web page. Load actions submitted by the view go through a
 * serialized relay and become one stream of states. Loaded URLs that start with the redirect URL
 * are parsed for code and state and checked by the token validator, and on success the tokens are
 * saved to the configuration. Failed loads become network-error states. The stream starts with the
 * open state for the authorization URL, replays the latest state to each new subscriber, and is
 * connected in the constructor, so it processes actions before anyone subscribes.
 */
package com.gallavio.domain.ralvirex;

import androidx.lifecycle.ViewModel;

import auth.UserTokens;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.domain.ralvirex.RalviRexAction.LoadedAction;
import com.gallavio.domain.ralvirex.RalviRexAction.LoadedWithErrorAction;
import com.gallavio.ralvirex.model.ValidateTokens;
import com.gallavio.sapi.BaseApiWrapper;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtils;
import com.jakewharton.rxrelay2.PublishRelay;
import com.jakewharton.rxrelay2.Relay;

import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import oauth.OAuthConfig;

import ralvirex.api.TokenValidator;

public class RalviRexViewModel extends ViewModel {

    /**
     * Submissions reach this relay through serializedIntents, which serializes concurrent sources
     * before they enter the states pipeline built on the relay.
     */
    private PublishRelay<RalviRexAction> intents = PublishRelay.create();
    private final Relay<RalviRexAction> serializedIntents = intents.toSerialized();
    /**
     * Holds every subscription made by submitActions so onCleared can dispose them together.
     */
    private final CompositeDisposable submitted = new CompositeDisposable();
    private OAuthConfig oauthConfig = null;

    private Observable<? extends RalviRexState> states;

    /**
     * Each transformer field only delegates to a method below, for use with compose in the
     * constructor and in routeActions.
     */
    private ObservableTransformer<RalviRexState, RalviRexState> stateTransformer = actions -> publishStates(actions);

    private final ObservableTransformer<RalviRexAction, RalviRexState> actionTransformer = actions -> publishActions(actions);

    private ObservableTransformer<LoadedAction, RalviRexState> authTransformer = loadedActions -> authActions(loadedActions);

    private ObservableTransformer<LoadedWithErrorAction, RalviRexState> errorTransformer = loadedActions -> mapErrors(loadedActions);

    private TokenValidator tokenValidator;
    private final Configuration configuration;

    public RalviRexViewModel(OAuthConfig oAuthConfig, TokenValidator tokenValidator, Configuration configuration) {
        this.oauthConfig = oAuthConfig;
        this.tokenValidator = tokenValidator;
        this.configuration = configuration;

        // The open state is prepended after actions are mapped, so it goes through
        // stateTransformer and is let through once there. autoConnect(0) subscribes upstream at
        // once, so actions submitted before any view subscribes are still processed and their last
        // state is kept.
        states = intents
                .compose(actionTransformer)
                .startWith(RalviRexState.open(oAuthConfig.getAuthorizationUrl()))
                .compose(stateTransformer)
                .replay(1)// share the latest emitted value so that new subscribers get the latest value
                .autoConnect(0); // keep it warm
    }

    private ObservableSource<RalviRexState> authActions(Observable<LoadedAction> auths) {
        // flatMapMaybe drops loads outside the redirect URL. concatMap validates one callback at a
        // time in arrival order, so a second callback's states wait until the first validation
        // completes.
        return auths.flatMapMaybe(action -> extractAuthResult(action))
                .concatMap(authResult ->
                        validateTokens(authResult)
                )
                .onErrorReturn(t ->
                        RalviRexState.error(t));
    }

    /**
     * The error code is dropped; only the URL reaches the state.
     */
    private static ObservableSource<RalviRexState> mapErrors(Observable<LoadedWithErrorAction> errors) {
        return errors.map(action ->
                RalviRexState.networkError(action.getUrl()));
    }

    /**
     * Throws the error carried by a callback url, for example
     *    Url=https://localhost/callback?error=access_denied&error_description=user cancelled
     *    Url=https://localhost/callback?error=forbidden&error_description=
     */
    private void throwOAuthError(String url) throws CancelledByUser, GenericError {
        // Always throws. CancelledByUser is thrown only when error is access_denied and the first
        // description is exactly "user cancelled". Anything else gives GenericError with the first
        // description, or with an empty string when there is none, as for a callback with a code
        // but no state and no error.
        Map<String, Vector<String>> params = StringUtils.parseUrlParameters(url);
        boolean cancelledByUser = false;
        String description = "";
        try {
            Vector<String> error = params.get("error");
            Vector<String> errror_description = params.get("error_description");

            cancelledByUser = (error != null)
                    && error.get(0).equals("access_denied")
                    && (errror_description != null)
                    && (errror_description.get(0).equals("user cancelled"));
            if(errror_description != null) {
                description = errror_description.get(0);
            }
        } catch (Throwable t) {}

        if(cancelledByUser) {
            throw new CancelledByUser();
        } else {
            throw new GenericError(description);
        }
    }

    private Maybe<AuthResult> extractAuthResult(LoadedAction loaded) throws CancelledByUser, GenericError {
        final String url = loaded.getUrl();
        final Map<String, Vector<String>> map = StringUtils.parseUrlParameters(url);
        // Only URLs starting with the redirect URL count as callbacks, and any other page load
        // yields an empty Maybe and no state. A callback must carry both code and state, and only
        // the first value of each is used. If either is missing, the exception thrown here is
        // turned into an error state by authActions.
        if (url.startsWith(oauthConfig.getRedirectUrl())) {
            if (map.get("code") == null || map.get("state") == null) {
                throwOAuthError(url);
            }
            return Maybe.just(AuthResult.of(map.get("code").firstElement(), map.get("state").firstElement()));
        }
        return Maybe.empty();
    }

    /**
     * If the wrapper has an error then return an error state.
     * If it's ok then store the tokens and return a token state.
     */
    private RalviRexState toValidationState(BaseApiWrapper<ValidateTokens> oauthTokenWrapper) {
        // Tokens are saved before the validated state is returned, so they are already in the
        // configuration when subscribers see that state. An error in the wrapper saves nothing.
        if (oauthTokenWrapper.getError() != null) {
            final String code = oauthTokenWrapper.getError().getCode();
            Log.warn("RalviRexViewModel", "error during social_credential validation " + code);
            return RalviRexState.sapiError(code);
        }
        ValidateTokens tokens = oauthTokenWrapper.getData();
        UserTokens.from(tokens)
                .saveTo(configuration);

        return RalviRexState.validated(tokens);
    }

    private boolean isInitialState(RalviRexState state) throws Exception {
        // Builds a fresh open state on each call. This works because open states compare by URL
        // alone.
        return state.equals(RalviRexState.open(oauthConfig.getAuthorizationUrl()));
    }

    private boolean isNotInitialState(RalviRexState state) throws Exception {
        return !state.equals(RalviRexState.open(oauthConfig.getAuthorizationUrl()));
    }

    // The initial open state passes only once, every other state passes through
    private ObservableSource<RalviRexState> mergeStates(Observable<RalviRexState> obs) throws Exception {
        // take(1) lets through only the first open state for the authorization URL. An open state
        // for any other URL goes through rest.
        Observable<RalviRexState> first = obs
                .filter(state -> isInitialState(state))
                .take(1);

        Observable<RalviRexState> rest = obs.filter(state -> isNotInitialState(state));

        return Observable.merge(first, rest);
    }

    private ObservableSource<RalviRexState> publishStates(Observable<RalviRexState> obs) {
        // publish gives both filters in mergeStates one shared upstream subscription, instead of
        // subscribing twice.
        return obs
                .publish(shared -> mergeStates(shared));
    }

    private ObservableSource<RalviRexState> routeActions(Observable<RalviRexAction> shared) throws Exception {
        // Inside publish, both ofType branches share one subscription to the actions. An action of
        // neither subtype produces no state.
        List<Observable<RalviRexState>> streams = new ArrayList();

        Observable<RalviRexState> a = shared
                .ofType(RalviRexAction.LoadedAction.class)
                .compose(authTransformer);
        streams.add(a);

        Observable<RalviRexState> b = shared
                .ofType(RalviRexAction.LoadedWithErrorAction.class)
                .compose(errorTransformer);
        streams.add(b);

        return Observable.merge(streams);
    }

    private ObservableSource<RalviRexState> publishActions(Observable<RalviRexAction> actions) {
        return actions.publish(shared -> routeActions(shared));
    }

    /**
     * Code and state taken from a callback URL and handed to validateTokens.
     */
    abstract static class AuthResult {
        abstract String getCode2();
        abstract String getState();

        static AuthResult of(String code, String state) {
            return new CodeStateValue(code, state);
        }
    }

    private ObservableSource<RalviRexState> validateTokens(AuthResult authResult) throws Exception {
        // Emits loading first, then a state for each wrapper the validator emits. An error from
        // the validator passes to onErrorReturn in authActions.
        return tokenValidator.validateTokens(authResult.getCode2(), authResult.getState())
                .toObservable()
                .map(oauthTokenWrapper -> toValidationState(oauthTokenWrapper))
                .startWith(RalviRexState.loading());
    }


    /**
     * Submits actions to be turned into states.
     */
    public void submitActions(Observable<RalviRexAction> actions) {
        // Each source is observed on the io scheduler before its actions enter the serialized
        // relay, and it stays subscribed until onCleared.
        submitted.add(actions.observeOn(Schedulers.io())
                .subscribe(serializedIntents));
    }

    @Override
    protected void onCleared() {
        // clear disposes only the submitted sources, not the states pipeline.
        submitted.clear();
        super.onCleared();
    }

    public Observable<? extends RalviRexState> getStates() {
        return states;
    }

    public static class CancelledByUser extends Exception {

    }

    public static class GenericError extends Exception {
        public GenericError(String s) {
            super(s);
        }
    }

}
