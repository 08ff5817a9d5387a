/*
 * Chooses the notification trigger type on a background scheduler. The type stored in
 * configuration is used when its trigger exists and is enabled; otherwise the customization's type
 * is used. Either one becomes null when the discarded-feature repository marks it.
 */
package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.dal.DiscardedFeatureRepository;

import io.reactivex.Maybe;

import schedulers.AppSchedulers;

public class NotificationTriggerProvider implements NotificationTriggerSource {

    private final Customization customization;

    public NotificationTriggerProvider(Customization customization) {
        this.customization = customization;
    }

    private NotificationTriggerFactory.Type getCustomizationTriggerType() {
        NotificationTriggerFactory.Type type = customization.getNotificationTriggerType();
        return isDiscarded(type) ? null : type;
    }

    /**
     * Example: a stored type whose trigger is disabled falls back to the customization type, while
     * a stored enabled type that is discarded yields null without the customization being
     * consulted.
     */
    private NotificationTriggerFactory.Type getCurrentTriggerType() {
        Configuration conf = Controller.getInstance().getConfiguration();
        NotificationTriggerFactory.Type storedType = conf.getNotificationType();
        if (!isTriggerEnabled(storedType)) {
            return getCustomizationTriggerType();
        }
        return isDiscarded(storedType) ? null : storedType;
    }

    private boolean isDiscarded(NotificationTriggerFactory.Type type) {
        return DiscardedFeatureRepository.getInstance().isDiscarded(type);
    }

    @Override
    public Maybe<NotificationTriggerFactory.Type> getTriggerTypes() {
        NotificationTriggerProvider provider = this;
        // A null from the callable makes the Maybe complete empty instead of emitting a value.
        return Maybe.fromCallable(() -> provider.getCurrentTriggerType())
                .subscribeOn(AppSchedulers.background());
    }

    protected boolean isTriggerEnabled(NotificationTriggerFactory.Type type) {
        if (type == null) {
            return false;
        }
        Controller controller = Controller.getInstance();
        // The whole trigger map is built from the controller on each call just to look up one
        // type; a type with no entry counts as disabled.
        CancellableController trigger = NotificationTriggerFactory.createTriggers(controller).get(type);
        return trigger != null && trigger.isEnabled();
    }
}
