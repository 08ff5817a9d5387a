package com.gallavio.sapi.network.interceptor;

import com.gallavio.sapi.exceptions.HttpErrorException;

/**
 * What the authenticating interceptors need from the app: the server URL, a way to log the user
 * out, a store for the session's validation key, a logger and a listener for HTTP errors.
 */
public class AuthenticatorInterceptorInterfaces {

    /** The current server URL (scheme, host and port). */
    public interface ServerUrlProvider {
        String getServerUrl();
    }

    /** Logs the user out when the server no longer accepts the session. */
    public interface LogoutHandler {

        enum Cause {
            InvalidCredentials,
            UserDisabled,
            UserDeleted
        }

        void logout(Cause cause);
    }

    /** Keeps one value, such as the validation key of the session. */
    public interface KeyValueStore {
        String read();

        void write(String value);
    }

    public interface Logger {
        void trace(String tag, String message);

        void warn(String tag, String message);

        void error(String tag, String message, Throwable error);

        void info(String tag, String message);

        void debug(String tag, String message);
    }

    /** Told of every HTTP error a call ends with. */
    public interface HttpErrorListener {
        void onHttpError(HttpErrorException error);
    }

    private final ServerUrlProvider serverUrlProvider;
    private final LogoutHandler logoutHandler;
    private final KeyValueStore keyValueStore;
    private final Logger logger;
    private final HttpErrorListener httpErrorListener;

    public AuthenticatorInterceptorInterfaces(ServerUrlProvider serverUrlProvider, LogoutHandler logoutHandler,
            KeyValueStore keyValueStore, Logger logger, HttpErrorListener httpErrorListener) {
        this.serverUrlProvider = serverUrlProvider;
        this.logoutHandler = logoutHandler;
        this.keyValueStore = keyValueStore;
        this.logger = logger;
        this.httpErrorListener = httpErrorListener;
    }

    public ServerUrlProvider getServerUrlProvider() {
        return serverUrlProvider;
    }

    public LogoutHandler getLogoutHandler() {
        return logoutHandler;
    }

    public KeyValueStore getKeyValueStore() {
        return keyValueStore;
    }

    public Logger getLogger() {
        return logger;
    }

    public HttpErrorListener getHttpErrorListener() {
        return httpErrorListener;
    }
}
