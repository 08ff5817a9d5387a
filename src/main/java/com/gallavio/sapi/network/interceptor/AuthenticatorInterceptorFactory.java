package com.gallavio.sapi.network.interceptor;

import com.gallavio.sapi.exceptions.HttpErrorException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import auth.BasicCredentials;
import auth.Credentials;
import codec.Base64Codec;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Builds the interceptors that authenticate the app's calls to its server: a bearer token for
 * token credentials, user and password for basic ones. The credentials are read on every call. An
 * answer that is no success is raised as an HttpErrorException (code and headers); a 401 also logs
 * the user out, and every other HTTP error is reported to the error listener.
 */
public final class AuthenticatorInterceptorFactory {

    private AuthenticatorInterceptorFactory() {}

    public static Interceptor createTokenInterceptor(Credentials credentials,
                                                     AuthenticatorInterceptorInterfaces interfaces) {
        return chain -> proceed(chain, interfaces, authorization(credentials));
    }

    public static Interceptor createBasicInterceptor(Credentials credentials,
                                                     AuthenticatorInterceptorInterfaces interfaces) {
        return chain -> proceed(chain, interfaces, authorization(credentials));
    }

    /**
     * The credentials' kind is read on every call too: the app sets its auth type after the
     * process-wide client is built (AbstractAccountScreenController takes it from the customization).
     */
    public static String authorization(Credentials credentials) {
        if (credentials.isOAuth()) {
            return "Bearer " + credentials.getOAuthCredentials().getAccessToken();
        }
        BasicCredentials basic = credentials.getBasicCredentials();
        String userPass = basic.getUsername() + ":" + basic.getPassword();
        return "Basic " + Base64Codec.encode(userPass.getBytes(StandardCharsets.UTF_8), false);
    }

    private static Response proceed(Interceptor.Chain chain, AuthenticatorInterceptorInterfaces interfaces,
                                    String authorization) throws IOException {
        Request request = chain.request();
        // Only calls to the app's own server carry the credentials. The app hands its server as
        // host:port (Configuration.getSyncServer), without a scheme.
        String serverUrl = interfaces.getServerUrlProvider().getServerUrl();
        HttpUrl server = serverUrl == null ? null : HttpUrl.parse(serverUrl.contains("://") ? serverUrl : "http://" + serverUrl);
        if (server == null || !server.host().equals(request.url().host())) {
            return chain.proceed(request);
        }
        // A call that carries its own credentials (a sign-up check of another account) keeps them.
        Response response = chain.proceed(request.header("Authorization") != null ? request
                : request.newBuilder().header("Authorization", authorization).build());
        if (response.isSuccessful()) {
            return response;
        }
        HttpErrorException error = new HttpErrorException(response.code(), response.message(), response.headers().toMultimap());
        response.close();
        if (response.code() == 401) {
            interfaces.getLogger().warn("AuthenticatorInterceptor", "Credentials refused by the server");
            interfaces.getLogoutHandler().logout(AuthenticatorInterceptorInterfaces.LogoutHandler.Cause.InvalidCredentials);
        } else if (response.code() >= 400) {
            interfaces.getHttpErrorListener().onHttpError(error);
        }
        throw error;
    }
}
