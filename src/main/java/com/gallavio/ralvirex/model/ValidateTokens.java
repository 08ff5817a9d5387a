/*
 * Holds the session tokens the server returns for an accepted social sign-in, read from the
 * access_token, refresh_token and expires_in keys. Its fields are final and readable only through
 * getters, and two instances compare equal by value.
 */
package com.gallavio.ralvirex.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Objects;

/**
 * The session tokens the server issues when it accepts a social sign-in.
 */
public class ValidateTokens implements Serializable {

    @SerializedName("access_token")
    private final String accessToken;

    @SerializedName("refresh_token")
    private final String refreshToken;

    /**
     * This field keeps the text as the server sent it, and nothing here parses it into a number.
     */
    @SerializedName("expires_in")
    private final String expiresIn;

    public ValidateTokens(String accessToken, String refreshToken, String expiresIn) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.expiresIn = expiresIn;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getExpiresIn() {
        return expiresIn;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The check uses instanceof, so null is rejected here and a subclass instance holding the
        // same three values also counts as equal.
        if (!(o instanceof ValidateTokens)) {
            return false;
        }
        ValidateTokens that = (ValidateTokens) o;
        // Objects.equals treats two null fields as equal, so tokens that both lack the same keys
        // still match.
        return Objects.equals(accessToken, that.accessToken) && Objects.equals(refreshToken, that.refreshToken)
                && Objects.equals(expiresIn, that.expiresIn);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal instances always share a
        // hash code.
        return Objects.hash(accessToken, refreshToken, expiresIn);
    }
}
