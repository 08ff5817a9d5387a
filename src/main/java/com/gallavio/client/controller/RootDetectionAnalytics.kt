/*
 * Records each root check result as the ROOTED_DEVICE app-info text, either "true" or "false".
 */
package com.gallavio.client.controller

import analytics.monitor.AnalyticsMonitor
import app.analytics.AnalyticsHolder
import com.gallavio.analytics.constants.AppInfoKey

class RootDetectionAnalytics(
    private val analytics: AnalyticsMonitor = AnalyticsHolder.monitor
) : RootStatusReporter {

    override fun report(rooted: Boolean) {
        analytics.setAppInfoText(AppInfoKey.ROOTED_DEVICE, rooted.toString())
    }
}
