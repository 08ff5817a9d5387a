package inappmessaging.factory;

/**
 * Stand-in for Firebase In-App Messaging's ImpressionStore (the SDK is not served): the store of
 * the campaigns' impressions. Only its type is named by the SDK's generated factories.
 */
public class ImpressionStore {
}
