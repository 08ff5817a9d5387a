/*
 * Binds BaseApiWrapper to SubscriptionWrapper, giving a concrete, non-generic type for that
 * payload.
 */
package com.gallavio.subscription.model;

import com.gallavio.sapi.BaseApiWrapper;

public class SubscriptionAPIWrapper extends BaseApiWrapper<SubscriptionWrapper> {
}
