/*
 * Session client that puts one extra interceptor at the head of the chain by overriding the
 * builder hook, and exposes the client through HttpClientProvider.
 */
package app.http;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

/**
 * HTTP client and session manager that adds an extra interceptor.
 */
public class SessionClient extends BaseSessionClient implements HttpClientProvider {
    private final Interceptor extraInterceptor;

    public SessionClient(Interceptor extraInterceptor, String userAgent, SessionStore sessionStore,
                         Credentials credentials, CacheConfig cacheConfig, Interceptor requestInterceptor,
                         Interceptor networkInterceptor) {
        // userAgent is passed as the client name, which the base class hands to its user-agent
        // interceptor.
        super(userAgent, credentials, sessionStore, cacheConfig, requestInterceptor, networkInterceptor);
        this.extraInterceptor = extraInterceptor;
    }

    @Override
    protected OkHttpClient.Builder buildClientBuilder() {
        // Added before the base class adds its own interceptors, so it runs first on each request.
        return super.buildClientBuilder().addInterceptor(extraInterceptor);
    }
}
