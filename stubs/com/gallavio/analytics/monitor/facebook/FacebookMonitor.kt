/*
 * Each event, screen and activity call adds just a name to one in-memory list, dropping any
 * extras. App info and user properties overwrite entries in one shared map keyed by name, and
 * initialize does nothing.
 */
package com.gallavio.analytics.monitor.facebook

import analytics.monitor.AnalyticsExtras
import analytics.monitor.AnalyticsMonitor
import android.app.Activity
import android.content.Context
import app.analytics3.ActivityNameResolver
import com.gallavio.analytics.constants.ActivityName
import com.gallavio.analytics.constants.AppInfoKey
import com.gallavio.analytics.constants.AppInfoValue
import com.gallavio.analytics.constants.Event

/**
 * Stand-in for the monitor that reports to Facebook's app events (an outside analytics service):
 * it keeps the names of what it is given in memory and sends nothing anywhere.
 */
class FacebookMonitor : AnalyticsMonitor {

    private val tracked = mutableListOf<String>()
    private val userProperties = mutableMapOf<String, String>()

    override fun initialize(appContext: Context, activityResolver: ActivityNameResolver) {}

    override fun trackEvent(event: Event, extras: AnalyticsExtras?) {
        tracked.add(event.name)
    }

    override fun logEvent(event: Event) {
        trackEvent(event, null)
    }

    override fun trackScreen(activity: Activity, activityName: ActivityName, extras: AnalyticsExtras?) {
        tracked.add(activityName.name)
    }

    override fun trackActivity(activity: Activity, extras: AnalyticsExtras?) {
        tracked.add(activity.javaClass.simpleName)
    }

    override fun trackScreenName(activity: Activity, activityName: String, extras: AnalyticsExtras?) {
        tracked.add(activityName)
    }

    override fun setAppInfo(key: AppInfoKey, value: AppInfoValue) {
        userProperties[key.name] = value.name
    }

    override fun setAppInfoText(key: AppInfoKey, value: String) {
        userProperties[key.name] = value
    }

    override fun setUserProperty(key: String, value: String) {
        userProperties[key] = value
    }
}
