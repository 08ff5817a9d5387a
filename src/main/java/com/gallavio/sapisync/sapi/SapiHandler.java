/*
 * Builds SAPI URLs from the host of the configured sync URL and sends each call through a new
 * request from the app's HTTP client. Each answer is read fully into memory before the request is
 * closed. query serializes an optional JSON body and parses the answer, requestBytes returns the
 * raw bytes, and uploadFile sends a file as multipart. All three build their URL with buildUrl and
 * their request with createRequest, and they turn refused statuses into specific exceptions
 * through refused. The optional ProgressListener is the handler's only mutable state, and only the
 * JSON-body path of send reads it.
 */
package com.gallavio.sapisync.sapi;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.http.HttpRequest;
import org.json.JSONException;
import org.json.JSONObject;
import com.gallavio.sapi.exceptions.HttpErrorException;
import com.gallavio.sapi.exceptions.NotAuthorizedCallException;
import com.gallavio.sapi.exceptions.NotSupportedCallException;
import com.gallavio.sapi.exceptions.PaymentRequiredException;
import com.gallavio.sapi.exceptions.ServiceUnavailableException;
import com.gallavio.sapi.network.interceptor.AuthenticatorInterceptorFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import auth.Credentials;
import network.OkHttp3ConnectionAdapter;

/**
 * Calls the server's SAPI: {server}/sapi/{resource}?action={action}&{params}, with an optional JSON
 * body, and returns the JSON (or the raw bytes) of the answer, through the app's authenticated HTTP
 * client. Each call carries the credentials the handler was given (the stored ones, or those of a
 * sign-up check).
 */
public class SapiHandler {

    /** Progress of a request body being sent. */
    public interface ProgressListener {
        void onTotalSize(long total);

        void onProgress(long sent);

        void onComplete();
    }

    /** Marks a task that runs SAPI calls through a handler; it hears the progress of its transfer. */
    public interface Callback {
        void setProgress(long total);

        void onProgress(long sent);

        void onComplete();
    }

    /** The item a call refers to is not on the server. */
    public static class ItemNotFoundException extends Exception {
        public ItemNotFoundException() {
            super("Item not found");
        }
    }

    private final Configuration configuration;
    private final Credentials credentials;
    /**
     * Set at any time and read on each send, so a listener installed for one upload also hears
     * every later call that has a body, until it is replaced.
     */
    private ProgressListener progressListener;

    public SapiHandler(Configuration configuration, Credentials credentials) {
        this.configuration = configuration;
        this.credentials = credentials;
    }

    public void setProgressListener(ProgressListener listener) {
        this.progressListener = listener;
    }

    /**
     * The server part (scheme, host and port) of the configured sync URL, followed by /sapi/.
     */
    private String getSapiUrl() throws IOException {
        // Only the scheme, host and port of the sync URL are kept; its path and query are dropped.
        URL url = new URL(configuration.getSyncUrl());
        String server = url.getProtocol() + "://" + url.getHost() + (url.getPort() == -1 ? "" : ":" + url.getPort());
        return server + "/sapi/";
    }

    /**
     * With resource "label", action "get" and params ["id=5", "limit=10"], the result is
     * .../sapi/label?action=get&id=5&limit=10. Params are appended exactly as given, so callers
     * must pass them already escaped.
     */
    private String buildUrl(String resource, String action, Vector params) throws IOException {
        StringBuilder url = new StringBuilder(getSapiUrl()).append(resource).append("?action=").append(action);
        if (params != null) {
            for (Object param : params) {
                url.append('&').append(param);
            }
        }
        return url.toString();
    }

    private HttpRequest createRequest() throws IOException {
        HttpRequest request = OkHttp3ConnectionAdapter.createWithContext(configuration.getContext(), configuration,
                Controller.getInstance().getCustomization());
        // Only basic or OAuth credentials add an Authorization header here; for any other kind the
        // request carries none from this method.
        if (credentials.isBasic() || credentials.isOAuth()) {
            request.setHeader("Authorization", AuthenticatorInterceptorFactory.authorization(credentials));
        }
        return request;
    }

