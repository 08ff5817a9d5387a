/*
 * Session client without cookie persistence: the NoOpSessionStore it passes gives the built client
 * a cookie jar that neither stores nor sends cookies.
 */
package app.http;

import okhttp3.Interceptor;

/**
 * HTTP Client and session manager.
 */
public class DefaultSessionClient extends BaseSessionClient implements ClientProvider {

    public DefaultSessionClient(String clientName, Credentials credentials, CacheConfig cacheConfig,
                                Interceptor requestInterceptor, Interceptor networkInterceptor) {
        super(clientName, credentials, new NoOpSessionStore(), cacheConfig, requestInterceptor, networkInterceptor);
    }
}
