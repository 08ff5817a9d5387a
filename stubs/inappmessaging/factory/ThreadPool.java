package inappmessaging.factory;

/**
 * Stand-in for Firebase In-App Messaging's ThreadPool (the SDK is not served): the SDK's
 * background executor. Only its type is named by the SDK's generated factories.
 */
public class ThreadPool {
}
