package inappmessaging.factory;

/**
 * Stand-in for Firebase In-App Messaging's ApiConfig (the SDK is not served): the API settings
 * (key, host) of the in-app messaging client. Only its type is named by the SDK's generated
 * factories.
 */
public class ApiConfig {
}
