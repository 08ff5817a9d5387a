package inappmessaging.factory;

/**
 * Stand-in for Firebase In-App Messaging's FileDeleteHandler (the SDK is not served): the deleter
 * of the SDK's cached files. Only its type is named by the SDK's generated factories.
 */
public class FileDeleteHandler {
}
