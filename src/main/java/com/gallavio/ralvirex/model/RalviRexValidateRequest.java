package com.gallavio.ralvirex.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The tokens of the social provider, sent to the server to be exchanged for session tokens.
 */
public class RalviRexValidateRequest implements Serializable {

    @SerializedName("access_token")
    private final String accessToken;

    @SerializedName("id_token")
    private final String idToken;

    private RalviRexValidateRequest(String accessToken, String idToken) {
        this.accessToken = accessToken;
        this.idToken = idToken;
    }

    public static RalviRexValidateRequest from(String accessToken, String idToken) {
        return new RalviRexValidateRequest(accessToken, idToken);
    }
}
