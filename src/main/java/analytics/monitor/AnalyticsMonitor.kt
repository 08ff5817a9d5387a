/*
 * Declares the calls every analytics backend here implements: tracking events, screens and
 * activities, setting app info and user properties, and setting the monitor up with an app context
 * and an activity name resolver. CompositeMonitor forwards each of these calls to a list of such
 * monitors.
 */
package analytics.monitor

import android.app.Activity
import android.content.Context

import app.analytics3.ActivityNameResolver
import com.gallavio.analytics.constants.ActivityName
import com.gallavio.analytics.constants.AppInfoKey
import com.gallavio.analytics.constants.AppInfoValue
import com.gallavio.analytics.constants.Event

interface AnalyticsMonitor {
    /**
     * extras defaults to null, so callers may pass only the event.
     */
    fun trackEvent(event: Event, extras: AnalyticsExtras? = null)
    fun setAppInfo(key: AppInfoKey, value: AppInfoValue)
    fun trackScreen(activity: Activity, activityName: ActivityName, extras: AnalyticsExtras?)
    fun trackActivity(activity: Activity, extras: AnalyticsExtras?)
    fun setAppInfoText(key: AppInfoKey, value: String)
    fun logEvent(event: Event)
    fun trackScreenName(activity: Activity, activityName: String, extras: AnalyticsExtras?)
    fun setUserProperty(key: String, value: String)
    fun initialize(appContext: Context, activityResolver: ActivityNameResolver)
}
