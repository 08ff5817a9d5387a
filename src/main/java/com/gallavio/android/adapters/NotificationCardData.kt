/*
 * Holds one notification card's content and behaviour: title, description and button text as
 * Observables so they can change, a click action, and the card's analytics event set. The
 * secondary constructor wraps fixed strings with Observable.just, which emits each once. Each
 * track method logs one event from that set through the shared analytics monitor.
 */
package com.gallavio.android.adapters

import app.analytics.AnalyticsHolder
import com.gallavio.client.controller.NotificationAnalytics
import com.gallavio.client.controller.NotificationTriggerFactory
import io.reactivex.Observable

class NotificationCardData(
    val featureId: NotificationTriggerFactory.Type,
    var position: Int,
    val title: Observable<String>,
    var description: Observable<String>,
    var buttonText: Observable<String>,
    val action: Runnable,
    private val events: NotificationAnalytics.CardEvents
) {
    constructor(
        featureId: NotificationTriggerFactory.Type,
        position: Int,
        title: String,
        description: String,
        buttonText: String,
        action: Runnable,
        events: NotificationAnalytics.CardEvents
    ): this(
        featureId,
        position,
        Observable.just(title),
        Observable.just(description),
        Observable.just(buttonText),
        action,
        events
    )

    fun trackClick() {
        AnalyticsHolder.monitor.trackEvent(events.click)
    }

    fun trackDismiss() {
        AnalyticsHolder.monitor.trackEvent(events.dismiss)
    }

    fun trackShow() {
        AnalyticsHolder.monitor.trackEvent(events.show)
    }
}
