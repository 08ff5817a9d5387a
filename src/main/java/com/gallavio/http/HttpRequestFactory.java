/*
 * Hands out GET, PUT and DELETE requests through one shared instance. Each request is built by a
 * pluggable RequestFactory and then given its URL. Until setRequestFactory has been called, every
 * create method returns null instead of a request.
 */
package com.gallavio.http;

import java.io.IOException;

import requests.RequestFactory;

/**
 * Singleton to generate HttpRequests.
 * Internally it uses the RequestFactory.
 * An instance of the RequestFactory must be set calling the setRequestFactory method.
 */
public class HttpRequestFactory {

    private RequestFactory requestFactory = null;
    /**
     * Created lazily on the first getInstance call; the constructor is protected, so subclasses
     * can still be created directly.
     */
    private static HttpRequestFactory instance = null;

    protected HttpRequestFactory() {
    }

    public static HttpRequestFactory getInstance() {

        if (instance == null) {
            instance = new HttpRequestFactory();
        }
        return instance;
    }

    public HttpRequest createGetRequest(String url) throws IOException {
        // With no factory set, the caller gets null rather than an exception, so callers must
        // check the result before use.
        if (requestFactory != null) {
            HttpRequest request = requestFactory.createGetRequest();
            // The URL is applied after the factory builds the request, so an IOException from
            // setUrl propagates and no request is returned.
            request.setUrl(url);
            return request;
        } else {
            return null;
        }
    }

    public HttpRequest createPutRequest(String url) throws IOException {
        if (requestFactory != null) {
            HttpRequest request = requestFactory.createPutRequest();
            request.setUrl(url);
            return request;
        } else {
            return null;
        }
    }

    public HttpRequest createDeleteRequest(String url) throws IOException {
        if (requestFactory != null) {
            HttpRequest request = requestFactory.createDeleteRequest();
            request.setUrl(url);
            return request;
        } else {
            return null;
        }
    }

    /**
     * Replaces the factory for all later create calls; passing null makes the create methods
     * return null again.
     */
    public void setRequestFactory(RequestFactory factory) {
        requestFactory = factory;
    }
}
