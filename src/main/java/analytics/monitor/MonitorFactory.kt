/*
 * Each call builds a new monitor for the given AnalyticsProvider. The when is used as a value and
 * has no else branch, so every provider value needs its own branch here.
 */
package analytics.monitor

import analytics.FirebaseAnalyticsTracker
import analytics2.SwrveAnalyticsMonitor
import app.analytics2.AppsFlyerMonitor
import com.gallavio.analytics.AnalyticsProvider
import com.gallavio.analytics.monitor.facebook.FacebookMonitor

class MonitorFactory {
    fun createMonitor(provider: AnalyticsProvider): AnalyticsMonitor {
        return when (provider) {
            AnalyticsProvider.Firebase -> FirebaseAnalyticsTracker()
            AnalyticsProvider.Swrve -> SwrveAnalyticsMonitor()
            AnalyticsProvider.AppsFlyer -> AppsFlyerMonitor()
            AnalyticsProvider.Facebook -> FacebookMonitor()
        }
    }
}
