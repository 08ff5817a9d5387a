/*
 * OkHttp interceptor that logs each call around chain.proceed: URL, connection and headers before
 * sending, then status, method, URL and headers after. Every line starts with the x-request-id
 * header value, or no-request-id when it is absent, so request and response entries can be
 * matched. URLs pass through dropAllParametersExceptAction and request headers through
 * hideAuthorization before logging. The response is returned unchanged.
 */
package com.gallavio.sapisync.sapi;

import com.gallavio.util.StringUtils;
import com.gallavio.util.LogUtils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import app.http2.RequestFiltersKt;
import com.google.common.base.Optional;

public class NetworkLogInterceptor implements Interceptor {

    private static String urlLogMessage(String receivedAt, Request request) {
        return String.format("%s url: %s", receivedAt, RequestFiltersKt.dropAllParametersExceptAction(request.url()).toString());
    }

    private static String connectionLogMessage(String receivedAt, Chain chain) {
        // chain.connection() is null when this runs as an application interceptor, and the message
        // then shows null.
        return String.format("%s connection: %s", receivedAt, chain.connection());
    }

    private static String headersLogMessage(String receivedAt, Request request) {
        return String.format("%s headers: %n%s", receivedAt, RequestFiltersKt.hideAuthorization(request).headers());
    }

    private static String receivedLogMessage(String requestId, Response response, String urlStringToPrint) {
        return String.format("[%s] received %s on %s %s", requestId, response.code(), response.request().method(), urlStringToPrint);
    }

    private static String responseHeadersLogMessage(String requestId, Response response) {
        return String.format("[%s] Response headers: %n%s", requestId, response.headers());
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        String requestId = Optional.fromNullable(request.header("x-request-id")).or("no-request-id");
        String receivedAt = String.format("[%s] Request", requestId);
        LogUtils.debug("NetworkInterceptor", () -> urlLogMessage(receivedAt, request));
        LogUtils.debug("NetworkInterceptor", () -> connectionLogMessage(receivedAt, chain));
        LogUtils.debug("NetworkInterceptor", () -> headersLogMessage(receivedAt, request));
        Response response = chain.proceed(request);
        // Uses the request attached to the response, which can differ from the logged request if
        // redirects or later interceptors replaced it.
        String urlStringToPrint = StringUtils.normalize(RequestFiltersKt.dropAllParametersExceptAction(response.request().url()).toString());
        LogUtils.info("NetworkInterceptor", () -> receivedLogMessage(requestId, response, urlStringToPrint));
        LogUtils.debug("NetworkInterceptor", () -> responseHeadersLogMessage(requestId, response));
        return response;
    }
}
