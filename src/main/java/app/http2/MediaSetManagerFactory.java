/*
 * Provides one process-wide SessionProvider. It is a DefaultSessionClient built from the
 * configuration's client id, device credentials, disk cache, a roaming interceptor, a
 * certificate-transparency interceptor and a network-log interceptor.
 */
package app.http2;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.CertificateTransparencyProvider;
import com.gallavio.client.customization.Customization;
import com.gallavio.sapisync.sapi.NetworkLogInterceptor;

import app.http.DefaultSessionClient;
import app.http.SessionClient;
import app.http.SessionProvider;

public class MediaSetManagerFactory 
        extends ClientSupport {
    private static volatile SessionProvider sharedManager;

    private static SessionProvider createManager(
            Configuration configuration,
            Customization customization) {
        return
            new DefaultSessionClient(
                    configuration.getClientId(),
                    createPrefs(configuration),
                    createCache(configuration),
                    new RoamingInterceptor(configuration),
                    CertificateTransparencyProvider
                        .createInterceptor(customization))
                .setAuthInterceptor(new NetworkLogInterceptor());

    }

    public static SessionProvider getManager(
            Configuration configuration,
            Customization customization) {
        // Double-checked locking on the volatile field builds the client once. The arguments only
        // matter on the first call; later calls return the same instance. The lock is
        // SessionClient.class, the same one SapiClientFactory uses, so first builds in the two
        // factories serialize against each other.
        if (sharedManager == null) {
            synchronized (SessionClient.class) {
                if (sharedManager == null) {
                    sharedManager = createManager(
                            configuration,
                            customization
                    );
                }
            }
        }

        return sharedManager;
    }
}
