package inappmessaging.factory;

/**
 * Stand-in for Firebase In-App Messaging's AnalyticsHandler (the SDK is not served): the handler
 * of the messages' analytics events. Only its type is named by the SDK's generated factories.
 */
public class AnalyticsHandler {
}
