/*
 * Requests an SSOID from the server through a SapiHandler and reports the outcome to a
 * ValueHandler. fetchSsoid sends one GET query for "profile/ssoid". On success it calls
 * handleCode(0), then handleTimestamp with the expiration time, then handleText with the id. Every
 * failure path (null response, an error object, missing fields, any exception) goes through
 * reportFailure, which sends code 1 and a null text. The constructor builds the SapiHandler from
 * the configuration's credentials, and setSapiHandler can replace it before a fetch.
 */
package com.gallavio.client.engine;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.ValueHandler;
import org.json.JSONException;
import org.json.JSONObject;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.util.LogUtils;

import java.io.IOException;

/**
 * Task used to retrieve a SSOID.
 */
public class GetSsoidTask {
    
    // The sapiHandler used to make the ssoid request
    private SapiHandler sapiHandler;

    /**
     * Receives all result callbacks, on both the success path and the failure path.
     */
    private ValueHandler valueHandler;

    public GetSsoidTask(ValueHandler valueHandler,
                        Configuration configuration) {
        this.valueHandler = valueHandler;

        SapiHandler sapiHandler = new SapiHandler(configuration,
                configuration.createCredentialsHandler());
        setSapiHandler(sapiHandler);
    }

    /**
     * A failure never passes a timestamp: consumers get code 1 followed by a null text.
     */
    private void reportFailure() {
        // 1 is the failure code
        valueHandler.handleCode(1);
        valueHandler.handleText(null);
    }

    /**
     * Retrieves the SSOID.
     */
    public void fetchSsoid() {

        try {
            // Retrieve the SSOID
            JSONObject response = sapiHandler.query("profile/ssoid", "get",
                    null, null, null, "GET");

            // A null response counts as a failure and is logged without any level check.
            if (response == null) {
                LogUtils.error("GetSSOIDTask", "Failed to get SSOID: null response");
                reportFailure();
                return;
            }
            if (LogUtils.isLoggable(3)) {
                LogUtils.trace("GetSSOIDTask", "SSOID response: " + response);
            }
            // When a response carries both "error" and "data", the error branch wins and data is
            // never read.
            if (response.has("error")) {
                // Error
                JSONObject errorJson = response.getJSONObject("error");
                if (LogUtils.isLoggable(0)) {
                    LogUtils.error("GetSSOIDTask", "Failed to get SSOID " + errorJson.getString("code") + ":" + errorJson.getString("message"));
                }
                reportFailure();

            } else if (response.has("data")) {
                // The id must sit at data.sso.ssoid; a missing "sso" or a missing "ssoid" is
                // treated as a format failure.
                if (!response.getJSONObject("data").has("sso")) {
                    if (LogUtils.isLoggable(0)) {
                        LogUtils.error("GetSSOIDTask", "Failed to get SSOID: response not formatted according rules");
                    }
                    reportFailure();
                    return;
                }
                JSONObject sso = response.getJSONObject("data").getJSONObject("sso");
                if (!sso.has("ssoid")) {
                    if (LogUtils.isLoggable(0)) {
                        LogUtils.error("GetSSOIDTask", "Failed to get SSOID: response not formatted according rules");
                    }
                    reportFailure();
                    return;
                }
                // 0 is the success code
                valueHandler.handleCode(0);
                // "expirationtime" is not checked beforehand. If it is absent, getLong throws
                // JSONException after handleCode(0) has already been sent, and the catch below
                // then sends code 1 and a null text.
                long expirationTimestamp = sso.getLong("expirationtime");
                valueHandler.handleTimestamp(expirationTimestamp);
                String ssoid = sso.getString("ssoid");
                valueHandler.handleText(ssoid);

            } else {
                if (LogUtils.isLoggable(0)) {
                    LogUtils.error("GetSSOIDTask", "Failed to get SSOID: response not handled");
                }
                reportFailure();
            }

        } catch (IOException ioe) {
            if (LogUtils.isLoggable(0)) {
                LogUtils.errorWithCause("GetSSOIDTask", "Failed to get SSOID", ioe);
            }
            reportFailure();
        } catch (JSONException e) {
            if (LogUtils.isLoggable(0)) {
                LogUtils.errorWithCause("GetSSOIDTask", "Failed to parsing JSON while getting SSOID", e);
            }
            reportFailure();
        } catch (Exception e) {
            if (LogUtils.isLoggable(0)) {
                LogUtils.errorWithCause("GetSSOIDTask", "Failed to get SSOID", e);
            }
            reportFailure();
        }
    }

    /**
     * Replaces the handler built by the constructor; it only affects fetches started after the
     * call.
     */
    public void setSapiHandler(SapiHandler sapiHandler) {
        this.sapiHandler = sapiHandler;
    }

}
