/*
 * Wraps the "error" object of a SAPI JSON response as a value holding a code, a message, optional
 * details and a parameter list, and turns it into a SapiException. The static helpers take either
 * a parsed JSONObject or raw response bytes. Bytes go through parse, which yields null on null
 * input or unparsable text. Every helper then goes through hasError and fromJson, so a response
 * with no "error" object gives false or null rather than an exception. The two public constructors
 * build an error straight from a code, with an empty parameter list and null details.
 */
package com.gallavio.sapisync;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the "error" member of a SAPI response: {"error": {"code": ..., "message": ...,
 * "details": ..., "parameters": [...]}}.
 */
public class SapiUtil {

    private String code;
    private String message;
    private String details;
    private List<Object> parameters;

    private SapiUtil(JSONObject error) {
        // A missing code or message becomes "", while missing details stay null, so for a parsed
        // error getErrorDetails is the one getter that can return null.
        code = error.optString("code", "");
        message = error.optString("message", "");
        details = error.optString("details", null);
        parameters = new ArrayList<>();
        // Each entry is added with opt, so it keeps its JSON type (string, number or nested
        // object); an absent or non-array "parameters" leaves the list empty.
        JSONArray params = error.optJSONArray("parameters");
        if (params != null) {
            for (int i = 0; i < params.length(); i++) {
                parameters.add(params.opt(i));
            }
        }
    }

    public SapiUtil(String code) {
        this(code, "");
    }

    /**
     * details is never set here, so an exception built from this error carries null details.
     */
    public SapiUtil(String code, String message) {
        this.code = code;
        this.message = message;
        parameters = new ArrayList<>();
    }

    /**
     * Returns null instead of throwing when the bytes are null, are not valid JSON or are not a
     * JSON object; callers then treat the response as holding no error.
     */
    private static JSONObject parse(byte[] response) {
        if (response == null) {
            return null;
        }
        try {
            // Every JVM must support UTF-8, so the UnsupportedEncodingException branch exists only
            // because the String constructor declares it.
            return new JSONObject(new String(response, "UTF-8"));
        } catch (JSONException | UnsupportedEncodingException e) {
            return null;
        }
    }

    public static boolean hasError(JSONObject response) {
        // optJSONObject gives null when "error" is absent or not an object, so {"error": "x"}
        // counts as no error.
        return response != null && response.optJSONObject("error") != null;
    }

    public static boolean isError(JSONObject response) {
        return hasError(response);
    }

    public static boolean hasError(byte[] response) {
        return hasError(parse(response));
    }

    public static boolean isErrorResponse(byte[] response) {
        return hasError(parse(response));
    }

    /**
     * @return the error of the response, or null when it holds none
     */
    public static SapiUtil fromJson(JSONObject response) {
        // Checking first means the private constructor never receives a null error object.
        if (!hasError(response)) {
            return null;
        }
        return new SapiUtil(response.optJSONObject("error"));
    }

    public static SapiUtil fromResponse(JSONObject response) {
        return fromJson(response);
    }

    public static SapiUtil fromResponse(byte[] response) {
        return fromJson(parse(response));
    }

    public static SapiUtil parseError(JSONObject response) {
        return fromJson(response);
    }

    public static SapiUtil parseError(byte[] response) {
        return fromJson(parse(response));
    }

    public static String getErrorMessage(JSONObject response) {
        SapiUtil error = fromJson(response);
        return error == null ? null : error.getMessage();
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getErrorCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getErrorMessage() {
        return message;
    }

    public String getErrorDetails() {
        return details;
    }

    public List<Object> getParameters() {
        return parameters;
    }

    public SapiException asException() {
        return new SapiException(code, message, details);
    }

    public SapiException toException() {
        return asException();
    }

    @Override
    public String toString() {
        // Details and parameters are left out of this text, so two errors that differ only in them
        // print the same.
        return "SAPI error " + code + ": " + message;
    }
}
