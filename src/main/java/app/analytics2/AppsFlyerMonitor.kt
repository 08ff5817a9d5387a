/*
 * Sends analytics calls to the AppsFlyer SDK, turning activities, screens and events into
 * AppsFlyer events through sendEvent and turning app info into additional data through
 * setUserProperty. initialize must run before any tracking call, because appContext and
 * activityResolver are lateinit and resources reads appContext. Login and signup events map to
 * fixed event names with an af_success flag, while other events use their resolved label with
 * spaces and dashes made into underscores.
 */
package app.analytics2

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import app.analytics3.ActivityNameResolver
import app.analytics3.AnalyticsExtras as AnalyticsLabels
import com.appsflyer.AppsFlyerLib
import com.gallavio.analytics.constants.ActivityName
import com.gallavio.analytics.constants.AppInfoKey
import com.gallavio.analytics.constants.AppInfoValue
import com.gallavio.analytics.constants.Event
import com.gallavio.analytics.constants.ExtraKey
import com.gallavio.analytics.constants.ExtraValue
import com.gallavio.util.LogUtils
import analytics.monitor.AnalyticsExtras
import analytics.monitor.AnalyticsMonitor

open class AppsFlyerMonitor : AnalyticsMonitor {

    /**
     * The getter is open and runs on each access, so a subclass can return a different
     * AppsFlyerLib instance.
     */
    open val appsFlyer: AppsFlyerLib
        get() = AppsFlyerLib.getInstance()

    private lateinit var appContext: Context
    private lateinit var activityResolver: ActivityNameResolver

    private val resources: Resources
        get() = appContext.resources

    override fun initialize(appContext: Context, activityResolver: ActivityNameResolver) {

        this.appContext = appContext
        this.activityResolver = activityResolver
    }

    override fun trackActivity(activity: Activity, extras: AnalyticsExtras?) {
        // A null name from the resolver means the activity is skipped and nothing is sent.
        val activityName = activityResolver.getActivityName(activity)
        activityName?.let { trackScreenName(activity, it, extras) }
    }

    override fun trackEvent(event: Event, extras: AnalyticsExtras?) {
        when (event) {
            // Only the successful and failed phases send af_login, with af_success true or false;
            // a started, missing or other phase sends nothing.
            Event.LOGIN -> when (extras?.get(ExtraKey.PHASE)) {
                ExtraValue.ACCOUNT_PHASE_STARTED -> {}
                ExtraValue.ACCOUNT_PHASE_SUCCESSFUL -> {
                    val eventName = "af_login"

                    val data = mapOf("af_success" to true)

                    sendEvent(eventName, data)
                }
                ExtraValue.ACCOUNT_PHASE_FAILED -> {
                    val eventName = "af_login"

                    val data = mapOf("af_success" to false)

                    sendEvent(eventName, data)
                }
            }
            Event.AUTHENTICATION_COMPLETED_SIGNUP -> {
                val eventName = "af_complete_registration"

                val data = mapOf("af_success" to true)

                sendEvent(eventName, data)
            }
            else -> {
                // Event names are sent with underscores in place of spaces and dashes
                val eventName = AnalyticsLabels.getEventLabel(event, resources)
                    .replace(" - ", "_")
                    .replace(" ", "_")
                    .replace("-", "_")

                // Extras are resolved to labels with the same resources, and null extras are
                // passed on to toStringMap as they are.
                val data = AnalyticsLabels.toStringMap(extras, resources)

                sendEvent(eventName, data)
            }
        }
    }

    /**
     * With null extras, a LOGIN event has no phase and so sends nothing.
     */
    override fun logEvent(event: Event) {
        trackEvent(event, null)
    }

    override fun trackScreen(activity: Activity, activityName: ActivityName, extras: AnalyticsExtras?) {
        val data = AnalyticsLabels.toStringMap(extras, resources)

        val screenName = AnalyticsLabels.getActivityLabel(activityName, resources)

        sendEvent(screenName, data)
    }

    /**
     * The given name becomes the event name unchanged, unlike trackScreen, which first resolves a
     * label.
     */
    override fun trackScreenName(activity: Activity, activityName: String, extras: AnalyticsExtras?) {
        val data = AnalyticsLabels.toStringMap(extras, resources)

        sendEvent(activityName, data)
    }

    /**
     * Both app-info setters end in setUserProperty, so all app info reaches AppsFlyer as
     * additional data.
     */
    override fun setAppInfo(key: AppInfoKey, value: AppInfoValue) {
        val valueText = AnalyticsLabels.getAppInfoValueLabel(value, resources)
        setAppInfoText(key, valueText)
    }

    override fun setAppInfoText(key: AppInfoKey, value: String) {
        val keyText = AnalyticsLabels.getAppInfoKeyLabel(key, resources)
        setUserProperty(keyText, value)
    }

    override fun setUserProperty(key: String, value: String) {
        LogUtils.log(TAG) { "User property: key=$key value=$value" }

        // Each call passes a map holding only this one key and value.
        val data = hashMapOf(Pair<String, Any>(key, value))
        appsFlyer.setAdditionalData(data)
    }

    /**
     * Uses appContext, so this fails if initialize has not run.
     */
    private fun sendEvent(name : String, extras :Map<String, Any>?) {
        LogUtils.log(TAG) { "Event: name=$name extras=$extras" }
        appsFlyer.trackEvent(appContext, name, extras)
    }

    companion object {
        private const val TAG = "AppsFlyerMonitor"
    }
}
