/*
 * Creates Retrofit service proxies for a caller-given URL, each with its own Gson that decodes
 * Item through MediaItemDeserializer, RxJava2 call adapters, and the provider's OkHttp client at
 * creation time.
 */
package app.http;

import com.gallavio.media.model.Item;
import com.gallavio.media.sapi.MediaItemDeserializer;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import app.network.NullableResponseConverterFactory;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Retrofit-based implementation of {@link ServiceBuilder}.
 */
public class RetrofitServiceBuilder implements ServiceBuilder {

    private final ClientProvider clientProvider;

    public RetrofitServiceBuilder(String baseUrl, ClientProvider clientProvider) {
        this.clientProvider = clientProvider;
    }

    private String appendSlash(String url) {
        // Retrofit requires a base URL ending in a slash; "x/api" becomes "x/api/", while "x/api/"
        // is kept.
        return url.endsWith("/") ? url : url + "/";
    }

    @Override
    public <T> T createServiceForUrl(Class<T> serviceClass, String serviceUrl) {
        // A new Gson and Retrofit are built on each call, so services share nothing but the
        // client.
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(Item.class, new MediaItemDeserializer());
        Gson gson = builder.create();
        // Retrofit tries converters in order, so the nullable-response converter is asked first
        // and Gson gets only the types it declines; the client is captured now, so a later client
        // replacement does not reach this service.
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
