/*
 * Creates Retrofit service proxies for a base URL looked up on each call or for a caller-given
 * URL, with Gson decoding Item through MediaItemDeserializer, RxJava2 call adapters and the
 * provider's current OkHttp client. createService reads the server URL and delegates to
 * createServiceForUrl, where all assembly happens.
 */
package app.http;

import com.gallavio.media.model.Item;
import com.gallavio.media.sapi.MediaItemDeserializer;
import com.gallavio.sapi.network.interceptor.AuthenticatorInterceptorInterfaces;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import app.network.NullableResponseConverterFactory;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Retrofit-based implementation of {@link ServiceFactory}.
 */
public class RetrofitServiceFactory implements ServiceFactory {

    /**
     * Asked for the URL on every createService call, so a changed server URL applies to services
     * created afterwards.
     */
    private final AuthenticatorInterceptorInterfaces.ServerUrlProvider baseUrlSupplier;
    private final HttpClientProvider clientProvider;

    public RetrofitServiceFactory(final String baseUrl, HttpClientProvider clientProvider) {
        // Wraps the fixed URL as a provider that always returns it.
        this(() -> baseUrl, clientProvider);
    }

    public RetrofitServiceFactory(AuthenticatorInterceptorInterfaces.ServerUrlProvider baseUrlSupplier, HttpClientProvider clientProvider) {
        this.baseUrlSupplier = baseUrlSupplier;
        this.clientProvider = clientProvider;
    }

    private String appendSlash(String url) {
        // Retrofit rejects base URLs without a trailing slash; "x/v1" becomes "x/v1/".
        return url.endsWith("/") ? url : url + "/";
    }

    @Override
    public <T> T createService(Class<T> serviceClass) {
        return createServiceForUrl(serviceClass, baseUrlSupplier.getServerUrl());
    }

    @Override
    public <T> T createServiceForUrl(Class<T> serviceClass, String serviceUrl) {
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(Item.class, new MediaItemDeserializer());
        Gson gson = builder.create();
        // The nullable-response converter is consulted before Gson; the client is captured now, so
        // the service keeps this client even if the session client is later rebuilt.
        return new Retrofit.Builder()
                .baseUrl(appendSlash(serviceUrl))
                .addConverterFactory(NullableResponseConverterFactory.DEFAULT.create())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(clientProvider.getClient())
                .build()
                .create(serviceClass);
    }
}
