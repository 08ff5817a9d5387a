/*
 * States that RalviRexViewModel emits while an OAuth page is shown and its result validated: open,
 * loading, validated, server error code, unexpected error and network error. Each abstract kind
 * exposes only its payload. The static factories return the package-private value classes, so
 * callers build and compare states through this type alone.
 */
package com.gallavio.domain.ralvirex;

import com.gallavio.ralvirex.model.ValidateTokens;

public abstract class RalviRexState {

    /* Has url open (pristine state)*/
    public static abstract class OpenState extends RalviRexState {
        public abstract String getUrl();
    }

    /* Error when loading the url */
    public static abstract class NetworkErrorState extends RalviRexState {
        public abstract String getUrl();
    }

    /* Validating the tokens */
    public static abstract class LoadingState extends RalviRexState {
    }

    /* Tokens validated (final state) */
    public static abstract class ValidatedState extends RalviRexState {
        public abstract ValidateTokens getTokens();
    }

    /* The validation answered with an error code */
    public static abstract class SapiErrorState extends RalviRexState {
        public abstract String getSapiErrorCode();
    }

    /* Something unexpected failed */
    public static abstract class ErrorState extends RalviRexState {
        public abstract Throwable getThrowable();
    }

    public static OpenState open(String url) {
        return new OpenStateValue(url);
    }

    /**
     * Unlike the other factories it takes no argument, because a loading state carries no payload.
     */
    public static LoadingState loading() {
        return new LoadingStateValue();
    }

    public static ValidatedState validated(ValidateTokens tokens) {
        return new ValidatedStateValue(tokens);
    }

    public static SapiErrorState sapiError(String errorCode) {
        return new SapiErrorStateValue(errorCode);
    }

    public static ErrorState error(Throwable error) {
        return new ErrorStateValue(error);
    }

    public static NetworkErrorState networkError(String url) {
        return new NetworkErrorStateValue(url);
    }
}
