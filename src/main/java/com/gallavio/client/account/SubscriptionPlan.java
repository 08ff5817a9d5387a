/*
 * Builds a Plan from eleven values in one call by passing each value to its matching Plan setter.
 * The class adds no state of its own.
 */
package com.gallavio.client.account;

import com.gallavio.subscription.model.Plan;

/**
 * A plan as SubscriptionHandler reads it from the subscription/plan service.
 */
public class SubscriptionPlan extends Plan {

    /**
     * Argument order matters: several neighbouring parameters share a type, such as the four
     * leading Strings or quota and period, so swapped arguments still compile.
     */
    public SubscriptionPlan(String name, String displayname, String description, String messageCode,
                            double price, boolean activateable, String currency, String quota,
                            String period, boolean isDefault, boolean isAutorenewal) {
        setName(name);
        setDisplayname(displayname);
        setDescription(description);
        setMessagecode(messageCode);
        setPrice(price);
        setActivateable(activateable);
        setCurrency(currency);
        setQuota(quota);
        setPeriod(period);
        setDefault(isDefault);
        setAutoRenewal(isAutorenewal);
    }
}
