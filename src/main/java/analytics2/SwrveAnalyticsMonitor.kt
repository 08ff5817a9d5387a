/*
 * Forwards the app's analytics calls to the Swrve SDK: screens and events become Swrve events,
 * while user properties and app info become Swrve user updates. initialize must run before any
 * other call, because appContext and activityResolver are lateinit and resources reads appContext
 * on every access. Typed constants (ActivityName, Event, AppInfoKey, AppInfoValue) are turned into
 * text labels through AnalyticsHelper using the app resources, and extras are flattened into
 * string maps. Every SwrveSDK call goes through sendEvent or sendUserProperty, which log at trace
 * level first.
 */
package analytics2

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import app.analytics3.ActivityNameResolver
import app.analytics3.AnalyticsExtras as AnalyticsHelper
import com.gallavio.analytics.constants.ActivityName
import com.gallavio.analytics.constants.AppInfoKey
import com.gallavio.analytics.constants.AppInfoValue
import com.gallavio.analytics.constants.Event
import com.gallavio.util.Log
import com.swrve.sdk.SwrveSDK
import analytics.monitor.AnalyticsExtras
import analytics.monitor.AnalyticsMonitor

class SwrveAnalyticsMonitor : AnalyticsMonitor {

    /**
     * Looked up from appContext each time, so reading it before initialize throws
     * UninitializedPropertyAccessException.
     */
    private val resources: Resources
        get() = appContext.resources

    private lateinit var appContext: Context
    private lateinit var activityResolver: ActivityNameResolver

    override fun initialize(appContext: Context, activityResolver: ActivityNameResolver) {
        this.appContext = appContext
        this.activityResolver = activityResolver
    }

    override fun trackActivity(activity: Activity, extras: AnalyticsExtras?) {
        // Activities the resolver cannot name return null and are not tracked at all.
        activityResolver.getActivityName(activity)?.let { trackScreenName(activity, it, extras) }
    }

    override fun trackScreen(
        activity: Activity,
        activityName: ActivityName,
        extras: AnalyticsExtras?
    ) {
        val extrasMap = AnalyticsHelper.toStringMap(extras, resources)
        sendEvent(AnalyticsHelper.getActivityLabel(activityName, resources), extrasMap)
    }

    override fun trackEvent(event: Event, extras: AnalyticsExtras?) {
        // Replacing " - " before single spaces and dashes keeps the result compact: "Sign Up -
        // Email" becomes "Sign Up_Email" and then "Sign_Up_Email". The other order would give
        // "Sign_Up___Email".
        val fixedEvent = AnalyticsHelper.getEventLabel(event, resources)
            .replace(" - ", "_")
            .replace(" ", "_")
            .replace("-", "_")
        sendEvent(fixedEvent, AnalyticsHelper.toStringMap(extras, resources))
    }

    override fun trackScreenName(
        activity: Activity,
        activityName: String,
        extras: AnalyticsExtras?
    ) {
        sendEvent(activityName, AnalyticsHelper.toStringMap(extras, resources))
    }

    override fun logEvent(event: Event) {
        trackEvent(event, null)
    }

    override fun setUserProperty(key: String, value: String) {
        sendUserProperty(key, value)
    }

    override fun setAppInfoText(key: AppInfoKey, value: String) {
        val keyto = AnalyticsHelper.getAppInfoKeyLabel(key, resources)
        sendUserProperty(keyto, value)
    }

    override fun setAppInfo(key: AppInfoKey, value: AppInfoValue) {
        // The value is converted to its label and then sent like any free-text app info.
        setAppInfoText(key, AnalyticsHelper.getAppInfoValueLabel(value, resources))
    }

    private fun sendUserProperty(key: String, value: String) {
        Log.trace(TAG) { "User property: key=$key value=$value" }
        // Each property is sent as its own one-entry map.
        SwrveSDK.userUpdate(mapOf(key to value))
    }

    private fun sendEvent(name: String, extras: Map<String, String>) {
        Log.trace(TAG) { "Event: name=$name extras=" + extras.toString() }
        SwrveSDK.event(name, extras)
    }

    private companion object {
        const val TAG = "SwrveMonitor"
    }
}
