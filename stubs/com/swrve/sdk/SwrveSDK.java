package com.swrve.sdk;

import android.app.Application;

import com.swrve.sdk.config.SwrveConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Swrve engagement SDK (not served by Maven Central): it keeps the app's
 * configuration and identity locally and sends nothing anywhere.
 */
public final class SwrveSDK {

    private static SwrveSDK instance;

    private final int appId;
    private final String apiKey;
    private final SwrveConfig config;
    private String userId;
    private String registrationId;
    private final List<String> events = new ArrayList<>();
    private final Map<String, String> userAttributes = new HashMap<>();

    private SwrveSDK(int appId, String apiKey, SwrveConfig config) {
        this.appId = appId;
        this.apiKey = apiKey;
        this.config = config;
    }

    public static synchronized SwrveSDK createInstance(Application application, int appId, String apiKey,
                                                       SwrveConfig config) {
        instance = new SwrveSDK(appId, apiKey, config);
        return instance;
    }

    /** Identifies the user; answers at once, with an error when no instance was created. */
    public static void identify(String userId, SwrveIdentityResponse response) {
        SwrveSDK sdk = instance;
        if (sdk == null) {
            response.onError(0, "Swrve SDK not initialized");
            return;
        }
        sdk.userId = userId;
        response.onSuccess("new_external_id", "swrve-" + sdk.appId + "-" + userId);
    }

    public static void setRegistrationId(String token) {
        if (instance != null) {
            instance.registrationId = token;
        }
    }

    /** Keeps the event's name locally; without an instance nothing is kept. */
    public static void event(String name, Map<String, String> payload) {
        SwrveSDK sdk = instance;
        if (sdk != null) {
            synchronized (sdk) {
                sdk.events.add(name);
            }
        }
    }

    /** Keeps the user's attributes locally; without an instance nothing is kept. */
    public static void userUpdate(Map<String, String> attributes) {
        SwrveSDK sdk = instance;
        if (sdk != null) {
            synchronized (sdk) {
                sdk.userAttributes.putAll(attributes);
            }
        }
    }
}
