/*
 * Acts as a single AnalyticsMonitor that forwards each call to a list of monitors, one after
 * another in list order. Every tracking and property call loops over
 * MonitorList.getActiveMonitors, which yields the whole list when preferences.isEnabled() is true
 * and an empty list otherwise, so in that case the call reaches no monitor. initialize is the only
 * call that uses the full list regardless of the setting. An exception thrown by one monitor ends
 * the loop, so later monitors in the list are not called.
 */
package analytics.monitor

import android.app.Activity
import android.content.Context

import app.analytics3.ActivityNameResolver
import app.analytics.PowerSaverSetting
import com.gallavio.analytics.constants.ActivityName
import com.gallavio.analytics.constants.AppInfoKey
import com.gallavio.analytics.constants.AppInfoValue
import com.gallavio.analytics.constants.Event

class CompositeMonitor(
    monitors: List<AnalyticsMonitor>,
    preferences: PowerSaverSetting)
: AnalyticsMonitor {

    /**
     * Assigned only in the init block. It holds the constructor's list reference without copying
     * it.
     */
    private val monitorList: MonitorList

    override fun trackEvent(event: Event, extras: AnalyticsExtras?) {
        for (monitor in monitorList.getActiveMonitors()) {
            monitor.trackEvent(event, extras)
        }
    }

    override fun setAppInfo(key: AppInfoKey, value: AppInfoValue) {
        for (monitor in monitorList.getActiveMonitors()) {
            monitor.setAppInfo(key, value)
        }
    }

    override fun trackScreen(
        activity: Activity,
        activityName: ActivityName,
        extras: AnalyticsExtras?
    ) {
        for (monitor in monitorList.getActiveMonitors()) {
            monitor.trackScreen(activity, activityName, extras)
        }
    }

    override fun trackActivity(activity: Activity, extras: AnalyticsExtras?) {
        for (monitor in monitorList.getActiveMonitors()) {
            monitor.trackActivity(activity, extras)
        }
    }

    override fun setAppInfoText(key: AppInfoKey, value: String) {
        for (monitor in monitorList.getActiveMonitors()) {
            monitor.setAppInfoText(key, value)
        }
    }

    override fun logEvent(event: Event) {
        for (monitor in monitorList.getActiveMonitors()) {
            monitor.logEvent(event)
        }
    }

    /**
     * Takes a plain string name instead of an ActivityName, but is otherwise forwarded the same
     * way as trackScreen.
     */
    override fun trackScreenName(activity: Activity, activityName: String, extras: AnalyticsExtras?) {
        for (monitor in monitorList.getActiveMonitors()) {
            monitor.trackScreenName(activity, activityName, extras)
        }
    }

    override fun setUserProperty(key: String, value: String) {
        for (monitor in monitorList.getActiveMonitors()) {
            monitor.setUserProperty(key, value)
        }
    }

    override fun initialize(appContext: Context, activityResolver: ActivityNameResolver) {
        // For initialization, we need to initialize all the monitors,
        // no matter if they are disabled or not.
        for (monitor in monitorList.getMonitors()) {
            monitor.initialize(appContext, activityResolver)
        }
    }


    inner class MonitorList(monitors: List<AnalyticsMonitor>, preferences: PowerSaverSetting)
    {
        private val monitors: List<AnalyticsMonitor>
        private val preferences: PowerSaverSetting

        fun getMonitors(): List<AnalyticsMonitor> {
            return monitors
        }

        /**
         * The setting is read again on every call, so a change applies from the next tracking
         * call. For example, when isEnabled() returns false, trackEvent loops zero times and the
         * event is dropped.
         */
        fun getActiveMonitors(): List<AnalyticsMonitor> {
            return if (preferences.isEnabled()) monitors else ArrayList()
        }

        init {
            this.monitors = monitors
            this.preferences = preferences
        }
    }

    init {
        monitorList = MonitorList(monitors, preferences)
    }
}
