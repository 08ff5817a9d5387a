package androidhttp;

import com.gallavio.client.controller.Controller;
import com.gallavio.http.HttpRequest;

import java.io.IOException;

import network.OkHttp3ConnectionAdapter;
import requests.RequestFactory;

/**
 * The Android RequestFactory set into HttpRequestFactory at start: OkHttp requests with the
 * controller's configuration and customization. The method is set through setContentType.
 */
public class AndroidRequestFactory implements RequestFactory {

    private HttpRequest createRequest(String method) throws IOException {
        Controller controller = Controller.getInstance();
        HttpRequest request = OkHttp3ConnectionAdapter.createHttp(controller.getConfiguration(), controller.getCustomization());
        request.setContentType(method);
        return request;
    }

    @Override
    public HttpRequest createGetRequest() throws IOException {
        return createRequest("GET");
    }

    @Override
    public HttpRequest createPutRequest() throws IOException {
        return createRequest("PUT");
    }

    @Override
    public HttpRequest createDeleteRequest() throws IOException {
        return createRequest("DELETE");
    }
}
