/*
 * Supplies the OkHttp client that RetrofitServiceFactory attaches to its services.
 */
package app.http;

import okhttp3.OkHttpClient;

public interface HttpClientProvider {
    OkHttpClient getClient();
}
