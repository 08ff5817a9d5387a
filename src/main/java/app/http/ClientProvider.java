/*
 * Supplies the OkHttp client that RetrofitServiceBuilder attaches to its services.
 */
package app.http;

import okhttp3.OkHttpClient;

public interface ClientProvider {
    OkHttpClient getClient();
}
