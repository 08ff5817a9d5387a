/*
 * Adapts an OkHttp client taken from a SessionProvider to the HttpRequest interface. Callers set
 * the URL, method and headers, then call execute, setBodyStream or uploadFile, each of which
 * builds an OkHttp request and runs it synchronously through performRequest. The response's
 * headers, status code, message, body stream and length are stored in fields that the getters read
 * afterwards, so an instance holds the state of one request at a time. The fields call and
 * cancelled are volatile so that an abort from another thread is seen by the executing thread, and
 * close releases the body and the header map.
 */
package network;

import android.content.Context;

import app.http.SessionProvider;
import app.http2.MediaSetManagerFactory;
import app.http2.SapiClientFactory;
import util.IoUtils;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.http.HttpRequest;
import com.gallavio.sapi.exceptions.HttpErrorException;
import com.gallavio.util.LogUtils;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

public class OkHttp3ConnectionAdapter implements HttpRequest {

    private final SessionProvider client;
    private Map<String, String> headers;

    /**
     * Assigned just before execution so that abort can cancel the running call; close sets it back
     * to null.
     */
    private volatile Call call;

    /**
     * Headers of the last response; set to null at the start of each request, so getHeader returns
     * null until a response arrives or after a failed request.
     */
    private Headers response;

    private String method = "GET";

    private String url;

    private InputStream inputStream;
    private ResponseBody responseBody;

    /**
     * Starts at -1 and then takes the body's reported length, which OkHttp also gives as -1 when
     * the length is unknown.
     */
    private long contentLength = -1;
    private int responseCode;
    private String responseMessage;
    private volatile boolean cancelled = false;

    private static String describeInterrupted(InterruptedIOException e) {
        return "Request interrupted due to InterruptedIOException: " + e.getMessage();
    }

    private void performRequest(Request.Builder requestBuilder) throws IOException {
        // An abort made before this request starts fails it at once with a SocketException,
        // without sending anything.
        if (cancelled) {
            throw new SocketException("Download cancelled by outside");
        }

        response = null;

        if (headers != null) {
            for (String name : headers.keySet()) {
                String value = headers.get(name);
                // OkHttp sets Content-Length from the request body itself, so a value put in the
                // header map is not copied onto the request.
                if (!"Content-Length".equals(name)) {
                    requestBuilder.header(name, value);
                }
            }
        }

        try {
            LogUtils.trace("OkHttp3ConnectionAdapter", OkHttp3ConnectionAdapter::executingMessage);
            call = client.getClient().newCall(requestBuilder.build());
            // An abort that arrived after the check above but before the call existed.
            if (cancelled) {
                call.cancel();
            }
            // Executes the call synchronously via the Firebase Performance OkHttp wrapper; a call
            // cancelled by abort fails here with an IOException.
            Response rs = FirebasePerfOkHttpClient.execute(call);
            if (rs != null) {
                response = rs.headers();
                responseCode = rs.code();
                responseMessage = rs.message();

                responseBody = rs.body();
                if (responseBody != null) {
                    // The body stream is handed to callers through getInputStream and stays open
                    // until close.
                    inputStream = responseBody.byteStream();
                    contentLength = responseBody.contentLength();
                }
            }
        } catch (InterruptedIOException e) {
            LogUtils.debug("OkHttp3ConnectionAdapter", () -> describeInterrupted(e));
            throw e;
        } catch (IOException e) {
            // An HttpErrorException with code 308 is rethrown without logging; every other
            // IOException is logged at info level and then rethrown.
            if (!(e instanceof HttpErrorException) || ((HttpErrorException) e).getCode() != 308) {
                LogUtils.info("OkHttp3ConnectionAdapter", OkHttp3ConnectionAdapter::ioFailureMessage, e);
            }
            throw e;
        } catch (Exception e) {
            LogUtils.error("OkHttp3ConnectionAdapter", OkHttp3ConnectionAdapter::wrapMessage, e);
            // Non-IO exceptions are converted so that callers only see IOException, carrying the
            // original's toString as its message.
            throw new IOException(e.toString());
        } finally {
            // Clearing the flag in finally limits an abort to the request that was running or
            // about to start; a later request on this instance proceeds normally.
            cancelled = false;
        }
    }

    private static String ioFailureMessage() {
        return "IO Exception while executing request, propagating it";
    }

    private static String wrapMessage() {
        return "Exception while executing request, wrapping it into IO exception";
    }

    /**
     * Wraps a caller stream as a request body. writeTo may run more than once for the same
     * request, so each write rewinds the stream when mark is supported and logs once the read
     * count passes one.
     */
    private static RequestBody createStreamBody(MediaType contentType, InputStream stream, long length) {
        return new RequestBody() {

            private int readCount = 0;

            private String readMoreMessage() {
                return "SAPI STREAM IS GOING TO BE READ MORE TIMES: " + readCount;
            }

            @Override
            public MediaType contentType() {
                return contentType;
            }

            @Override
            public long contentLength() {
                // A negative length is reported as -1, which OkHttp treats as unknown length.
                if (length >= 0) {
                    return length;
                } else {
                    return -1;
                }
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                Source source = null;
                try {
                    readCount++;
                    if (readCount > 1) {
                        LogUtils.info("OkHttp3ConnectionAdapter", () -> readMoreMessage());
                    }

                    // reset rewinds to the caller's mark; for streams without mark support a
                    // repeated write continues from the current position.
                    if (stream.markSupported()) {
                        stream.reset();
                    }
                    source = Okio.source(stream);
                    sink.writeAll(source);
                } finally {
                    // Closing the Okio source also closes the caller's stream it wraps.
                    IoUtils.closeQuietly(source);
                }
            }

        };
    }

