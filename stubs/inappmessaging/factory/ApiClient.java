package inappmessaging.factory;

/**
 * Stand-in for Firebase In-App Messaging's ApiClient (the SDK is not served): the client of the
 * in-app messaging API, built from its ApiConfig. Only its type is named by the SDK's generated
 * factories.
 */
public class ApiClient {
    private final ApiConfig apiConfig;

    public ApiClient(ApiConfig apiConfig) {
        this.apiConfig = apiConfig;
    }
}
