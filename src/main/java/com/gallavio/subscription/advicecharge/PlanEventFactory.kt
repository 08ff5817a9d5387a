/*
 * Builds the analytics extras shared by the subscription update events, copying the plan's name,
 * payment type, currency and price.
 */
package com.gallavio.subscription.advicecharge

import analytics.monitor.AnalyticsExtras
import com.gallavio.analytics.constants.ExtraKey
import com.gallavio.subscription.model.Plan

/**
 * Builds the [AnalyticsExtras] with the basic fields for the payment flow.
 */
fun buildPlanEvent(plan: Plan): AnalyticsExtras {
    return buildPlanEventData(plan)
}

private fun buildPlanEventData(plan: Plan): AnalyticsExtras {
    return AnalyticsExtras().apply {
        putString(ExtraKey.PLAN_NAME, plan.name)
        putString(ExtraKey.PLAN_PAYMENT_TYPE, plan.paymentType)
        putString(ExtraKey.PLAN_CURRENCY, plan.currency)
        // The price is stored as text; a null price passes null to putString.
        putString(ExtraKey.PLAN_PRICE, plan.price?.toString())
    }
}