    private byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A null stream yields an empty array, which toJson turns into a null answer.
        if (in != null) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
        return out.toByteArray();
    }

    /**
     * The app's HTTP client raises every answer that is no success as an HttpErrorException; the
     * statuses that have their own exception get it.
     */
    private static HttpErrorException refused(HttpErrorException e, String url) {
        // Only 401, 402, 404 and 503 are mapped. For example, 401 on a URL becomes
        // NotAuthorizedCallException("Not authorized: " + url), while 500 rethrows the original
        // exception. The mapped types are returned as HttpErrorException, so callers catching that
        // type still catch them.
        switch (e.getCode()) {
            case 401:
                return new NotAuthorizedCallException("Not authorized: " + url);
            case 402:
                return new PaymentRequiredException("Payment required: " + url);
            case 404:
                return new NotSupportedCallException("Not supported: " + url);
            case 503:
                return new ServiceUnavailableException("Service unavailable: " + url);
            default:
                return e;
        }
    }

    private byte[] send(String url, Hashtable headers, byte[] body, String method) throws IOException {
        HttpRequest request = createRequest();
        try {
            request.setUrl(url);
            // The HTTP method string is handed to the request through setContentType.
            request.setContentType(method);
            // Extra headers are set before the body's Content-Type, so a caller-supplied
            // Content-Type is replaced whenever a body is sent.
            if (headers != null) {
                Enumeration keys = headers.keys();
                while (keys.hasMoreElements()) {
                    Object name = keys.nextElement();
                    request.setHeader(name.toString(), String.valueOf(headers.get(name)));
                }
            }
            // With a body, setBodyStream sends the request and execute is not called; without one,
            // execute sends it. Either way the answer is then read through getInputStream.
            if (body != null) {
                request.setHeader("Content-Type", "application/json");
                // Progress is reported in one step: the total first, then the full length and
                // completion once setBodyStream returns, so a listener never sees intermediate
                // counts.
                if (progressListener != null) {
                    progressListener.onTotalSize(body.length);
                }
                request.setBodyStream(new ByteArrayInputStream(body), body.length);
                if (progressListener != null) {
                    progressListener.onProgress(body.length);
                    progressListener.onComplete();
                }
            } else {
                request.execute();
            }
            // Reading the whole answer into a byte array here is what lets it outlive the close in
            // the finally block.
            return readAll(request.getInputStream());
        } catch (HttpErrorException e) {
            throw refused(e, url);
        } finally {
            request.close();
        }
    }

    private JSONObject toJson(byte[] response) throws JSONException {
        // An empty answer gives null rather than a parse error; a non-empty answer that is not a
        // JSON object throws JSONException.
        if (response.length == 0) {
            return null;
        }
        return new JSONObject(new String(response, StandardCharsets.UTF_8));
    }

    /**
     * Sends one SAPI call.
     *
     * @param params query parameters, each "name=value"
     * @param headers extra request headers
     * @param body the JSON body, sent when not null
     * @return the JSON answer, or null when it is empty
     */
    public JSONObject query(String resource, String action, Vector params, Hashtable headers,
                            JSONObject body, String method) throws IOException, JSONException {
        // The body is serialized as UTF-8 JSON text; a null body takes the bodiless path of send,
        // so no Content-Type is set.
        byte[] bytes = body == null ? null : body.toString().getBytes(StandardCharsets.UTF_8);
        return toJson(send(buildUrl(resource, action, params), headers, bytes, method));
    }

    /**
     * This method and the five after it forward their arguments unchanged to query.
     */
    public JSONObject request(String resource, String action, Vector params, Hashtable headers,
                              JSONObject body, String method) throws IOException, JSONException {
        return query(resource, action, params, headers, body, method);
    }

    public JSONObject sendRequest(String resource, String action, Vector params, Hashtable headers,
                                  JSONObject body, String method) throws IOException, JSONException {
        return query(resource, action, params, headers, body, method);
    }

    public JSONObject send(String resource, String action, Vector params, Hashtable headers,
                           JSONObject body, String method) throws IOException, JSONException {
        return query(resource, action, params, headers, body, method);
    }

    public JSONObject requestJson(String resource, String action, Vector params, Hashtable headers,
                                  JSONObject body, String method) throws IOException, JSONException {
        return query(resource, action, params, headers, body, method);
    }

    public JSONObject jsonRequest(String resource, String action, Vector params, Hashtable headers,
                                  JSONObject body, String method) throws IOException, JSONException {
        return query(resource, action, params, headers, body, method);
    }

    public JSONObject executeRequest(String resource, String action, Vector params, Hashtable headers,
                                     JSONObject body, String method) throws IOException, JSONException {
        return query(resource, action, params, headers, body, method);
    }

    /**
     * @return the raw answer, e.g. a picture, or the JSON of a SAPI error
     */
    public byte[] requestBytes(String resource, String action, Vector params, String method) throws IOException {
        // The bytes are not parsed, so a SAPI error comes back as JSON bytes that SapiUtil's
        // byte[] helpers can inspect.
        return send(buildUrl(resource, action, params), null, null, method);
    }

    public byte[] binaryRequestWithParams(String resource, String action, Vector params, String method) throws IOException {
        return requestBytes(resource, action, params, method);
    }

    /**
     * Passing null params makes the URL carry only the action.
     */
    public byte[] binaryRequest(String resource, String action, String method) throws IOException {
        return requestBytes(resource, action, null, method);
    }

    /**
     * Sends a file as the multipart part named parameterName.
     */
    public JSONObject uploadFile(String resource, String action, File file, String parameterName,
                                 String contentType, String method) throws IOException, JSONException {
        // The URL, credentials and status mapping match send, but no extra headers are sent and
        // the progress listener is not told anything.
        String url = buildUrl(resource, action, null);
        HttpRequest request = createRequest();
        try {
            request.setUrl(url);
            request.setContentType(method);
            // The file's current length is passed as the part size; the answer is then read and
            // parsed like a query answer.
            request.uploadFile(file, file.length(), parameterName, contentType);
            return toJson(readAll(request.getInputStream()));
        } catch (HttpErrorException e) {
            throw refused(e, url);
        } finally {
            request.close();
        }
    }
}
