/*
 * The first call to getScheduler makes the single instance, seeds its subject with the flag read
 * from the controller's configuration and subscribes it to configuration change messages; later
 * calls reuse that instance. Each returned stream first replays the latest value, then emits only
 * values that differ from the one before.
 */
package com.gallavio.util.rx;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.util.bus.BusMessage;

import eventbus.BusListener;
import eventbus.GlobalEventBus;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

/**
 * The configuration's credentials-check-pending flag as a stream for the transfer readiness
 * inputs: the current value, then the value after each state change of the configuration.
 */
public final class SchedulerProvider implements BusListener {

    private static SchedulerProvider instance;

    private final BehaviorSubject<Boolean> credCheckPending = BehaviorSubject.create();

    public static synchronized Observable<Boolean> getScheduler() {
        if (instance == null) {
            instance = new SchedulerProvider();
            // Seeding comes before subscribing, so the first subscriber always gets a value at
            // once.
            instance.credCheckPending.onNext(isCredCheckPending());
            GlobalEventBus.subscribe(Configuration.ConfigurationChangeMessage.class, instance);
        }
        return instance.credCheckPending.distinctUntilChanged();
    }

    @Override
    public void onBusMessage(BusMessage message) {
        // Only messages of type 1 re-read the flag; the cast relies on ConfigurationChangeMessage
        // being the one class subscribed.
        if (((Configuration.ConfigurationChangeMessage) message).getMessageType() == 1) {
            credCheckPending.onNext(isCredCheckPending());
        }
    }

    private static boolean isCredCheckPending() {
        return Controller.getInstance().getConfiguration().isCredCheckPending();
    }
}
