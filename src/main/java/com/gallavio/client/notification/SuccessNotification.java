package com.gallavio.client.notification;

import com.gallavio.util.bus.BusMessage;

import eventbus.GlobalEventBus;

/**
 * Notification of a Successful action in the application.
 */
public class SuccessNotification extends BusMessage {
    /**
     * Instances are created only by show(), which posts each one immediately.
     */
    private SuccessNotification() {
    }

    public static void show() {
        GlobalEventBus.post(new SuccessNotification());
    }
}
