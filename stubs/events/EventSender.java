package events;

/**
 * Stand-in for Firebase In-App Messaging's sender of the messages' events (the SDK is not served):
 * only its type is named by the SDK's generated factory.
 */
public class EventSender {
}
