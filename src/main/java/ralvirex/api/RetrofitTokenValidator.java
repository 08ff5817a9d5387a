/*
 * Implements TokenValidator over Retrofit. The constructor builds a service interface on the given
 * OkHttpClient and base URL, with Gson parsing bodies and the RxJava2 adapter returning Singles.
 * validateTokens wraps both tokens in a request body and returns the service call.
 */
package ralvirex.api;

import com.gallavio.media.model.Item;
import com.gallavio.media.sapi.MediaItemDeserializer;
import com.gallavio.ralvirex.model.RalviRexValidateRequest;
import com.gallavio.ralvirex.model.ValidateTokens;
import com.gallavio.ralvirex.sapi.RalviRexSapi;
import com.gallavio.sapi.BaseApiWrapper;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.reactivex.Single;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitTokenValidator implements TokenValidator {
    private final RalviRexSapi sapi;

    public RetrofitTokenValidator(OkHttpClient okHttpClient, String baseUrl) {
        GsonBuilder gsonBuilder = new GsonBuilder();
        // Item values in responses are parsed by MediaItemDeserializer; other types use Gson
        // defaults.
        gsonBuilder.registerTypeAdapter(Item.class, new MediaItemDeserializer());
        Gson gson = gsonBuilder.create();

        sapi = new Retrofit.Builder()
                .baseUrl(normalizeBaseUrl(baseUrl))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(okHttpClient)
                .build()
                .create(RalviRexSapi.class);
    }

    /**
     * Retrofit rejects a base URL whose path lacks a trailing slash, so one is appended. For
     * example, "api/v2" becomes "api/v2/", and a value already ending in a slash is kept.
     */
    private String normalizeBaseUrl(String baseUrl) {
        return baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
    }

    @Override
    public Single<BaseApiWrapper<ValidateTokens>> validateTokens(String accessToken, String idToken) {
        RalviRexValidateRequest ralviRexValidateRequest = RalviRexValidateRequest.from(accessToken, idToken);
        BaseApiWrapper<RalviRexValidateRequest> request = new BaseApiWrapper<>(ralviRexValidateRequest, null);
        // With the RxJava2 adapter, the HTTP call is made when the Single is subscribed, not here.
        return sapi.validate(request);
    }
}
