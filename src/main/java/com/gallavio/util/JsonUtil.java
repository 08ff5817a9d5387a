/*
 * Reads optional fields from org.json objects, returning a caller-given default on failure. Also
 * maps lower-case profile keys to profile property constants.
 */
package com.gallavio.util;

import com.gallavio.client.controller.ProfileProperty;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class JsonUtil {

    private static final Map<String, ProfileProperty.Property> propertyByKey = new HashMap<>();

    static {
        propertyByKey.put("userid", ProfileProperty.Property.USERID);
        propertyByKey.put("useremail", ProfileProperty.Property.EMAIL);
        propertyByKey.put("firstname", ProfileProperty.Property.FIRSTNAME);
        propertyByKey.put("lastname", ProfileProperty.Property.LASTNAME);
        propertyByKey.put("phonenumber", ProfileProperty.Property.PHONENUMBER);
    }

    public static final Long optLong(JSONObject o, String key, Long defaultValue) {
        try {
            // getLong throws JSONException both when the key is missing and when the value cannot
            // be read as a long. Either case returns defaultValue.
            return o.getLong(key);
        } catch (JSONException je1) {
        }
        return defaultValue;
    }

    public static ProfileProperty.Property getProfileProperty(String key) {
        // Keys are case-sensitive, and unknown keys return null.
        return propertyByKey.get(key);
    }

    public static final String optString(JSONObject o, String key, String defaultValue) {
        // A missing key skips the lookup. A JSONException from getString also yields the default.
        if (o.has(key)) {
            try {
                return o.getString(key);
            } catch (JSONException je1) {
            }
        }
        return defaultValue;
    }

}