    private static String closeMessage() {
        return "enter close";
    }

    private static String bodyClosedMessage() {
        return "responseBody.close() called";
    }

    private static String executingMessage() {
        return "Executing request";
    }

    /**
     * Instances come only from the static factories, which differ only in how the SessionProvider
     * is obtained.
     */
    private OkHttp3ConnectionAdapter(SessionProvider client) {
        this.client = client;
    }

    public static HttpRequest createSapiHttp(Configuration config, Customization customization) {
        SessionProvider client = MediaSetManagerFactory.getManager(config, customization);
        return new OkHttp3ConnectionAdapter(client);
    }

    public static HttpRequest createWithContext(Context c, Configuration config, Customization customization) {
        // Builds the client from the configuration's credentials handler and the given Android
        // Context, whereas the other two factories look up a manager from the configuration and
        // customization alone.
        SessionProvider client = SapiClientFactory.getClient(config.createCredentialsHandler(), config, customization, c);
        return new OkHttp3ConnectionAdapter(client);
    }

    public static HttpRequest createHttp(Configuration config, Customization customization) {
        SessionProvider client = MediaSetManagerFactory.getManager(config, customization);
        return new OkHttp3ConnectionAdapter(client);
    }

    public boolean setRetryEnabled(boolean enabled) {
        return client.setEnabled(enabled);
    }

    @Override
    public long getContentLength() {
        return contentLength;
    }

    @Override
    public String getHeader(String name) {
        if (response != null) {
            return response.get(name);
        } else {
            return null;
        }
    }

    @Override
    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public void close() throws IOException {
        LogUtils.debug("OkHttp3ConnectionAdapter", OkHttp3ConnectionAdapter::closeMessage);

        // Clearing the map stops headers set for one request from carrying over; without close
        // they are sent again with the next request.
        if (null != headers) {
            headers.clear();
            headers = null;
        }

        // close does not cancel a running call; it only drops the reference and resets the abort
        // flag.
        cancelled = false;
        call = null;

        if (inputStream != null) {
            // The byte stream is closed before the ResponseBody it came from.
            inputStream.close();
            inputStream = null;
        }

        if (responseBody != null) {
            responseBody.close();
            responseBody = null;
            LogUtils.debug("OkHttp3ConnectionAdapter", OkHttp3ConnectionAdapter::bodyClosedMessage);
        }
    }

    @Override
    public void uploadFile(File file, long size, String parameterName, String contentType) throws IOException {

        if (file != null) {
            Headers contentDispositionHeader = Headers
                    .of("Content-Disposition",
                            "form-data; name=\"" + parameterName + "\"; " + "filename=\"" + file.getName() + "\"");

            // MediaType.parse returns null for a malformed content type, in which case the part is
            // sent without a Content-Type.
            RequestBody fileBody = RequestBody.create(MediaType.parse(contentType), file);

            MultipartBody multipart = new MultipartBody.Builder().setType(MultipartBody.FORM).addPart(contentDispositionHeader, fileBody).build();

            // Uploads always use POST whatever method was set through setContentType; a null file
            // sends nothing and leaves the previous response state as it was.
            performRequest(new Request.Builder().url(url).post(multipart));
        }
    }

    @Override
    public void setHeader(String name, String value) {
        if (headers == null) {
            headers = new HashMap<String, String>();
        }
        headers.put(name, value);
    }

    @Override
    public void execute() throws IOException {
        // Sends the request with no body stream, so a POST goes out with an empty body and any
        // other method as a bare request.
        setBodyStream(null, 0);
    }

    @Override
    public void setBodyStream(InputStream stream, long contentLength) throws IOException {
        String mimeType = null;

        if (headers != null) {
            mimeType = headers.get("Content-Type");
        }

        // This Content-Type is used only to type a streamed POST body.
        if (mimeType == null) {
            // if no Content-Type was set by the user we use binary/octet-stream
            mimeType = "binary/octet-stream";
        }

        Request.Builder requestBuilder;
        if ("POST".equals(method)) {
            RequestBody body;
            // POST
            if (stream != null) {
                body = createStreamBody(MediaType.parse(mimeType), stream, contentLength);
            } else {
                // A zero-length byte array with a null media type gives an empty body, since post
                // requires a non-null body.
                body = RequestBody.create(null, new byte[0]);
            }
            requestBuilder = new Request.Builder().url(url).post(body);
        } else {
            // GET or other
            requestBuilder = new Request.Builder().url(url);
        }
        performRequest(requestBuilder);
    }

    @Override
    public void setContentType(String method) {
        // The stored value is the request method that setBodyStream and the request builders
        // compare with "POST".
        this.method = method;
    }

    @Override
    public InputStream getInputStream() {
        return inputStream;
    }

    @Override
    public void abort() {
        // A repeated abort before the flag is cleared has no further effect.
        if (cancelled) {
            return;
        }
        cancelled = true;
        // Reading the field once into a local means a concurrent close that sets call to null
        // between the check and cancel cannot cause a NullPointerException.
        Call c = call;
        if (c != null) {
            c.cancel();
        }
    }

    @Override
    public void reset() {
        // Clears the client's store, not this adapter's request state.
        client.getStore().clear();
    }

    @Override
    public int getStatusCode() {
        return responseCode;
    }

    @Override
    public String getResponseText() {
        return responseMessage;
    }

    public boolean isConnected() {
        return client.isEnabled();
    }
}
