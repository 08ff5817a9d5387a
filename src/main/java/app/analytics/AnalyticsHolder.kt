/*
 * Holds process-wide analytics singletons, all built by init in one pass. Each provider becomes
 * its own monitor, and all of them are wrapped in one composite together with a power-saver
 * setting. The composite is then initialized with the application context and the activity name
 * resolver.
 */
package app.analytics

import android.content.Context
import analytics.monitor.AnalyticsMonitor
import analytics.monitor.CompositeMonitor
import analytics.monitor.MonitorFactory
import app.analytics3.ActivityNameResolver
import app.store.StringStorage
import com.gallavio.analytics.AnalyticsProvider

class AnalyticsHolder {
    companion object {
        /**
         * These lateinit fields throw UninitializedPropertyAccessException if read before init has
         * run.
         */
        lateinit var activityResolver: ActivityNameResolver
        lateinit var monitor: AnalyticsMonitor
        lateinit var preferences: PowerSaverSetting

        fun init(
            context: Context,
            providers: List<AnalyticsProvider>,
            userPreferences: StringStorage,
            saverId: Int
        ) {
            val realMonitors = providers.map { MonitorFactory().createMonitor(it) }
            val resources = context.applicationContext.resources
            activityResolver = ActivityNameResolver(resources)

            preferences = PowerSaverSetting(userPreferences, saverId)
            monitor = CompositeMonitor(realMonitors, preferences)
            monitor.initialize(context.applicationContext, activityResolver)
        }
    }
}
