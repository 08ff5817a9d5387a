package common;

/**
 * Observes named notifications of the EventBus it was added to.
 */
public interface NotificationListener {

    void handleNotification(String name, Object sender, Object data);
}
