/*
 * Supplies asynchronously at most one notification trigger type, or none.
 */
package com.gallavio.client.controller;

import io.reactivex.Maybe;

public interface NotificationTriggerSource {
    Maybe<NotificationTriggerFactory.Type> getTriggerTypes();
}
