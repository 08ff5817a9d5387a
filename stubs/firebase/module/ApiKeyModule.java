package firebase.module;

/**
 * Stand-in for Firebase In-App Messaging's API key module (the SDK is not served): it provides the
 * key it is given.
 */
public class ApiKeyModule {
    private final String apiKey;

    public ApiKeyModule(String apiKey) {
        this.apiKey = apiKey;
    }

    public String providesApiKey() {
        return apiKey;
    }
}
