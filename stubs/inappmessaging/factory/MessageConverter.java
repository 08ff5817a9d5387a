package inappmessaging.factory;

/**
 * Stand-in for Firebase In-App Messaging's MessageConverter (the SDK is not served): the converter
 * of fetched campaigns to messages. Only its type is named by the SDK's generated factories.
 */
public class MessageConverter {
}
