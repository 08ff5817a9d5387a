package common;

/**
 * Observes named notifications of the EventBus it was added to.
 */
public interface NotificationListener {

    void handleNotification(String name, Object sender, Object data);

    /** A numbered event of the listener's source (1: the media changed); none by default. */
    default void handleEvent(int event) {
    }
}
