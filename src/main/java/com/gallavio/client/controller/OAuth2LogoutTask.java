/*
 * Sends an OAuth2 logout request for the tokens held in the configuration. logout() wraps
 * performLogout in a Completable, so nothing is sent until it is subscribed, and each subscription
 * sends the request again. performLogout builds the JSON with buildLogoutJson, Base64-encodes it
 * into a request header and posts it through SapiHandler.
 */
package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import org.json.JSONException;
import org.json.JSONObject;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.util.LogUtils;

import java.util.Vector;

import codec.Base64Codec;
import io.reactivex.Completable;

public class OAuth2LogoutTask {

    public static class LogoutFailedException extends Exception {}

    private SapiHandler sapiHandler;
    private Configuration configuration;

    public OAuth2LogoutTask(Configuration configuration) {
        // The one-argument constructor builds its own SapiHandler from the configuration's
        // credentials handler.
        this(configuration, new SapiHandler(configuration, configuration.createCredentialsHandler()));
    }

    public OAuth2LogoutTask(Configuration configuration, SapiHandler sapiHandler) {
        this.configuration = configuration;
        this.sapiHandler = sapiHandler;
    }

    /**
     * Produces
     * {"data":{"accesstoken":...,"valid":"true","platform":"android","refreshtoken":...}}. On a
     * JSONException the error is logged and the partial JSON is returned, which is "{}" if the
     * failure came before data was attached.
     */
    public String buildLogoutJson() {
        JSONObject data = new JSONObject();
        JSONObject json = new JSONObject();

        try {
            data.put("accesstoken", configuration.getAccessToken());
            data.put("valid", "true");
            data.put("platform", "android");
            data.put("refreshtoken", configuration.getRefreshToken());
            json.put("data", data);
        } catch (JSONException e) {
            LogUtils.error("OAuth2LogoutTask",
                    () -> jsonErrorMessage(), e);
        }

        return json.toString();
    }

    private static String jsonErrorMessage() {
        return "Error composing json logout";
    }

    private static String logoutFailedMessage(JSONObject response) {
        return "Logout failed: " + response.toString();
    }

    private static String successMessage() {
        return "Logout successful";
    }

    private void performLogout() throws Exception {
        String json = buildLogoutJson();

        Vector<String> osgiTokenHeaders = new Vector<String>();
        osgiTokenHeaders.add("platform=android");
        osgiTokenHeaders.add("keytype=accesstoken");
        // getBytes() without a charset uses the platform default encoding.
        byte[] encodedJson = json.getBytes();
        byte[] encodedB64Json = Base64Codec.encode(encodedJson);
        String b64Json = new String(encodedB64Json);
        // The JSON travels in a header, not in the request body, encoded with Base64Codec.
        osgiTokenHeaders.add("key=" + b64Json);

        JSONObject response = sapiHandler.query("login/oauth", "logout",
                osgiTokenHeaders, null, null, "POST");

        // Only a response with an "error" key fails; a null response is logged as success. The
        // thrown LogoutFailedException reaches the Completable's subscriber as an error.
        if (response != null && response.has("error")) {
            LogUtils.error("OAuth2LogoutTask",
                    () -> logoutFailedMessage(response));
            throw new LogoutFailedException();
        } else {
            LogUtils.info("OAuth2LogoutTask",
                    () -> successMessage());
        }
    }

    public Completable logout() {
        return Completable.fromAction(() -> performLogout());
    }
}
