/*
 * Builds and holds one OkHttp client whose chain carries request, credential, request-id and
 * user-agent interceptors, and adds or removes an optional auth interceptor for a seven-day
 * window. getClient builds the client on first use, starting from the overridable
 * buildClientBuilder hook. setEnabled and isEnabled replace the client with rebuilt copies that
 * add or strip the auth interceptor. setAuthInterceptor must run before setEnabled has any effect.
 */
package app.http;

import com.gallavio.sapi.network.interceptor.CredentialsInterceptor;
import com.gallavio.sapi.network.interceptor.RequestIdInterceptor;
import com.gallavio.sapi.network.interceptor.UserAgentInterceptor;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import codec.Base64Codec;
import okhttp3.Cache;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.ConnectionSpec;

/**
 * HTTP Client and session manager.
 */
public abstract class BaseSessionClient implements SessionProvider {

    /**
     * Static, so client creation and replacement are serialized across every instance, not per
     * instance.
     */
    private static final Object sessionLock = new Object();

    private final String clientName;
    private final Credentials credentials;
    private final SessionStore store;
    private final CacheConfig cache;
    /**
     * Null until getClient first builds it; afterwards only replaced as a whole when the auth
     * interceptor is added or removed.
     */
    private OkHttpClient sessionClient;
    private Interceptor authInterceptor;
    private Interceptor requestInterceptor;
    private Interceptor networkInterceptor;
    private boolean enabled;
    /**
     * Wall-clock millis of the last enabling; the seven-day expiry in isEnabled is measured from
     * here.
     */
    private long enabledAtTime = 0L;

    public BaseSessionClient(String clientName, Credentials credentials, SessionStore store,
                             CacheConfig cache, Interceptor requestInterceptor, Interceptor networkInterceptor) {
        this.clientName = clientName;
        this.credentials = credentials;
        this.store = store;
        this.cache = cache;
        this.requestInterceptor = requestInterceptor;
        this.networkInterceptor = networkInterceptor;
    }

    private void rebuild(Interceptor interceptor) {
        // Derives from the current client, so its interceptors and settings carry over and the new
        // interceptor is appended last among the application interceptors.
        setClient(getClient().newBuilder().addInterceptor(interceptor).build());
    }

    private String base64Encode(String text) {
        try {
            // Encodes the UTF-8 bytes; any exception from the codec yields null, which then
            // reaches the credentials interceptor as the password.
            return Base64Codec.encode(text.getBytes(StandardCharsets.UTF_8), false);
        } catch (Exception e) {
            return null;
        }
    }

    private OkHttpClient buildClient() {
        // The subclass hook runs first, so interceptors it adds sit ahead of these; OkHttp runs
        // application interceptors in the order they were added.
        OkHttpClient.Builder builder = buildClientBuilder();
        builder.addInterceptor(requestInterceptor);
        // Credentials are read once, here, when the client is built.
        builder.addInterceptor(createCredentialsInterceptor());
        builder.addInterceptor(new RequestIdInterceptor());
        builder.addInterceptor(new UserAgentInterceptor(clientName));
        // Optional; network interceptors run only for requests that reach the network, so cached
        // responses skip them.
        if (this.networkInterceptor != null) builder.addNetworkInterceptor(networkInterceptor);
        return builder.build();
    }

    private CredentialsInterceptor createCredentialsInterceptor() {
        final String username = credentials.getUsername();
        final String password = base64Encode(credentials.getPassword());
        return new CredentialsInterceptor(username, password);
    }

    private void setClient(OkHttpClient client) {
        synchronized (sessionLock) {
            this.sessionClient = client;
        }
    }

    private void removeInterceptor(Interceptor interceptor) {
        OkHttpClient.Builder builder = getClient().newBuilder();
        // Removes the first interceptor equal to the given one; if none matches, an identical
        // client is still built and swapped in.
        builder.interceptors().remove(interceptor);
        setClient(builder.build());
    }

    @Override
    public OkHttpClient getClient() {
        // Checked once without the lock for the common path and again inside it, so only one
        // client is built when threads race.
        if (sessionClient == null) {
            synchronized (sessionLock) {
                if (sessionClient == null) sessionClient = buildClient();
            }
        }
        return sessionClient;
    }

    /**
     * Does nothing without an auth interceptor and then just reports isEnabled. Enabling restarts
     * the seven-day window; disabling replaces the shared client, and enabling does so only when
     * the auth interceptor is not already on it.
     */
    @Override
    public boolean setEnabled(boolean value) {
        if (authInterceptor != null) {
            enabled = value;
            if (value) {
                if (!getClient().interceptors().contains(authInterceptor)) rebuild(authInterceptor);
                enabledAtTime = System.currentTimeMillis();
            } else {
                removeInterceptor(authInterceptor);
            }
        }
        return isEnabled();
    }

    @Override
    public boolean isEnabled() {
        // The enabled state expires seven days after it was set.
        if (enabled) {
            long currentTime = System.currentTimeMillis();
            // 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms; with >=, a flag enabled at time 0 expires
            // at exactly 604,800,000.
            if (currentTime - enabledAtTime >= 7 * 24 * 60 * 60 * 1000L) {
                enabled = false;
                // Expiry also strips the auth interceptor, so merely reading isEnabled can replace
                // the shared client.
                removeInterceptor(authInterceptor);
            }
        }
        return enabled;
    }

    @Override
    public SessionStore getStore() {
        return store;
    }

    protected OkHttpClient.Builder buildClientBuilder() {
        // One-minute connect, read and write timeouts; cookies come from the session store, and
        // both TLS and cleartext connections are allowed.
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(1, TimeUnit.MINUTES)
                .readTimeout(1, TimeUnit.MINUTES)
                .writeTimeout(1, TimeUnit.MINUTES)
                .cookieJar(store.getSession())
                .connectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.CLEARTEXT));
        if (cache != null) {
            // A response cache only when a config is given, using its directory and size limit.
            builder = builder.cache(new Cache(cache.getDirectory(), cache.getMaxSize()));
        }
        return builder;
    }

    public BaseSessionClient setAuthInterceptor(Interceptor interceptor) {
        // Only stored; nothing changes on the client until setEnabled(true). Returns this for
        // chaining.
        this.authInterceptor = interceptor;
        return this;
    }
}
