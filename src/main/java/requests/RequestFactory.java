package requests;

import com.gallavio.http.HttpRequest;

import java.io.IOException;

/**
 * Creates the platform's HttpRequests for HttpRequestFactory, one new request per call.
 */
public interface RequestFactory {

    HttpRequest createGetRequest() throws IOException;

    HttpRequest createPutRequest() throws IOException;

    HttpRequest createDeleteRequest() throws IOException;
}
