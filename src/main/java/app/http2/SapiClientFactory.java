/*
 * Builds the one shared SessionProvider for authenticated server calls; getClient creates it on
 * first use from the credentials, configuration, customization and app context.
 * buildAuthInterceptor picks token or basic authentication. buildAuthenticator gives that
 * interceptor the server address, a validation-key store, a logger, and callbacks for logout and
 * HTTP errors. buildCookieBridge adds a persistent cookie jar. Logout is reported by posting a
 * LogoutTrigger to GlobalEventBus, and HTTP errors go to the shared HttpErrorHandler.
 */
package app.http2;

import android.content.Context;

import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.CertificateTransparencyProvider;
import com.gallavio.client.controller.HttpErrorHandler;
import com.gallavio.client.customization.Customization;
import com.gallavio.sapi.exceptions.HttpErrorException;
import com.gallavio.sapi.network.interceptor.AuthenticatorInterceptorFactory;
import com.gallavio.sapi.network.interceptor.AuthenticatorInterceptorInterfaces;
import com.gallavio.sapisync.sapi.NetworkLogInterceptor;
import com.gallavio.sync.LogoutTrigger;
import com.gallavio.util.Log;

import auth.Credentials;

import app.http.SessionClient;
import app.http.SessionProvider;
import app.http.SessionStore;

import okhttp3.CookieJar;

import eventbus.GlobalEventBus;

public class SapiClientFactory extends ClientSupport {
    private static volatile SessionProvider sharedClient;

    /**
     * The creds parameter is auth.Credentials, which decides the authentication scheme.
     * createPrefs builds the separate app.http.Credentials carrying device id and user agent.
     */
    private static SessionProvider buildClient(
            Credentials creds,
            Configuration configuration,
            Customization customization,
            Context appContext) {
        final okhttp3.Interceptor authenticator =
                buildAuthInterceptor(creds, customization, configuration, appContext
        );

        SessionProvider client =
            new SessionClient(
                    authenticator,
                    configuration.getClientId(),
                    buildCookieBridge(appContext),
                    createPrefs(configuration),
                    createCache(configuration),
                    new RoamingInterceptor(configuration),
                    CertificateTransparencyProvider
                        .createInterceptor(customization))
                .setAuthInterceptor(new NetworkLogInterceptor());

       return client;
    }

    private static okhttp3.Interceptor buildAuthInterceptor(
            Credentials creds,
            final Customization customization,
            final Configuration configuration,
            Context appContext) {
        final okhttp3.Interceptor authenticator;

        // Token-based credentials are tested first, so credentials that pass both checks get the
        // token interceptor.
        if (creds.isTokenBased())
            authenticator = AuthenticatorInterceptorFactory.createTokenInterceptor(
                    creds,
                    buildAuthenticator(configuration)
            );
        else if (creds.isBasicAuth())
            authenticator = AuthenticatorInterceptorFactory.createBasicInterceptor(
                    creds,
                    buildAuthenticator(configuration)
            );
        else
            throw new IllegalArgumentException("Invalid CredentialsProvider");

        return authenticator;
    }

    private static AuthenticatorInterceptorInterfaces buildAuthenticator(
            Configuration configuration
    ) {
        // The validation key lives in the ValidationKeyStore singleton, so every client built here
        // reads and writes the same stored value.
        AuthenticatorInterceptorInterfaces.KeyValueStore keyValueStore =
            new AuthenticatorInterceptorInterfaces.KeyValueStore() {
                @Override
                public String read() {
                    return ValidationKeyStore.getInstance()
                                            .getValidationKey();
                }

                @Override
                public void write(String value) {
                    ValidationKeyStore.getInstance()
                                      .setValidationKey(value);
                }
            };

        // Forwards the interceptor's log calls to Log unchanged. The lambdas only build the
        // message if the level is enabled.
        AuthenticatorInterceptorInterfaces.Logger logger =
            new AuthenticatorInterceptorInterfaces.Logger() {
                @Override
                public void trace(String tag, String message) {
                    Log.trace(tag, () -> verboseMessage(message));
                }

                @Override
                public void warn(String tag, String message) {
                    Log.warn(tag, () -> warningMessage(message));
                }

                @Override
                public void error(String tag, String message, Throwable error) {
                    Log.error(tag, () -> errorMessage(message), error);
                }

                @Override
                public void info(String tag, String message) {
                    Log.info(tag, () -> infoMessage(message));
                }

                @Override
                public void debug(String tag, String message) {
                    Log.debug(tag, () -> debugMessage(message));
                }

                // Each helper returns the message unchanged and only gives the lambdas above a
                // named call.
                private static String verboseMessage(String message) {
                    return message;
                }

                private static String warningMessage(String message) {
                    return message;
                }

                private static String errorMessage(String message) {
                    return message;
                }

                private static String infoMessage(String message) {
                    return message;
                }

                private static String debugMessage(String message) {
                    return message;
                }
            };

        // configuration::getSyncServer is invoked each time the interceptor asks for the server,
        // so it sees the configuration's current value rather than one captured here.
        return new AuthenticatorInterceptorInterfaces(
            configuration::getSyncServer,
            SapiClientFactory::onLogout,
            keyValueStore,
            logger,
            e -> onHttpError(e));
    }

    /**
     * Going through CookieJarAdapter lets session code clear the cookies, since
     * PersistentCookieJar is a ClearableCookieJar.
     */
    private static SessionStore buildCookieBridge(Context appContext) {
        return CookieJarAdapter.adapt(createCookieJar(appContext));
    }

    /**
     * Cookies are held in memory by SetCookieCache and written through SharedPrefsCookiePersistor,
     * from which PersistentCookieJar reloads them on a later start.
     */
    private static CookieJar createCookieJar(Context appContext) {
        CookieJar jar = new PersistentCookieJar(
                new SetCookieCache(),
                new SharedPrefsCookiePersistor(appContext));
        return jar;
    }

    public static SessionProvider getClient(
            Credentials creds,
            Configuration configuration,
            Customization customization, 
            Context appContext) {
        // Uses the same double-checked locking as MediaSetManagerFactory, on the same
        // SessionClient.class lock; only the first successful call uses the arguments.
        if (sharedClient == null) {
            synchronized (SessionClient.class) {
                if (sharedClient == null) {
                    sharedClient = buildClient(
                            creds,
                            configuration,
                            customization,
                            appContext
                    );
                }
            }
        }

        return sharedClient;
    }

    /**
     * Leaves logout handling to whichever GlobalEventBus subscribers listen for LogoutTrigger.
     */
    private static void onLogout(
            AuthenticatorInterceptorInterfaces.LogoutHandler.Cause cause) {
       GlobalEventBus.post(new LogoutTrigger(cause));
    }

    /**
     * Delegates to whatever handler HttpErrorHandler.Companion returns at the time of the error.
     */
    private static void onHttpError(HttpErrorException e) {
        HttpErrorHandler.Companion.getHandler()
                        .handle(e);
    }
}
