/*
 * Sends analytics events, screen views and user properties to Firebase Analytics as an
 * AnalyticsMonitor. Enum-like inputs are turned into text labels by AnalyticsLabels using the
 * app's Resources, and extras become a Bundle. Every path ends in the private trackEvent or
 * logUserProperty, which write a debug log line and then call Firebase. initialize must run before
 * any other call because the lateinit appContext is read by every method. Screen methods get the
 * Firebase instance from the activity, and all other methods get it from the app context.
 */
package analytics

import analytics.monitor.AnalyticsExtras
import analytics.monitor.AnalyticsMonitor
import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.os.Bundle
import app.analytics3.ActivityNameResolver
import app.analytics3.AnalyticsExtras as AnalyticsLabels
import com.gallavio.analytics.constants.ActivityName
import com.gallavio.analytics.constants.AppInfoKey
import com.gallavio.analytics.constants.AppInfoValue
import com.gallavio.analytics.constants.Event
import com.gallavio.util.Log
import com.gallavio.util.StringUtils
import com.google.firebase.analytics.FirebaseAnalytics
import functional.Supplier

internal class FirebaseAnalyticsTracker : AnalyticsMonitor {
    /**
     * Read only by trackActivity, to turn an Activity into a screen name.
     */
    private lateinit var activityResolver: ActivityNameResolver
    private lateinit var appContext: Context

    override fun initialize(appContext: Context, activityResolver: ActivityNameResolver) {
        this.appContext = appContext
        this.activityResolver = activityResolver
    }

    override fun logEvent(event: Event) {
        trackEvent(event, null)
    }

    override fun trackEvent(event: Event, extras: AnalyticsExtras?) {
        val name = AnalyticsLabels.getEventLabel(event, getAppResources())
            .replace(" - ", "_")
            .replace(" ", "_")
            .replace("-", "_")
        val bundle = AnalyticsLabels.toBundle(extras, getAppResources())
        // When no Firebase instance is returned, the event is dropped silently.
        analyticsForAppContext()?.let { trackEvent(it, name, bundle) }
    }

    override fun trackScreen(activity: Activity, activityName: ActivityName, extras: AnalyticsExtras?) {
        val bundle = AnalyticsLabels.toBundle(extras, getAppResources())
        analyticsForActivity(activity)?.let {
            // A screen is recorded as an ordinary event named after the activity label, with the
            // same logging as trackEvent.
            trackEvent(
                it,
                AnalyticsLabels.getActivityLabel(activityName, getAppResources()),
                bundle
            )
        }
    }

    override fun trackScreenName(activity: Activity, activityName: String, extras: AnalyticsExtras?) {
        val bundle = AnalyticsLabels.toBundle(extras, getAppResources())
        analyticsForActivity(activity)?.let {
            trackEvent(
                it,
                activityName,
                bundle
            )
        }
    }

    override fun trackActivity(activity: Activity, extras: AnalyticsExtras?) {
        // Activities the resolver cannot name are not tracked at all.
        val activityName = activityResolver.getActivityName(activity) ?: return
        trackScreenName(activity, activityName, extras)
    }

    override fun setUserProperty(key: String, value: String) {
        logUserProperty(key, value)
    }

    override fun setAppInfo(key: AppInfoKey, value: AppInfoValue) {
        setAppInfoText(key, AnalyticsLabels.getAppInfoValueLabel(value, getAppResources()))
    }

    override fun setAppInfoText(key: AppInfoKey, value: String) {
        logUserProperty(AnalyticsLabels.getAppInfoKeyLabel(key, getAppResources()), value)
    }

    private fun logUserProperty(key: String, value: String) {
        analyticsForAppContext()?.let {
            // The log line is written only when an instance exists, so logs match what was
            // actually sent.
            Log.debug(TAG, UserPropertyMessage(key, value))
            it.setUserProperty(key, value)
        }
    }

    private fun trackEvent(analytics: FirebaseAnalytics, name: String, bundle: Bundle?) {
        Log.debug(TAG, EventMessage(name, bundle))
        analytics.logEvent(name, bundle)
    }

    private fun analyticsForAppContext(): FirebaseAnalytics? = FirebaseAnalytics.getInstance(appContext)

    private fun analyticsForActivity(activity: Activity): FirebaseAnalytics? = FirebaseAnalytics.getInstance(activity)

    private fun getAppResources(): Resources = appContext.resources

    /**
     * The log text is built only when get() is called.
     */
    class UserPropertyMessage(val key: String, val value: String) : Supplier<String> {
        override fun get(): String = "User property: key=$key value=$value"
    }

    class EventMessage(val name: String, private val extras: Bundle?) : Supplier<String> {
        override fun get(): String =  "Event: name=$name extras=${StringUtils.bundleToString(extras)}"
    }

    companion object {
        private const val TAG = "FirebaseMonitor"
    }
}
