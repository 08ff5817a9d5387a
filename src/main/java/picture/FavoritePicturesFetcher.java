/*
 * Fetches favourite-picture metadata synchronously through a Retrofit service and unwraps the data
 * field of the API wrapper.
 */
package picture;

import com.gallavio.media.model.MetadataResponse;
import com.gallavio.media.sapi.PictureClientSapi;
import com.gallavio.sapi.BaseApiWrapper;

import java.io.IOException;

import app.http.ServiceFactory;

import retrofit2.Call;
import retrofit2.Response;

public class FavoritePicturesFetcher {

    private final PictureClientSapi api;

    public FavoritePicturesFetcher(ServiceFactory client) {
        api = client.createService(PictureClientSapi.class);
    }

    public MetadataResponse fetchFavoritePictures() {
        Call<BaseApiWrapper<MetadataResponse>> call = api.getMetadataFavoritePictures();

        try {
            Response<BaseApiWrapper<MetadataResponse>> res = call.execute();

            // A null body, as Retrofit gives for a non-2xx response, and an IOException both yield
            // an empty MetadataResponse, so callers get null from here only if getData returns
            // null.
            if (res.body() != null) {
                return res.body().getData();
            } else {

                return new MetadataResponse();
            }
        } catch (IOException e) {
            return new MetadataResponse();
        }
    }

}
