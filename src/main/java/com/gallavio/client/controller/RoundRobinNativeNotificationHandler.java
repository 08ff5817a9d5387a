package com.gallavio.client.controller;

import eventbus.EventBus;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.dal.DiscardedFeatureRepository;
import com.gallavio.util.Log;
import com.gallavio.util.RxUtils;

import io.reactivex.Maybe;
import io.reactivex.Observable;

import java.util.HashMap;

/**
 * Manages the handling of native notifications by round robin. This means that the class always
 * show the next notification after the current one and it loop back the handler queue
 * when it goes out of range.
 */
public class RoundRobinNativeNotificationHandler {

    /**
     * Not every type needs a handler. isEnabled treats a missing handler as disabled.
     */
    private final HashMap<NotificationTriggerFactory.Type, CancellableController> handlers;

    /**
     * Creates the notification handlers through the {@link NotificationTriggerFactory}.
     */
    public RoundRobinNativeNotificationHandler(Controller controller) {
        // These are the different notifications which can be prompt to the user.
        handlers = NotificationTriggerFactory.createTriggers(controller);
    }


    private Configuration getConfiguration() {
        return Controller.getInstance().getConfiguration();
    }

    /**
     * Get the next notification type in round robin
     *
     * @param type get the next type of this parameter
     * @return the next notification type
     */
    private NotificationTriggerFactory.Type nextType(NotificationTriggerFactory.Type type) {
        // The modulo wraps the last ordinal back to zero. Example: with four types, ordinal 3
        // gives index 0.
        int p = (type.ordinal() + 1) % NotificationTriggerFactory.Type.values().length;
        return NotificationTriggerFactory.Type.values()[p];
    }

    /**
     * Get a handler by notification type type
     *
     * @param type notification type
     * @return The handler of that type
     */
    private CancellableController handlerFor(NotificationTriggerFactory.Type type) {
        // HashMap.get returns null for a type with no handler.
        return handlers.get(type);
    }

    private void markNotified(NotificationTriggerFactory.Type type) {
        DiscardedFeatureRepository
                .getInstance()
                .restoreFeature(type);
    }

    private static String lastTypeMessage(NotificationTriggerFactory.Type type) {
        return "last notification type was " + type;
    }

    private static String enabledMessage(NotificationTriggerFactory.Type type) {
        return type + " is enabled, returning it";
    }

    /**
     * Show a notification for a specific notification type
     *
     * @param type notification type to notify
     * @param lastType the last type of notification
     * @throws Exception if the notification fails
     */
    private void notifyType(NotificationTriggerFactory.Type type,
                            NotificationTriggerFactory.Type lastType) throws Exception {
        //save the last type for the purpose of round robin
        saveLastType(lastType);
        // Notify that there is a new today feature
        EventBus.getInstance().post(new NewTodayFeatureMessage());

        // The last type is saved and the bus message posted before the trigger, so they stay in
        // effect even if the trigger throws.
        triggerNotification(type);
    }

    private void saveLastType(NotificationTriggerFactory.Type type) {
        getConfiguration().setNotificationType(type);
    }

    private void triggerNotification(NotificationTriggerFactory.Type type) {
        handlerFor(type).cancel();
    }

    /**
     * Checks what will be the next notification to show in a round robin style.
     */
    protected Maybe<NotificationTriggerFactory.Type> nextNotificationType() {
        // The loop starts after the last shown type and visits every other type once, wrapping
        // around. The last type is tried only if no other is enabled. Example: with types A, B, C
        // and last B, the order is C, A, then B.
        NotificationTriggerFactory.Type lastType = getConfiguration().getNotificationType();

        Log.debug("RoundRobinNativeNotificationHandler", () -> lastTypeMessage(lastType));

        // skip the last shown notification
        for (NotificationTriggerFactory.Type nextType = nextType(lastType);
             nextType != lastType;
             nextType = nextType(nextType)) {

            if (isEnabled(nextType)) {
                Log.info("RoundRobinNativeNotificationHandler", nextType + " is enabled, returning it");
                // Every type returned here is first passed to restoreFeature.
                markNotified(nextType);
                return Maybe.just(nextType);
            }
        }

        if (isEnabled(lastType)) {
            Log.debug("RoundRobinNativeNotificationHandler", () -> enabledMessage(lastType));
            markNotified(lastType);
            return Maybe.just(lastType);
        } else {
            Log.debug("RoundRobinNativeNotificationHandler", () -> noneEnabledMessage());
        }
        return Maybe.empty();
    }

    /**
     * Returns true if the provided type is enabled
     *
     * @param type the notification type
     * @return the result
     */
    public boolean isEnabled(NotificationTriggerFactory.Type type) {
        boolean isEnabled = false;
        if (this.handlers.containsKey(type)) {
            isEnabled = handlerFor(type).isEnabled();
        }
        return isEnabled;
    }

    /**
     * Triggers the notification of the provided type
     *
     * @param type the notification type
     */
    public void dispatchNotification(NotificationTriggerFactory.Type type) {
        // Observable.just(type) makes the saved last type the same as the dispatched one. Errors
        // from notifyType are logged, not thrown to the caller.
        Observable.just(type)
           .subscribe((last) -> notifyType(type, last), RxUtils.LOG_ERROR);
    }

    /**
     * Start looking for a notification to display and sheds it in the native UI.
     */
    public void start() {
        // An empty Maybe dispatches nothing.
        nextNotificationType()
                .subscribe(this::dispatchNotification, RxUtils.LOG_ERROR);
    }

    private static String noneEnabledMessage() {
        return "No notification enabled, returning empty";
    }

}
