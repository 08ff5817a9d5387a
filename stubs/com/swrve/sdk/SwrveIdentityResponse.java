package com.swrve.sdk;

/**
 * Stand-in for the Swrve SDK's answer to identify().
 */
public interface SwrveIdentityResponse {

    void onSuccess(String status, String swrveId);

    void onError(int responseCode, String errorMessage);
}
