package com.swrve.sdk;

import android.app.Application;

import com.swrve.sdk.config.SwrveConfig;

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
}
