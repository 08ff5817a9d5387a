package eventbus;

import com.gallavio.util.bus.BusMessage;

/**
 * Receives the messages of the event bus for the classes it is registered for. A listener
 * implements onMessage or onBusMessage; the bus calls onMessage.
 */
public interface BusListener {

    default void onMessage(BusMessage message) {
        onBusMessage(message);
    }

    default void onBusMessage(BusMessage message) {
    }

    /** Whether the listener is meant to stay registered for as long as its owner lives. */
    default boolean isPersistent() {
        return false;
    }
}
