/*
 * OkHttp interceptor that checks for roaming before each call. While roaming, it logs the state
 * and refreshes the network status observer. If the configured roaming saver status is 2, it
 * refuses the call by throwing before the request reaches the rest of the chain; otherwise the
 * request proceeds unchanged.
 */
package app.http2

import app.connectivity.NetworkStatusObserver
import com.gallavio.client.configuration.Configuration
import com.gallavio.http.HttpConnectionForbiddenWhileRoamingException
import com.gallavio.util.Log
import network.ConnectivityChecker
import okhttp3.Interceptor
import okhttp3.Response

class RoamingInterceptor(
        private val configuration: Configuration,
        private val networkStatus: ConnectivityChecker,
        private val networkStatusObserver: NetworkStatusObserver
) : Interceptor {

    /**
     * Builds a new ConnectivityChecker and uses the shared NetworkStatusObserver instance; the
     * primary constructor lets callers supply their own.
     */
    constructor(configuration: Configuration) : this(
            configuration,
            ConnectivityChecker(),
            NetworkStatusObserver.getInstance()
    )

    override fun intercept(chain: Interceptor.Chain): Response {
        if (networkStatus.isRoaming()) {
            Log.info(
                    "NetworkInterceptor",
                    { "Connection is under roaming" }
            )
            // Runs before the status check, so the observer is refreshed even when the call is
            // then refused.
            networkStatusObserver.refresh()
            if (configuration.roamingSaverStatus == 2) {
                /*
                 * Connection is forbidden
                 */
                throw HttpConnectionForbiddenWhileRoamingException()
            }
        }
        return chain.proceed(chain.request())
    }

}
