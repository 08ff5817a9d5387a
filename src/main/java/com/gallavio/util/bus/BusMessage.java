package com.gallavio.util.bus;

/**
 * A message sent on the application's event bus (eventbus.EventBus) to the listeners registered
 * for its class.
 */
public class BusMessage {

    /** What happened to the model a message is about. */
    public enum Action {
        UPDATED,
        DELETED
    }

    public BusMessage() {
    }
}
